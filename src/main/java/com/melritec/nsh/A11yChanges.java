package com.melritec.nsh;

import android.os.Build;

import java.util.Locale;
import java.util.Objects;

/** What A11y says of a state, and which event a change of it sends. */
final class A11yChanges {
  private A11yChanges() {}

  /**
   * The words for A11y's state bits and the shown value text, joined by ", "; null when there are
   * none. The words are English, whatever the locale they are for (null is the system's).
   */
  static String stateDescription(int state, String shownValueText, boolean switchLike, Locale locale) {
    StringBuilder words = new StringBuilder();
    // The toggle bits win over the checkable ones.
    if ((state & 0x108) != 0) {
      boolean on = (state & 0x100) != 0 ? (state & 0x200) != 0 : (state & 0x10) != 0;
      add(words, switchLike ? (on ? "on" : "off") : (on ? "checked" : "not checked"));
    }
    if ((state & 0x2) != 0) add(words, "selected");
    if ((state & 0x40) != 0) add(words, (state & 0x80) != 0 ? "expanded" : "collapsed");
    if (shownValueText != null && !shownValueText.isEmpty()) add(words, shownValueText);
    return words.length() == 0 ? null : words.toString();
  }

  private static void add(StringBuilder words, String word) {
    if (words.length() > 0) words.append(", ");
    words.append(word);
  }

  /**
   * The event a change sends: 1 clicked, 2 the delayed selected, 3 a state-description change,
   * 4 have the node re-read, 0 none.
   */
  static int event(
      int priorState,
      int state,
      String priorDescription,
      String description,
      boolean rangeChanged,
      boolean propertiesChanged,
      boolean focused,
      boolean justClicked,
      int sdk) {
    boolean stateChanged = priorState != state;
    boolean descriptionChanged = !Objects.equals(priorDescription, description);
    if (justClicked && stateChanged) return 1;
    if (propertiesChanged) return 4;
    if (rangeChanged && focused) return 2;
    if (descriptionChanged && focused && sdk >= Build.VERSION_CODES.R) return 3;
    if (stateChanged || rangeChanged || descriptionChanged) return 4;
    return 0;
  }
}
