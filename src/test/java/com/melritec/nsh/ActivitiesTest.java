/*
 * Checks Activities: starting an activity for a result, and how the result or the reason it could
 * not start reaches the core; asking whether any installed activity handles an intent; and making
 * output files that other apps write through FilesProvider. Each test begins with no application
 * known to Permissions, no recorded calls, and a resumed activity. That activity gets an NshView
 * only when showNshView() is called, and that call is what makes the application and the front
 * activity known.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
  private ActivityController<Activity> controller;
  private Activity activity;

  @Before
  public void noNshViewYet() {
    // Permissions keeps the application of an earlier test; the app starts with none.
    ReflectionHelpers.setStaticField(Permissions.class, "application", null);
    NativeCore.reset();
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
  }

  private void showNshView() {
    activity.setContentView(new NshView(activity));
  }

  /**
   * Runs the main looper so the start's posted work happens, then returns the last recorded core
   * call, or null when none was made.
   */
  private NativeCore.Call start(Intent intent, long key) {
    Activities.start(intent, key);
    shadowOf(Looper.getMainLooper()).idle();
    return NativeCore.calls.isEmpty() ? null : NativeCore.calls.get(NativeCore.calls.size() - 1);
  }

  @Test
  public void startAnswersWithTheResult() {
    showNshView();
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    // No call is made until the result comes back.
    assertNull(start(pick, 42L));
    Intent data = new Intent().setData(Uri.parse("content://photos/1"));
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
    // The call carries the key, the result code and the data intent; the last two are null when
    // the start succeeded.
    assertArrayEquals(new Object[] {42L, Activity.RESULT_OK, data, null, null}, NativeCore.calls.get(0).args);
  }

  @Test
  public void startAnswersWhyItCannotStart() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
    // There is no NshView yet, so Permissions has no application and the start is refused as
    // not-started.
    assertEquals("not-started", start(view, 1L).args[3]);
    showNshView();
    // Makes Robolectric throw ActivityNotFoundException for an intent that no activity resolves,
    // which gives not-found.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("not-found", start(view, 2L).args[3]);
    // Pausing clears Permissions' front activity, so the reason becomes no-activity.
    controller.pause();
    assertEquals("no-activity", start(view, 3L).args[3]);
  }

  @Test
  public void canStartAsksTheInstalledActivities() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
    showNshView();
    assertFalse(Activities.canStart(view));
    ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    // Implicit starts resolve only to filters with the default category, so the filter needs it to
    // match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("geo");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
    assertTrue(Activities.canStart(view));
  }

  @Test
  public void outputFileIsWrittenThroughItsUriAndStaleOnesGo() throws Exception {
    // Before any NshView there is no application, and so no file.
    assertNull(Activities.outputFile("jpg"));
    showNshView();
    File outputs = FilesProvider.outputs(activity);
    assertTrue(outputs.mkdirs());
    File stale = new File(outputs, "old.jpg");
    File fresh = new File(outputs, "new.jpg");
    assertTrue(stale.createNewFile() && fresh.createNewFile());
    // The stale file is 25 hours older than the fresh one; outputFile removes it and keeps the
    // fresh one, as the last asserts check.
    assertTrue(stale.setLastModified(fresh.lastModified() - 25L * 3600L * 1000L));
    // Robolectric's wall clock starts at 0; set it to the files' clock.
    SystemClock.setCurrentTimeMillis(fresh.lastModified());

    Object[] made = Activities.outputFile("jpg");
    File file = new File((String) made[0]);
    assertEquals(outputs, file.getParentFile());
    assertTrue(file.getName().endsWith(".jpg"));
    assertEquals("content", ((Uri) made[1]).getScheme());
    // Writing through the content URI goes through FilesProvider.openFile, which opens the same
    // file under outputs.
    try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) made[1])) {
      out.write("photo".getBytes(StandardCharsets.UTF_8));
    }
    try (FileInputStream in = new FileInputStream(file)) {
      assertEquals("photo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertFalse(stale.exists());
    assertTrue(fresh.exists());
  }

  @Test
  public void filesProviderServesOnlyOutputFiles() {
    showNshView();
    // uriFor gives null for a file whose parent is not the outputs directory.
    assertNull(FilesProvider.uriFor(activity, new File(activity.getFilesDir(), "secret.txt")));
    Uri missing = FilesProvider.uriFor(activity, new File(FilesProvider.outputs(activity), "none.jpg"));
    // This path splits into two segments, ".." and "secret.txt", so openFile finds no single name
    // and throws; missing throws because no such file exists.
    Uri outside = missing.buildUpon().path("../secret.txt").build();
    for (Uri uri : new Uri[] {missing, outside}) {
      assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openOutputStream(uri));
    }
  }
}
