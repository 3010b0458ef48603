package com.melritec.nsh;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import java.io.IOException;

/** The view an app shows its UI in. */
public class NshView extends FrameLayout {
  final Mounter mounter;

  public NshView(Context context) {
    super(context);
    mounter = new Mounter(this);
    Permissions.attach((Application) context.getApplicationContext(), SystemUi.activity(context));
  }

  AccessibilityManager accessibility() {
    return (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
  }

  /** Sets the player's data source from a URL, a content URI or a file path. */
  void setMediaSource(MediaPlayer player, String source) throws IOException {
    player.setDataSource(getContext(), Uri.parse(source));
  }
}
