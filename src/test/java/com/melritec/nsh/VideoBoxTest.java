/*
 * Plays a registered 3-second clip in a VideoBox with id 6 under Robolectric's shadow media
 * player, and checks the events that NativeCore records and the box's playing state. Each
 * configure call idles the main looper so that posted work has run before the assertions.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoBoxTest {
  private static final String CLIP = "/sdcard/clip.mp4";

  private Activity activity;
  private VideoBox video;

  @Before
  public void showVideoBox() {
    NativeCore.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    NshView nsh = new NshView(activity);
    activity.setContentView(nsh);
    // The media the device can open: a clip of 3 s.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(activity, Uri.parse(CLIP)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    video = new VideoBox(activity, nsh.mounter, nsh, 6);
    nsh.addView(video, 320, 180);
  }

  private void configure(String source, boolean paused, int audioSession) {
    // Only the source, the paused flag and the audio session vary between calls; every other
    // argument stays fixed.
    video.configure(source, paused, false, 1f, 1f, false, 1, false, 250f, audioSession);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void playsToTheEnd() {
    configure(CLIP, false, 0);
    assertEquals(
        "[eventMap[6, 7, {duration=3.0, width=0.0, height=0.0}]]", NativeCore.calls.toString());
    assertTrue(video.isPlaying());
    // Advancing the clock by the clip's length lets it finish, which records type 29 as the second
    // call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("event[6, 29]", NativeCore.calls.get(1).toString());
    assertFalse(video.isPlaying());
  }

  @Test
  public void aSourceItCannotOpenIsAnError() {
    configure("/sdcard/missing.mp4", false, 0);
    // The missing path has no registered media info, so the first call is type 8 with a message in
    // its map.
    assertEquals(8, NativeCore.calls.get(0).args[1]);
    assertTrue(((Map<?, ?>) NativeCore.calls.get(0).args[2]).containsKey("message"));
  }

  @Test
  public void pausedPropAndAudioFocus() {
    configure(CLIP, false, 1);
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // The listener comes from the focus request made while playing with session 1, so the test can
    // fire it by hand below.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    configure(CLIP, true, 1);
    assertFalse(video.isPlaying());
    assertTrue(shadowOf(audio).getLastAbandonedAudioFocusRequest() != null);
    configure(CLIP, false, 1);
    assertTrue(video.isPlaying());
    // A permanent loss pauses it, and the same props again do not resume it.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    configure(CLIP, false, 1);
    assertFalse(video.isPlaying());
  }
}
