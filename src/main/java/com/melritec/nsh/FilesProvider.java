package com.melritec.nsh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Serves the app's output files to the apps that write them, by content URI. */
public final class FilesProvider extends ContentProvider {
  /** The authority is the app's package name followed by this, so each app has its own. */
  private static final String AUTHORITY = ".files";

  /** The directory of output files, under the app's cache. */
  static File outputs(Context context) {
    return new File(context.getCacheDir(), "nsh-outputs");
  }

  /** The content URI of {@code file}; null for a file outside outputs. */
  static Uri uriFor(Context context, File file) {
    if (!outputs(context).equals(file.getParentFile())) return null;
    return new Uri.Builder()
        .scheme("content")
        .authority(context.getPackageName() + AUTHORITY)
        .appendPath(file.getName())
        .build();
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    File file = path.size() == 1 ? new File(outputs(getContext()), path.get(0)) : null;
    if (file == null || !file.isFile()) throw new FileNotFoundException("no output file " + uri);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
