package com.melritec.nsh;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Captures one view's backdrop into a blurred RenderNode and draws it back. */
final class Backdrop implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    /**
     * Fixed blur sigma applied whenever the node is recorded at reduced resolution.
     */
    private static final float SIGMA = 4f;

    /**
     * Static, so it is shared by every Backdrop: while any one is recording, all others skip
     * recording.
     */
    private static boolean recording;

    final RenderNode node = new RenderNode("nsh-backdrop");

    private final View view;

    private float blurPx;
    private float scale = 1f;

    private final int[] at = new int[2];
    private final int[] rootAt = new int[2];
    private final Rect visible = new Rect();

    private Set<WebBox> webViews =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private Set<WebBox> sampledWebViews =
            Collections.newSetFromMap(new IdentityHashMap<>());

    Backdrop(View view) {
        this.view = view;
        // Pivot at the top-left corner, so the scale set in onPreDraw stretches the reduced node
        // over the view from its origin.
        node.setPivotX(0);
        node.setPivotY(0);
        view.addOnAttachStateChangeListener(this);
        // The attach callback will not fire for a view that is already attached, so register the
        // pre-draw listener here.
        if (view.isAttachedToWindow()) onViewAttachedToWindow(view);
    }

    void setBlur(float px) {
        // An unchanged radius does not rebuild the effect or invalidate.
        if (px == blurPx) return;
        blurPx = px;
        // Large radii are recorded at a reduced resolution and blurred with a fixed radius.
        float sigma = 0.57735f * px + 0.5f;
        scale = px > 0f && sigma > SIGMA ? SIGMA / sigma : 1f;
        float blur = px;
        if (scale < 1f) blur = 6.0621805f;
        node.setRenderEffect(px > 0f
                ? RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP)
                : null);
        view.invalidate();
    }

    void release() {
        view.removeOnAttachStateChangeListener(this);
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        node.discardDisplayList();
        releaseWebViews();
    }

    @Override public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override public void onViewDetachedFromWindow(View v) {
        v.getViewTreeObserver().removeOnPreDrawListener(this);
        node.discardDisplayList();
        releaseWebViews();
    }

    @Override public boolean onPreDraw() {
        View root = view.getRootView();
        int width = view.getWidth();
        int height = view.getHeight();
        // Never record while another backdrop is recording (e.g. this view is drawn
        // inside another view's backdrop).
        if (recording) return true;
        if (!(root instanceof ViewGroup) || root == view
                || width == 0 || height == 0) {
            releaseWebViews();
            return true;
        }

        // Collect the chain root-first; behind() walks it from index 0 toward this view, which is
        // last.
        List<View> ancestors = new ArrayList<>();
        for (View v = view; v != null; ) {
            ancestors.add(0, v);
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        // If the top of the chain is not the root view, this view is not in the root's hierarchy.
        if (ancestors.get(0) != root) {
            releaseWebViews();
            return true; // we are detached; keep listening
        }

        if (!view.isShown() || !view.getGlobalVisibleRect(visible)) {
            node.discardDisplayList();
            releaseWebViews();
            return true;
        }

        view.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);

        // Example: width 300 at scale 0.332 gives bw 100 and node scaleX 3.0, so the node still
        // covers the full width.
        int bw = Math.max(1, (int) Math.ceil(width * scale));
        int bh = Math.max(1, (int) Math.ceil(height * scale));
        node.setPosition(0, 0, bw, bh);
        node.setScaleX(width / (float) bw);
        node.setScaleY(height / (float) bh);

        // Read before beginRecording, which starts a new display list.
        boolean recycled = node.hasDisplayList();
        RecordingCanvas c = node.beginRecording(bw, bh);
        // Maps root coordinates to this view's origin at the reduced size.
        c.scale(bw / (float) width, bh / (float) height);
        c.translate(rootAt[0] - at[0], rootAt[1] - at[1]);
        recording = true;
        try {
            behind(c, ancestors, 0, this);
        } finally {
            recording = false;
            node.endRecording();
        }
        // WebBoxes retained last pass and not sampled this pass lose their layer. The sets are
        // then swapped and the old one is cleared for reuse.
        for (WebBox webView : webViews) {
            if (!sampledWebViews.contains(webView)) webView.releaseCaptureLayer();
        }
        Set<WebBox> released = webViews;
        webViews = sampledWebViews;
        sampledWebViews = released;
        sampledWebViews.clear();
        // Once the view draws the node, later recordings show up without invalidating the view.
        if (!recycled) view.invalidate(); // first recording: draw it
        return true;
    }

    // Retains a capture layer on each visible WebBox drawn into the backdrop; layers of
    // WebBoxes no longer sampled are released after recording.
    private void sampleWebViews(View child) {
        if (child.getVisibility() != View.VISIBLE) return;
        if (child instanceof WebBox) {
            WebBox web = (WebBox) child;
            // add() is false for a WebBox already sampled this pass. A WebBox kept from last pass
            // already holds a layer, so it is retained only once.
            if (sampledWebViews.add(web) && !webViews.contains(web)) {
                web.retainCaptureLayer();
            }
        } else if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            for (int i = 0; i < group.getChildCount(); i++) {
                sampleWebViews(group.getChildAt(i));
            }
        }
    }

    private void releaseWebViews() {
        for (WebBox webView : webViews) webView.releaseCaptureLayer();
        webViews.clear();
    }

    /** Records the backdrop that sits behind ancestors.get(index)'s own pixels. */
    static void behind(Canvas out, List<View> ancestors, int index) {
        behind(out, ancestors, index, null);
    }

    /** Records the backdrop that sits behind ancestors.get(index)'s own pixels, sampling WebBoxes for owner. */
    private static void behind(Canvas out, List<View> ancestors, int index,
                               Backdrop owner) {
        // Precondition: every entry but the last is a ViewGroup, and index + 1 exists.
        ViewGroup parent = (ViewGroup) ancestors.get(index);
        View branch = ancestors.get(index + 1);
        Drawable background = parent.getBackground();
        if (background != null) background.draw(out);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            boolean visible = child.getVisibility() == View.VISIBLE;
            // The branch is never skipped, even if hidden, because the walk must descend through
            // it.
            if (!visible && child != branch) continue;
            int save = out.save();
            // Mirror ViewGroup.drawChild without cache/RenderNode/clip shortcuts.
            out.translate(child.getLeft() - parent.getScrollX(),
                    child.getTop() - parent.getScrollY());
            if (!child.getMatrix().isIdentity()) out.concat(child.getMatrix());
            float alpha = child.getAlpha();
            if (alpha < 1f) out.saveLayerAlpha(null, Math.round(alpha * 255f));
            if (child == branch) {
                // Descend into the branch; siblings above it are not part of the backdrop.
                if (index + 2 < ancestors.size()) behind(out, ancestors, index + 1,
                        owner);
                out.restoreToCount(save);
                // Children after the branch draw above it and are not part of its backdrop.
                return;
            }
            if (owner != null) owner.sampleWebViews(child);
            out.translate(-child.getScrollX(), -child.getScrollY());
            child.draw(out);
            out.restoreToCount(save);
        }
    }

    /** Draws this view's recorded backdrop into out, in the view's own pixel coordinates. */
    void draw(Canvas out) {
        // Software canvases cannot draw render nodes; nothing is drawn there.
        if (out.isHardwareAccelerated() && node.hasDisplayList()) {
            out.drawRenderNode(node);
        }
    }
}
