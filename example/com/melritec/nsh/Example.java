package com.melritec.nsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

/**
 * The start: a host activity shows an NshView, then the calls the native core would make build
 * one element of each kind and start an activity for its result; what crossed back to the core's
 * stand-in is printed. Run it with {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    // The host's part: an activity shows a new NshView.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NshView nsh = new NshView(activity);
    activity.setContentView(nsh);
    Mounter mounter = nsh.mounter;

    // Element 1: a button with a custom action, which a screen reader performs.
    View button = new View(activity);
    nsh.addView(button, 200, 60);
    A11y a11y = new A11y(mounter, 1);
    a11y.role = 1;
    a11y.label = "Photo";
    a11y.actionNames = new String[] {"share"};
    a11y.actionLabels = new String[] {"Share the photo"};
    a11y.apply(button);
    button.performAccessibilityAction(0x3F000000, null);

    // Element 2: a video of 2 s, played to its end.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(activity, Uri.parse("/sdcard/intro.mp4")),
        new ShadowMediaPlayer.MediaInfo(2000, 0));
    VideoBox video = new VideoBox(activity, mounter, nsh, 2);
    nsh.addView(video, 320, 180);
    video.configure("/sdcard/intro.mp4", false, false, 1f, 1f, false, 1, false, 250f, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    // Element 3: a box blurring what lies behind it, the button.
    WidgetBox glass = new WidgetBox(activity, mounter, 3, new View(activity));
    nsh.addView(glass, 1, new NshView.LayoutParams(320, 100));
    glass.setBlur(12f);
    shadowOf(Looper.getMainLooper()).idle();
    nsh.getViewTreeObserver().dispatchOnPreDraw();
    System.out.println("blur recorded: " + glass.backdrop.node.hasDisplayList());

    // Element 4: the date-time picker, made by its name.
    NshComponent picker = mounter.component("nsh/date-time-picker", 4);
    picker.setProp("mode", "datetime");
    picker.setProp("value", Map.of("year", 2026, "month", 12, "day", 16, "hour", 9, "minute", 30));
    nsh.addView(picker.view());

    // An activity started for its result, which comes back.
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    Activities.start(pick, 7L);
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));

    System.out.println("The native core received:");
    for (NativeCore.Call call : NativeCore.calls) System.out.println("  " + call);
  }
}
