package com.melritec.nsh;

import android.content.res.Configuration;
import android.view.View;

import java.util.Locale;

/**
 * The bridge end of one NshView: what its elements tell JS crosses to the native core here.
 */
final class Mounter {
  final NshView host;
  /** The locale the app's text is in; null means the system's. */
  Locale textLocale;
  /** The view of the last accessibility click, and when it came on the uptime clock. */
  View accessibilityClicked;
  long accessibilityClickedAt;

  Mounter(NshView host) {
    this.host = host;
  }

  /** Whether JS listens for events of {@code type} on element {@code id}. */
  boolean wants(int id, int type) {
    return nativeWants(id, type);
  }

  void event(int id, int type) {
    nativeEvent(id, type);
  }

  void event(int id, int type, String text, double x, double y, double z) {
    nativeEventText(id, type, text, x, y, z);
  }

  /** An event whose payload is {@code keys[i]: values[i]}. */
  void eventMap(int id, int type, String[] keys, Object[] values) {
    nativeEventMap(id, type, keys, values);
  }

  /** The component named {@code name} for element {@code id}; null for a name not known here. */
  NshComponent component(String name, int id) {
    if (!DateTimePickerComponent.NAME.equals(name)) return null;
    return new DateTimePickerComponent(
        host.getContext(),
        new NshComponentContext(this, id),
        () -> (host.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES,
        () -> textLocale);
  }

  private static native boolean nativeWants(int id, int type);

  private static native void nativeEvent(int id, int type);

  private static native void nativeEventText(int id, int type, String text, double x, double y, double z);

  private static native void nativeEventMap(int id, int type, String[] keys, Object[] values);
}
