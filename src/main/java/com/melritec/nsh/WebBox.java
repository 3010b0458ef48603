package com.melritec.nsh;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/** A WidgetBox around a WebView, which a backdrop can draw only from a hardware layer. */
final class WebBox extends WidgetBox {
  /** How many backdrops sample the WebView now. */
  private int captures;

  WebBox(Context context, Mounter mounter, int id) {
    super(context, mounter, id, new WebView(context));
  }

  void retainCaptureLayer() {
    if (captures++ == 0) widget.setLayerType(View.LAYER_TYPE_HARDWARE, null);
  }

  void releaseCaptureLayer() {
    if (captures > 0 && --captures == 0) widget.setLayerType(View.LAYER_TYPE_NONE, null);
  }
}
