package com.melritec.nsh;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** The application and the activity in front, as the NshViews made them known. */
final class Permissions {
  private static Application application;
  private static Activity front;

  private static final Application.ActivityLifecycleCallbacks FRONT =
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
          front = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
          if (front == activity) front = null;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          if (front == activity) front = null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle saved) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
      };

  private Permissions() {}

  /** Called by each NshView made: {@code activity} is the one it is made in, or null. */
  static void attach(Application app, Activity activity) {
    // The callbacks are registered once on each application.
    if (app != application) {
      application = app;
      app.registerActivityLifecycleCallbacks(FRONT);
    }
    if (activity != null) front = activity;
  }

  /** Null until the first NshView is made. */
  static Application application() {
    return application;
  }

  /** The activity in front; null while none is. */
  static Activity front() {
    return front;
  }
}
