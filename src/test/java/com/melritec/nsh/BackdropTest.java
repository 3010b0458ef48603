/*
 * Checks Backdrop. A blurred WidgetBox records what lies behind it and holds a hardware layer on a
 * WebView it samples. Backdrop.behind draws, for each parent in a path, only the children before
 * the next view in that path, each at its scroll.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackdropTest {
  private Activity activity;
  private NshView nsh;

  @Before
  public void showNshView() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    nsh = new NshView(activity);
    activity.setContentView(nsh);
  }

  @Test
  public void aBlurRecordsWhatLiesBehind() {
    WebBox page = new WebBox(activity, nsh.mounter, 1);
    WidgetBox glass = new WidgetBox(activity, nsh.mounter, 2, new View(activity));
    nsh.addView(page, 300, 300);
    nsh.addView(glass, 200, 100);
    // A blur above the WebBox makes the backdrop retain the page's capture layer.
    glass.setBlur(12f);
    shadowOf(Looper.getMainLooper()).idle();
    // The backdrop's node is checked for a display list only after the looper has run and a
    // pre-draw pass has gone by.
    nsh.getViewTreeObserver().dispatchOnPreDraw();
    assertTrue(glass.backdrop.node.hasDisplayList());
    assertEquals(View.LAYER_TYPE_HARDWARE, page.widget.getLayerType());

    // Taking the blur away releases the backdrop, and the WebBox's count of captures drops to
    // zero, which puts the layer type back to none.
    glass.setBlur(0f);
    assertNull(glass.backdrop);
    assertEquals(View.LAYER_TYPE_NONE, page.widget.getLayerType());
  }

  @Test
  public void behindDrawsOnlyWhatComesBeforeTheBranch() {
    List<String> drawn = new ArrayList<>();
    FrameLayout parent = new FrameLayout(activity);
    for (String name : new String[] {"before", "branch", "after"}) {
      parent.addView(new View(activity) {
        @Override
        public void draw(Canvas canvas) {
          drawn.add(name);
        }
      });
    }
    // The path runs from parent to its middle child, so only the child before that branch is
    // drawn, and neither the branch nor the one after it.
    Backdrop.behind(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)),
        List.of(parent, parent.getChildAt(1)), 0);
    assertEquals(List.of("before"), drawn);
  }

  @Test
  public void behindDrawsAScrolledSiblingAtItsScroll() {
    float[] shiftY = new float[1];
    List<Float> drawnAt = new ArrayList<>();
    FrameLayout parent = new FrameLayout(activity);
    FrameLayout scrolled = new FrameLayout(activity);
    scrolled.addView(new View(activity) {
      @Override
      public void draw(Canvas canvas) {
        drawnAt.add(shiftY[0]);
      }
    });
    parent.addView(scrolled);
    parent.addView(new View(activity));
    scrolled.scrollTo(0, 50);
    // The canvas adds up every vertical translate, so the child records the offset in force when
    // it draws: the sibling's scroll of 50 gives -50.
    Backdrop.behind(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
      @Override
      public void translate(float dx, float dy) {
        shiftY[0] += dy;
        super.translate(dx, dy);
      }
    }, List.of(parent, parent.getChildAt(1)), 0);
    assertEquals(List.of(-50f), drawnAt);
  }
}
