package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

/** A box holding one platform widget for element {@code id}; it owns the element's blur. */
class WidgetBox extends FrameLayout {
  final Mounter mounter;
  final int id;
  final View widget;

  /** The blurred backdrop, while the element has a blur. */
  Backdrop backdrop;

  WidgetBox(Context context, Mounter mounter, int id, View widget) {
    super(context);
    this.mounter = mounter;
    this.id = id;
    this.widget = widget;
    addView(widget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /** Blurs what lies behind the box by {@code px}; 0 takes the blur away. */
  void setBlur(float px) {
    if (px <= 0f) {
      if (backdrop != null) backdrop.release();
      backdrop = null;
      invalidate();
      return;
    }
    // RenderEffect exists from API 31 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
    if (backdrop == null) {
      backdrop = new Backdrop(this);
      // The backdrop is drawn in draw(), which a box that draws nothing of its own skips.
      setWillNotDraw(false);
    }
    backdrop.setBlur(px);
  }

  @Override
  public void draw(Canvas canvas) {
    // The backdrop lies under the box's own content.
    if (backdrop != null) backdrop.draw(canvas);
    super.draw(canvas);
  }
}
