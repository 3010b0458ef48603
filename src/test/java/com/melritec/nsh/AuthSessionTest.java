/*
 * Checks AuthSession: opening a sign-in page in a browser, the cancelled event when the app comes
 * back without an answer, close() bringing the app's activity forward with no event, and an error
 * event for each way opening can fail. Setup registers an activity whose filter claims the myapp
 * scheme, and open() checks the redirect scheme against the claimed ones.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {
  private static final String PAGE = "https://sign-in.example/authorize";

  private ActivityController<Activity> controller;
  private Activity activity;
  private NshView nsh;

  @Before
  public void showNshView() {
    NativeCore.reset();
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    nsh = new NshView(activity);
    activity.setContentView(nsh);
    // The host's part: the app's manifest claims the sign-in scheme.
    ComponentName redirect = new ComponentName(activity, "com.melritec.nsh.Redirect");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("myapp");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(redirect);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(redirect, filter);
  }

  /**
   * Runs pending main-looper work before reading the recorded calls, so that events posted there
   * are included.
   */
  private String events() {
    shadowOf(Looper.getMainLooper()).idle();
    return NativeCore.calls.toString();
  }

  @Test
  public void comingBackCancels() {
    AuthSession.open(activity, nsh.mounter, 3, PAGE, "myapp", true);
    // The started intent carries the page as its data and the ephemeral-browsing extra, as the
    // last argument asked.
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(PAGE, page.getDataString());
    assertTrue(page.getBooleanExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", false));
    assertEquals("[]", events());
    // Coming back to the activity with no redirect cancels the session, and the element id arrives
    // as a double.
    controller.pause().resume();
    assertEquals("[eventMap[1, 92, {id=3.0, action=cancelled}]]", events());
  }

  @Test
  public void closeBringsTheAppBackQuietly() {
    AuthSession.open(activity, nsh.mounter, 4, PAGE, "myapp", false);
    // Takes the browser intent off the queue so that the next one read is the one close starts.
    shadowOf(activity).getNextStartedActivity();
    AuthSession.close(4);
    Intent back = shadowOf(activity).getNextStartedActivity();
    assertEquals(activity.getComponentName(), back.getComponent());
    // close() brings back the host activity with these flags, and the resume that follows sends no
    // event.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    controller.pause().resume();
    assertEquals("[]", events());
  }

  @Test
  public void failuresFireTheError() {
    // Three failures in turn: a scheme no activity claims, a context that is no activity, and no
    // browser resolving the page once Robolectric checks started activities.
    AuthSession.open(activity, nsh.mounter, 5, PAGE, "other", false);
    AuthSession.open(activity.getApplication(), nsh.mounter, 6, PAGE, "myapp", false);
    shadowOf(activity.getApplication()).checkActivities(true);
    AuthSession.open(activity, nsh.mounter, 7, PAGE, "myapp", false);
    String unavailable = "code=ERR_FEATURE_UNAVAILABLE_ON_PLATFORM";
    assertEquals(
        "[eventMap[1, 92, {id=5.0, error=openAuthSession: `other:` is not a scheme the app claims"
            + " (nsh.json `schemes`), " + unavailable + "}],"
            + " eventMap[1, 92, {id=6.0, error=openAuthSession: a sign-in page needs an activity}],"
            + " eventMap[1, 92, {id=7.0, error=openAuthSession: no browser shows the sign-in page, "
            + unavailable + "}]]",
        events());
  }
}
