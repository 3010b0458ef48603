package com.melritec.nsh;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import java.util.Arrays;
import java.util.Objects;

/** One view's accessibility properties, read whole across the bridge. */
final class A11y extends View.AccessibilityDelegate {
  /**
   * Role codes index CLASS_NAMES and ROLE_DESCRIPTIONS: 8 maps to SeekBar, 9 to the heading flag,
   * 22 to Switch.
   */
  private static final int ROLE_ADJUSTABLE = 8;
  private static final int ROLE_HEADER = 9;
  private static final int ROLE_SWITCH = 22;

  // Role code to the Android class name the screen reader is given. Index = role code; null
  // where no class is set.
  private static final String[] CLASS_NAMES = {
    null, "android.widget.Button", "android.widget.Button", "android.widget.EditText",
    "android.widget.ImageView", "android.widget.ImageButton", "android.inputmethodservice.Keyboard$Key",
    "android.widget.TextView", "android.widget.SeekBar", "android.view.View", "android.view.View",
    "android.view.View", "android.widget.CheckBox", "android.widget.Spinner", "android.view.View",
    "android.view.View", "android.view.View", "android.widget.ProgressBar", "android.widget.RadioButton",
    "android.widget.RadioGroup", "android.view.View", "android.widget.SpinButton", "android.widget.Switch",
    "android.view.View", "android.widget.TabWidget", "android.view.View", "android.widget.Toolbar",
    "android.widget.AbsListView", "android.widget.GridView", "android.widget.GridView", "android.view.View",
    "android.view.View", "android.view.View", "android.view.View", "android.widget.ListView",
    "android.view.View", "android.view.View", "android.view.View", "android.view.View", "android.view.View",
    "android.view.View", "android.view.View", "android.view.View", "android.view.View", "android.view.View",
    "android.widget.EditText", "android.view.View",
  };

  // Role code to its role description, the word the screen reader speaks for the role. Index =
  // code, null where the class is enough. The role description is only set on API 30+.
  private static final String[] ROLE_DESCRIPTIONS = {
    null, null, "link", null, null, null, null, null, null, null,
    "summary", "alert", null, null, "menu", "menu bar", "menu item", null, null, null,
    "scroll bar", null, null, "tab", "tab list", "timer", null, null, null, null,
    "row", "cell", "column header", "row group", null, "option", null, "region", "navigation", "tree",
    "tree item", "menu item", "menu item", "dialog", "alert dialog", null, "tab panel",
  };

  // Custom-action ids are CUSTOM_ACTION_BASE plus the action's index.
  private static final int CUSTOM_ACTION_BASE = 0x3F000000;
  /**
   * Names in this list are never offered as custom actions, even when the element declares them.
   */
  private static final String[] STANDARD_ACTIONS = {
    "activate", "increment", "decrement", "longpress", "expand", "collapse",
    "magicTap", "escape",
  };

  /**
   * A null name matches nothing here and returns false.
   */
  private static boolean isStandard(String name) {
    for (String standard : STANDARD_ACTIONS) if (standard.equals(name)) return true;
    return false;
  }

  final Mounter mounter;
  final int id;
  // Bits: 1 disabled, 2 selected, 8 checkable, 0x10 checked, 0x40 expandable, 0x80 expanded,
  // 0x100 toggle, 0x200 toggled on, 0x4000 invalid.
  int state;
  // 0 keeps the view out of accessibility, 1 makes it screen-reader focusable; -1 leaves it open.
  int accessible = -1;
  int role;
  String label;
  String valueText;
  // 2 assertive, 1 polite, anything else none.
  int liveRegion;
  boolean hidden;
  boolean hasValue;

  // Extra accessibility properties — null / NaN / empty until the element sets them.
  String hint;
  String testId; // `testID`, the UI-automation id
  /**
   * NaN means unset, and hasRange() needs all three set.
   */
  float min = Float.NaN, max = Float.NaN, now = Float.NaN;
  /**
   * actionLabels is read at the same index as actionNames, so it must be at least as long. A null
   * label falls back to the name. has() calls equals on each name, so names must be non-null.
   */
  String[] actionNames = new String[0], actionLabels = new String[0];

  // Sends TYPE_VIEW_SELECTED after a short delay; kept across updates of the same view.
  private SelectedSender selectedSender;

  private static final class SelectedSender implements Runnable {
    final View view;

    SelectedSender(View view) {
      this.view = view;
    }

    @Override
    public void run() {
      // The view may have been hidden or detached during the 200 ms wait; nothing is sent then.
      if (view.isShown()) view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }
  }

  A11y(Mounter mounter, int id) {
    this.mounter = mounter;
    this.id = id;
  }

  void apply(View view) {
    view.setAccessibilityDelegate(this);
    // hidden outranks accessible. A label alone is enough to make the view important.
    if (hidden) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    else if (accessible == 0) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    else if (accessible == 1 || label != null)
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    else view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Both -1 and 0 clear screen-reader focus; only 1 sets it.
      view.setScreenReaderFocusable(accessible == 1);
    }
    view.setContentDescription(label);
    view.setAccessibilityLiveRegion(
        liveRegion == 2
            ? View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
            : liveRegion == 1 ? View.ACCESSIBILITY_LIVE_REGION_POLITE : View.ACCESSIBILITY_LIVE_REGION_NONE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      view.setAccessibilityHeading(role == ROLE_HEADER);
    }
  }

  /**
   * Compares against the values the same view had before. With no prior (first apply) nothing is
   * sent.
   */
  void changed(View view, A11y prior) {
    if (prior == null) return;
    // The pending sender follows the view it was made for.
    if (prior.selectedSender != null && prior.selectedSender.view == view)
      selectedSender = prior.selectedSender;
    // A hidden element fires no events.
    if (hidden || prior.hidden) return;
    AccessibilityManager am = mounter.host.accessibility();
    if (am == null || !am.isEnabled()) return;
    // Counts only when both sides have a range; a range appearing or disappearing counts as
    // propertiesChanged. Float.compare treats NaN as equal to NaN.
    boolean rangeChanged =
        hasRange()
            && prior.hasRange()
            && (Float.compare(min, prior.min) != 0
                || Float.compare(max, prior.max) != 0
                || Float.compare(now, prior.now) != 0);
    boolean propertiesChanged =
        hasRange() != prior.hasRange()
            || role != prior.role
            || !Objects.equals(hint, prior.hint)
            || !Objects.equals(testId, prior.testId)
            || !Arrays.equals(actionNames, prior.actionNames)
            || !Arrays.equals(actionLabels, prior.actionLabels);
    // Uses the shown value text, so a valueText change while hasValue is false does not count.
    boolean stateChanged = prior.state != state || role != prior.role
        || !Objects.equals(prior.shownValueText(), shownValueText());
    if (!stateChanged && !rangeChanged && !propertiesChanged) return;
    // Nothing is sent for a view that is not shown.
    if (!view.isShown()) return;
    boolean focused = focused(view);
    // True when an accessibility click on this view or an ancestor happened at most 1000 ms ago,
    // on the uptime clock.
    boolean justClicked =
        focused
            && mounter.accessibilityClicked != null
            && SystemClock.uptimeMillis() - mounter.accessibilityClickedAt <= 1000
            && within(view, mounter.accessibilityClicked);

    // A11yChanges decides which event a change sends; this does the sending.
    switch (A11yChanges.event(
        prior.state,
        state,
        stateChanged ? prior.stateDescription() : null,
        stateChanged ? stateDescription() : null,
        rangeChanged,
        propertiesChanged,
        focused,
        justClicked,
        Build.VERSION.SDK_INT)) {
      case 1:
        // Cleared so later changes are not taken as results of the same click.
        mounter.accessibilityClicked = null;
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        return;
      case 2:
        if (selectedSender == null) selectedSender = new SelectedSender(view);
        // Removing before reposting makes rapid changes send one event, 200 ms after the last.
        view.removeCallbacks(selectedSender);
        view.postDelayed(selectedSender, 200);
        return;
      case 3:
        sendContentChange(
            view,
            AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION);
        return;
      case 4:
        // Reporting the changed subtree has the whole node re-read.
        ViewParent parent = view.getParent();
        // A detached view has no parent and is skipped.
        if (parent != null) parent.notifySubtreeAccessibilityStateChanged(view, view, 0);
        return;
      default:
        return;
    }
  }

  private static void sendContentChange(View view, int changeTypes) {
    // The unchecked send skips the enabled check; changed() already made it.
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    event.setContentChangeTypes(changeTypes);
    view.sendAccessibilityEventUnchecked(event);
  }

  // Whether this view or one of its ancestors has accessibility focus.
  private static boolean focused(View view) {
    // Recursion ends at the first parent that is not a View.
    if (view.isAccessibilityFocused()) return true;
    ViewParent parent = view.getParent();
    if (!(parent instanceof View)) return false;
    return focused((View) parent);
  }

  // Whether `child` is `ancestor` or beneath it.
  private static boolean within(View child, View ancestor) {
    // Reaching a non-View parent before meeting ancestor means child is not inside it.
    while (child != ancestor) {
      ViewParent parent = child.getParent();
      if (!(parent instanceof View)) return false;
      child = (View) parent;
    }
    return true;
  }

  @Override
  public void onInitializeAccessibilityEvent(View host, AccessibilityEvent e) {
    super.onInitializeAccessibilityEvent(host, e);
    String className = className();
    if (className != null) e.setClassName(className);
    if ((state & 0x1) != 0) e.setEnabled(false);
    // Toggle bits take precedence over the checkable bits.
    if ((state & 0x100) != 0) e.setChecked((state & 0x200) != 0);
    else if ((state & 0x8) != 0) e.setChecked((state & 0x10) != 0);
    // The range position, as a percentage.
    if (hasRange() && max > min) {
      e.setItemCount(100);
      e.setCurrentItemIndex(Math.max(0, Math.min(100, Math.round((now - min) / (max - min) * 100f))));
    }
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(host, info);

    String className = className();
    if (className != null) info.setClassName(className);
    // The role description is spoken in place of the class name; API 30+.
    String roleDescription = role < ROLE_DESCRIPTIONS.length ? ROLE_DESCRIPTIONS[role] : null;
    if (roleDescription != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription", roleDescription);
    }

    if (hint != null) info.setHintText(hint);
    // UI automation reads the test id as the view id resource name.
    if (testId != null) info.setViewIdResourceName(testId);
    if ((state & 0x1) != 0) info.setEnabled(false);
    if ((state & 0x2) != 0) info.setSelected(true);
    if ((state & 0x4000) != 0) info.setContentInvalid(true);
    if ((state & 0x8) != 0) {
      info.setCheckable(true);
      info.setChecked((state & 0x10) != 0);
    }
    // With both the checkable and toggle bits set, the toggle bits are applied last and win.
    if ((state & 0x100) != 0) {
      info.setCheckable(true);
      info.setChecked((state & 0x200) != 0);
    }
    // Performing the offered expand or collapse reaches JS only when "expand" or "collapse" is a
    // declared action. Otherwise it falls to super.
    if ((state & 0x40) != 0)
      info.addAction((state & 0x80) != 0 ? AccessibilityAction.ACTION_COLLAPSE : AccessibilityAction.ACTION_EXPAND);

    if (hasRange())
      info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
          AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, min, max, now));
    // Before API 30 the state description goes where AccessibilityNodeInfoCompat reads it.
    String stateDescription = stateDescription();
    if (stateDescription != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        info.setStateDescription(stateDescription);
      } else {
        info.getExtras().putCharSequence(
            "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
            stateDescription);
      }
    }
    // The adjustable role offers scrolling even without a declared increment or decrement.
    // Performing it then falls to super.
    if (role == ROLE_ADJUSTABLE || has("increment")) info.addAction(AccessibilityAction.ACTION_SCROLL_FORWARD);
    if (role == ROLE_ADJUSTABLE || has("decrement")) info.addAction(AccessibilityAction.ACTION_SCROLL_BACKWARD);
    if (has("activate") || mounter.wants(id, 0)) {
      info.addAction(AccessibilityAction.ACTION_CLICK);
      info.setClickable(true);
    }
    if (has("longpress") || mounter.wants(id, 1)) {
      info.addAction(AccessibilityAction.ACTION_LONG_CLICK);
      info.setLongClickable(true);
    }

    // A custom action echoes its name to JS when chosen (see performAccessibilityAction below).
    // Standard actions are not advertised as custom ones.
    for (int i = 0; i < actionNames.length; i++) {
      if (isStandard(actionNames[i])) continue;
      String label = actionLabels[i] != null ? actionLabels[i] : actionNames[i];
      // The id uses the index in actionNames, skipped names included, so
      // performAccessibilityAction maps it back directly. Example: ["activate", "share"] gives
      // "share" 0x3F000001.
      info.addAction(new AccessibilityAction(CUSTOM_ACTION_BASE + i, label));
    }
  }

  @Override
  public boolean performAccessibilityAction(View host, int action, Bundle args) {
    // A custom action echoes its name to JS.
    if (action >= CUSTOM_ACTION_BASE && action < CUSTOM_ACTION_BASE + actionNames.length) {
      report(actionNames[action - CUSTOM_ACTION_BASE]);
      return true;
    }
    // A click goes to a declared `activate` action first, else to a listening handler.
    if (action == AccessibilityNodeInfo.ACTION_CLICK && has("activate")) {
      // Records host and time so changed() can send TYPE_VIEW_CLICKED for the state change this
      // click causes.
      clickedBy(host);
      report("activate");
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_CLICK && mounter.wants(id, 0)) {
      clickedBy(host);
      mounter.event(id, 0);
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
      if (has("longpress")) {
        report("longpress");
        return true;
      }
      if (mounter.wants(id, 1)) {
        mounter.event(id, 1);
        return true;
      }
    }
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && has("increment")) {
      report("increment");
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && has("decrement")) {
      report("decrement");
      return true;
    }
    if (action == AccessibilityNodeInfo.ACTION_EXPAND || action == AccessibilityNodeInfo.ACTION_COLLAPSE) {
      String name = action == AccessibilityNodeInfo.ACTION_EXPAND ? "expand" : "collapse";
      if (has(name)) {
        report(name);
        return true;
      }
    }
    // Every action not handled above gets the platform's default handling.
    return super.performAccessibilityAction(host, action, args);
  }

  private void clickedBy(View host) {
    mounter.accessibilityClicked = host;
    mounter.accessibilityClickedAt = SystemClock.uptimeMillis();
  }

  private String className() {
    if ((state & 0x100) != 0) return "android.widget.ToggleButton";
    return role < CLASS_NAMES.length ? CLASS_NAMES[role] : null;
  }

  private boolean hasRange() {
    // A value given as text takes precedence over a numeric range.
    return hasValue && valueText == null && !Float.isNaN(now) && !Float.isNaN(min) && !Float.isNaN(max);
  }

  private String shownValueText() {
    return hasValue ? valueText : null;
  }

  private String stateDescription() {
    return A11yChanges.stateDescription(
        state, shownValueText(), (state & 0x100) != 0 || role == ROLE_SWITCH, mounter.textLocale);
  }

  // Has the parent re-read this node, so a changed state description reaches the screen reader.
  void wordsChanged(View view) {
    // Nothing is sent when the element has no state description.
    if (hidden || !view.isShown() || stateDescription() == null) return;
    ViewParent parent = view.getParent();
    if (parent != null) parent.notifySubtreeAccessibilityStateChanged(view, view, 0);
  }

  private boolean has(String name) {
    for (String a : actionNames) if (a.equals(name)) return true;
    return false;
  }

  private void report(String action) {
    mounter.event(id, 20, action, 0, 0, 0);
  }
}
