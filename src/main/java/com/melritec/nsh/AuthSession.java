package com.melritec.nsh;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Opens a Custom Tabs sign-in page and notices when it has been left.
 *
 * <p>Nothing here receives the redirect: it lands on the app's own intent filter. This
 * only opens the page, reports failures, and reports {@code cancelled} when the app's
 * activity comes back to the front.
 */
final class AuthSession {
  /**
   * Custom Tabs extra keys, set by name on a plain VIEW intent.
   */
  private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
  private static final String EXTRA_EPHEMERAL = "androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING";

  private static final String UNAVAILABLE = "ERR_FEATURE_UNAVAILABLE_ON_PLATFORM";

  /** The one live session. */
  private static Watch current;

  private AuthSession() {}

  /**
   * Opens {@code url} for session {@code id}; {@code scheme} is the redirect's scheme. A
   * failure to open fires the session's error at once.
   */
  static void open(Context context, Mounter mounter, int id, String url, String scheme, boolean ephemeral) {
    Activity activity = SystemUi.activity(context);
    if (activity == null || activity.isFinishing()) {
      fail(mounter, id, "openAuthSession: a sign-in page needs an activity", null);
      return;
    }

    // The redirect has to come back to this app, so the app must handle the scheme.
    Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://callback"))
        .setPackage(activity.getPackageName());
    if (activity.getPackageManager().queryIntentActivities(browsable, 0).isEmpty()) {
      fail(
          mounter,
          id,
          "openAuthSession: `" + scheme + ":` is not a scheme the app claims (nsh.json `schemes`)",
          UNAVAILABLE);
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // A session extra, even a null one, marks the intent as a Custom Tabs intent.
    Bundle bundle = new Bundle();
    bundle.putBinder(EXTRA_SESSION, null);
    intent.putExtras(bundle);
    if (ephemeral) intent.putExtra(EXTRA_EPHEMERAL, true);

    // Only one session is watched. An earlier one is stopped without a result.
    if (current != null) current.stop();
    // Registered before startActivity so the pause caused by opening the page is seen. It is
    // unregistered if the start fails.
    Watch watch = new Watch(activity, mounter, id);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      watch.stop();
      fail(mounter, id, "openAuthSession: no browser shows the sign-in page", UNAVAILABLE);
      return;
    }
    // Set only once the page has opened.
    current = watch;
  }

  /** Stops watching session {@code id} and brings the app's activity back over the page. Fires no result. */
  static void close(int id) {
    Watch watch = current;
    if (watch == null || watch.id != id) return;
    watch.stop();
    Activity own = watch.activity;
    // A finishing or destroyed activity is not brought back.
    if (own.isFinishing() || own.isDestroyed()) return;
    // CLEAR_TOP with SINGLE_TOP clears what is above the activity and reuses it.
    Intent intent = new Intent(own, own.getClass())
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    try {
      own.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException e) {
      // ignored
    }
  }

  /** Fires a session's error, with {@code code} when there is one. */
  private static void fail(Mounter mounter, int id, String message, String code) {
    if (code == null) {
      // The id travels as a double, like the other numbers in the event.
      mounter.eventMap(1, 92, new String[] {"id", "error"}, new Object[] {(double) id, message});
    } else {
      mounter.eventMap(
          1,
          92,
          new String[] {"id", "error", "code"},
          new Object[] {(double) id, message, code});
    }
  }

  /**
   * Watches the activity that opened the page: once it has been paused and is resumed
   * again, the session is reported cancelled.
   */
  private static final class Watch implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private final Mounter mounter;
    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the first pause after the watch begins; a resume with no pause before it is ignored.
     */
    private boolean left;
    private boolean stopped;

    Watch(Activity activity, Mounter mounter, int id) {
      this.activity = activity;
      this.mounter = mounter;
      this.id = id;
      activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    void stop() {
      if (stopped) return;
      stopped = true;
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
      // Clears current only while it is still this watch, so stopping an old watch never drops a
      // newer session.
      if (current == this) current = null;
    }

    @Override
    public void onActivityPaused(Activity paused) {
      if (paused == activity) left = true;
    }

    @Override
    public void onActivityResumed(Activity resumed) {
      if (resumed != activity || !left) return;
      stop();
      // The event is posted, not fired from inside the lifecycle callback.
      main.post(
          () -> mounter.eventMap(
              1,
              92,
              new String[] {"id", "action"},
              new Object[] {(double) id, "cancelled"}));
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
      // A destroyed activity ends the watch with no cancelled result.
      if (destroyed == activity) stop();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {}

    @Override
    public void onActivityStarted(Activity started) {}

    @Override
    public void onActivityStopped(Activity stopped) {}

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
  }
}
