/*
 * Checks how A11y puts an element's role, state, range and actions on a plain view, how the
 * platform's accessibility actions on that view reach JS as recorded core calls, and how
 * A11yChanges picks an event and the words for a state. Each test gets a new activity holding an
 * NshView with one 100 by 100 view, and a11y() builds an A11y for element 5 on it. Sent
 * accessibility events are counted from the shadow manager, and calls bound for the core are read
 * back from NativeCore.calls.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class A11yTest {
  /**
   * As these tests use it, the custom action for actionNames[i] has id CUSTOM + i, so "share" at
   * index 1 in nodeInfoCarriesTheProperties is CUSTOM + 1.
   */
  private static final int CUSTOM = 0x3F000000;

  private NshView nsh;
  private View view;
  private ShadowAccessibilityManager am;

  @Before
  public void showView() {
    // Clears the recorded core calls so that each test compares only its own.
    NativeCore.reset();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    nsh = new NshView(activity);
    view = new View(activity);
    nsh.addView(view, 100, 100);
    activity.setContentView(nsh);
    am = shadowOf(nsh.accessibility());
    // The platform sends accessibility events only while the manager is enabled; without this,
    // sent() would count nothing.
    am.setEnabled(true);
    am.setTouchExplorationEnabled(true);
  }

  private A11y a11y(int role, int state) {
    A11y a11y = new A11y(nsh.mounter, 5);
    a11y.role = role;
    a11y.state = state;
    return a11y;
  }

  /**
   * Counts the sent accessibility events of one type, such as TYPE_VIEW_CLICKED or
   * TYPE_VIEW_SELECTED.
   */
  private long sent(int type) {
    return am.getSentAccessibilityEvents().stream().filter(e -> e.getEventType() == type).count();
  }

  @Test
  public void nodeInfoCarriesTheProperties() {
    A11y link = a11y(2, 0x8 | 0x10 | 0x2);
    link.hint = "opens the page";
    link.testId = "more-link";
    link.hasValue = true;
    link.min = 0;
    link.max = 10;
    link.now = 4;
    link.actionNames = new String[] {"activate", "share"};
    link.actionLabels = new String[] {null, "Share it"};
    link.apply(view);

    AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
    assertEquals("android.widget.Button", info.getClassName());
    assertEquals("link", info.getExtras().getCharSequence("AccessibilityNodeInfo.roleDescription"));
    assertEquals("opens the page", info.getHintText());
    assertEquals("more-link", info.getViewIdResourceName());
    assertTrue(info.isChecked() && info.isSelected());
    assertEquals(4f, info.getRangeInfo().getCurrent(), 0f);
    // State 0x8|0x10|0x2 traces through A11yChanges.stateDescription as checkable and checked,
    // then selected; the range adds no value text to the words.
    assertEquals("checked, selected", info.getStateDescription());
    // "share" is offered under its label; the standard "activate" is no custom action.
    List<Integer> custom = new ArrayList<>();
    for (AccessibilityAction action : info.getActionList()) {
      if (action.getId() >= CUSTOM) custom.add(action.getId());
      if (action.getId() == CUSTOM + 1) assertEquals("Share it", action.getLabel());
    }
    assertEquals(List.of(CUSTOM + 1), custom);
  }

  @Test
  public void actionsReachJs() {
    A11y a11y = a11y(1, 0);
    a11y.actionNames = new String[] {"share"};
    a11y.actionLabels = new String[] {null};
    a11y.apply(view);
    // CUSTOM is the first declared name, "share", so JS gets event type 20 with that name, the
    // first call in the list checked below.
    assertTrue(view.performAccessibilityAction(CUSTOM, null));
    // No declared activate and no listener: the platform's click, which this view ignores.
    assertFalse(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
    // Once JS listens for type 0 on element 5, the click goes through as a plain event[5, 0].
    NativeCore.listen(5, 0);
    assertTrue(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
    // With "activate" declared, the same click is sent as that named action instead of the plain
    // click event.
    a11y.actionNames = new String[] {"activate"};
    assertTrue(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
    assertEquals(
        "[event[5, 20, share, 0.0, 0.0, 0.0], event[5, 0], event[5, 20, activate, 0.0, 0.0, 0.0]]",
        NativeCore.calls.toString());
  }

  @Test
  public void aClickedSwitchIsAnnouncedAsClicked() {
    // Role 22 reads as a switch, so state 0x100 alone is "off" and 0x300 is "on".
    A11y off = a11y(22, 0x100);
    off.apply(view);
    assertTrue(view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
    NativeCore.listen(5, 0);
    // Mounter remembers this click, so the state change right after it counts as just clicked;
    // A11yChanges.event then returns 1 and the view sends TYPE_VIEW_CLICKED.
    view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
    A11y on = a11y(22, 0x300);
    on.apply(view);
    on.changed(view, off);
    assertEquals(1, sent(AccessibilityEvent.TYPE_VIEW_CLICKED));
    assertEquals("on", view.createAccessibilityNodeInfo().getStateDescription());
  }

  @Test
  public void quickRangeChangesSendOneSelected() {
    A11y prior = a11y(8, 0);
    prior.hasValue = true;
    prior.min = 0;
    prior.max = 100;
    prior.now = 10;
    prior.apply(view);
    // Focus makes each range change map to event 2, the delayed selected; unfocused, the same
    // change would give 4.
    view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    for (float now : new float[] {20, 30, 40}) {
      A11y next = a11y(8, 0);
      next.hasValue = true;
      next.min = 0;
      next.max = 100;
      next.now = now;
      next.apply(view);
      next.changed(view, prior);
      prior = next;
    }
    // All three changes fall at one instant; nothing is sent at 199 ms and exactly one
    // TYPE_VIEW_SELECTED at 200 ms, so the delay folds them into one event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
    assertEquals(0, sent(AccessibilityEvent.TYPE_VIEW_SELECTED));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(1, sent(AccessibilityEvent.TYPE_VIEW_SELECTED));
  }

  @Test
  public void changesPickTheirEvent() {
    // event(priorState, state, priorDescription, description, range, useful, focused, clicked, sdk)
    assertEquals(1, A11yChanges.event(0x100, 0x300, "off", "on", false, true, true, true, 35));
    // Just clicked but the state is unchanged, so not 1; propertiesChanged is checked before the
    // range and gives 4.
    assertEquals(4, A11yChanges.event(0x100, 0x100, null, null, true, true, true, true, 35));
    assertEquals(2, A11yChanges.event(0, 0, null, null, true, false, true, false, 35));
    // The same range change without focus falls through to 4.
    assertEquals(4, A11yChanges.event(0, 0, null, null, true, false, false, false, 35));
    // A focused description change on API 30, which is R, gives 3; on 29, or without focus, it
    // drops to 4.
    assertEquals(3, A11yChanges.event(0, 2, null, "selected", false, false, true, false, 30));
    assertEquals(4, A11yChanges.event(0, 2, null, "selected", false, false, true, false, 29));
    assertEquals(4, A11yChanges.event(0, 2, null, "selected", false, false, false, false, 35));
    // Nothing differs, so there is no event.
    assertEquals(0, A11yChanges.event(2, 2, "selected", "selected", false, false, true, false, 35));
  }

  @Test
  public void stateDescriptionsJoinTheirWords() {
    assertNull(A11yChanges.stateDescription(0, null, false, null));
    // 0x8 without 0x10, and not switch-like, gives "not checked".
    assertEquals("not checked", A11yChanges.stateDescription(0x8, null, false, null));
    // The toggle bits win over the checkable ones.
    assertEquals("off", A11yChanges.stateDescription(0x8 | 0x10 | 0x100, null, true, Locale.UK));
    // 0x100|0x200 makes it on, 0x2 adds selected, 0x40|0x80 adds expanded, and the shown value
    // text comes last.
    assertEquals(
        "on, selected, expanded, 3 of 5",
        A11yChanges.stateDescription(0x100 | 0x200 | 0x2 | 0x40 | 0x80, "3 of 5", true, null));
    // 0x40 without 0x80 reads as collapsed.
    assertEquals("collapsed", A11yChanges.stateDescription(0x40, null, false, null));
  }
}
