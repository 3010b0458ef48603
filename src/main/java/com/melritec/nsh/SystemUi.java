package com.melritec.nsh;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** The app's window and its activity. */
final class SystemUi {
  private SystemUi() {}

  /** The Activity that {@code context} is or wraps; null when there is none. */
  static Activity activity(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) return (Activity) context;
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
