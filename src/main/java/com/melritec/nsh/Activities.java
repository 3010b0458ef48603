package com.melritec.nsh;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;

/**
 * Starting an Android activity from JS, and bringing its result back.
 *
 * <p>A headless, retained {@link Fragment} added to the in-front Activity starts the
 * activity and receives its result.
 *
 * <p>Every path answers the native call exactly once, from the UI thread, either with the
 * result or with a {@code (status, message)} pair.
 */
final class Activities {
  private static final String TAG = "com.melritec.nsh.Activities";

  /** How long an output file survives (24h). */
  private static final long OUTPUT_LIFETIME_MS = 24L * 3600L * 1000L;

  /**
   * The tag finds the existing fragment again, so one Results instance serves each activity.
   */
  private static final String FRAGMENT = "com.melritec.nsh.Activities";

  private static final Handler main = new Handler(Looper.getMainLooper());

  private Activities() {}

  /** Starts {@code intent} from the in-front Activity and answers {@code key} from the UI thread. */
  static void start(Intent intent, long key) {
    // Posted to the main thread because fragment transactions and the native answer both run
    // there.
    main.post(
        () -> {
          if (Permissions.application() == null) {
            nativeResult(key, 0, null, "not-started", "no NshView was made yet");
            return;
          }
          Activity activity = Permissions.front();
          if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            nativeResult(key, 0, null, "no-activity", "no activity is in front to start it from");
            return;
          }
          Results results = results(activity);
          if (results == null) {
            nativeResult(key, 0, null, "no-activity", "the app is in the background");
            return;
          }
          results.start(intent, key);
        });
  }

  /** Whether an installed activity would handle {@code intent}. */
  static boolean canStart(Intent intent) {
    Context context = Permissions.application();
    return context != null && intent.resolveActivity(context.getPackageManager()) != null;
  }

  /**
   * A fresh, empty file in {@code FilesProvider}'s outputs directory, as its absolute path
   * and its content URI. {@code null} on failure.
   */
  static Object[] outputFile(String extension) {
    Context context = Permissions.application();
    if (context == null) return null;
    try {
      File dir = FilesProvider.outputs(context);
      // mkdirs returns false on failure, which gives null.
      if (!dir.isDirectory() && !dir.mkdirs()) return null;
      forgetStale(dir);
      // `createTempFile` makes the file distinct and empty.
      File file = File.createTempFile("nsh-", "." + extension, dir);
      Uri uri = FilesProvider.uriFor(context, file);
      if (uri == null) return null;
      return new Object[] {file.getAbsolutePath(), uri};
    } catch (IOException e) {
      Log.w(TAG, "cannot make an output file", e);
      return null;
    }
  }

  /** Deletes output files older than a day. */
  private static void forgetStale(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return;
    // Compared on the wall clock, the same clock lastModified uses.
    long deadline = System.currentTimeMillis() - OUTPUT_LIFETIME_MS;
    for (File file : files) {
      if (file.isFile() && file.lastModified() < deadline && !file.delete()) {
        Log.w(TAG, "cannot delete the stale output file " + file);
      }
    }
  }

  /**
   * The fragment carrying this activity's results, made on first demand. {@code null} when
   * the activity's state is already saved or the fragment cannot be added.
   */
  private static Results results(Activity activity) {
    FragmentManager manager = activity.getFragmentManager();
    // Adding a fragment after state is saved throws, so the caller answers "no-activity" instead.
    if (manager.isStateSaved()) return null;
    Results results = (Results) manager.findFragmentByTag(FRAGMENT);
    if (results == null) {
      results = new Results();
      try {
        // Synchronous, so the fragment is attached before it starts anything.
        manager.beginTransaction().add(results, FRAGMENT).commitNow();
      } catch (IllegalStateException e) {
        Log.w(TAG, "cannot add the results fragment", e);
        return null;
      }
    }
    return results;
  }

  private static native void nativeResult(long key, int code, Intent data, String status, String message);

  /**
   * Holds the keys of the starts it made and answers each from {@code onActivityResult}.
   * Retained across configuration changes.
   */
  public static final class Results extends Fragment {
    // Request codes cycle through 256 values.
    private static final int REQUEST_BASE = 0x4F00;
    /**
     * Request codes run from 0x4F00 to 0x4FFF. At most 256 starts can be pending at once; the
     * 257th reuses the first code.
     */
    private static final int REQUEST_TOP = REQUEST_BASE + 255;

    private final SparseArray<Long> keys = new SparseArray<>();
    private int next = REQUEST_BASE;

    @Override
    public void onCreate(Bundle saved) {
      super.onCreate(saved);
      // Retained, so keys survive configuration changes and results reach the instance that holds
      // them.
      setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // No result can be delivered for any of these any more, so each is answered now.
      for (int i = 0; i < keys.size(); i++) {
        nativeResult(keys.valueAt(i), 0, null, "no-activity", "the activity finished before the result came");
      }
      keys.clear();
    }

    void start(Intent intent, long key) {
      int request = next++;
      if (next > REQUEST_TOP) next = REQUEST_BASE;
      // The key is stored before starting and removed on failure, so onDestroy never answers it a
      // second time.
      keys.put(request, key);
      try {
        startActivityForResult(intent, request);
      } catch (ActivityNotFoundException e) {
        keys.remove(request);
        nativeResult(key, 0, null, "not-found", "no installed activity handles the intent");
      } catch (RuntimeException e) {
        Log.w(TAG, "cannot start the activity", e);
        keys.remove(request);
        nativeResult(key, 0, null, "failed", String.valueOf(e.getMessage()));
      }
    }

    @Override
    public void onActivityResult(int request, int code, Intent data) {
      Long key = keys.get(request);
      if (key == null) {
        // Codes this fragment did not issue are passed on untouched.
        super.onActivityResult(request, code, data);
        return;
      }
      keys.remove(request);
      nativeResult(key, code, data, null, null);
    }
  }
}
