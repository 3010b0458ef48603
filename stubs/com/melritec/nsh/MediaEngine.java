package com.melritec.nsh;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device's media engine: Robolectric's ShadowMediaPlayer gives no
 * PlaybackParams, so this one keeps the params last set, at speed 1 at first.
 */
@Implements(MediaPlayer.class)
public class MediaEngine extends ShadowMediaPlayer {
  private PlaybackParams params = new PlaybackParams().setSpeed(1f);

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    return params;
  }

  @Implementation
  protected void setPlaybackParams(PlaybackParams params) {
    this.params = params;
  }
}
