/*
 * Mounts a date-time picker with id 4 in an NshView under Robolectric, drives its date and time
 * dialogs by clicking the two row fields and confirming them, and checks the last call that
 * NativeCore recorded. The second test's steps share state: the clamp step keeps 10:30 from the
 * rounding step, and the locale step shows the clamped date.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {
  private NshView nsh;
  private DateTimePickerComponent picker;
  private TextView dateField, timeField;

  @Before
  public void makePicker() {
    NativeCore.reset();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    nsh = new NshView(activity);
    activity.setContentView(nsh);
    picker = (DateTimePickerComponent) nsh.mounter.component(DateTimePickerComponent.NAME, 4);
    nsh.addView(picker.view());
    picker.setProp("mode", "datetime");
    // Months in this value count from 1, so 12 is December, while the dialogs below count months
    // from 0.
    picker.setProp("value", Map.of("year", 2026, "month", 12, "day", 16, "hour", 9, "minute", 30));
    ViewGroup row = (ViewGroup) picker.view();
    dateField = (TextView) row.getChildAt(0);
    timeField = (TextView) row.getChildAt(1);
  }

  private NativeCore.Call last() {
    // Throws if nothing has been recorded since the reset in setup.
    return NativeCore.calls.get(NativeCore.calls.size() - 1);
  }

  private void pickDate(int year, int month, int day) {
    dateField.performClick();
    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePickerDialog counts months from 0, so 0 here is January.
    dialog.updateDate(year, month, day);
    dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
  }

  @Test
  public void aPickedDateIsEmitted() {
    assertNull(nsh.mounter.component("nsh/unknown", 5));
    assertEquals(View.VISIBLE, dateField.getVisibility());
    assertEquals(View.VISIBLE, timeField.getVisibility());
    Map<?, ?> size = (Map<?, ?>) last().args[2];
    // Before any pick, the last call is for id 4 with type 93, and its map carries a positive
    // width and height.
    assertEquals(List.of(4, 93), List.of(last().args).subList(0, 2));
    assertTrue((Double) size.get("width") > 0 && (Double) size.get("height") > 0);

    pickDate(2027, 0, 5);
    assertEquals(List.of(4, 94), List.of(last().args).subList(0, 2));
    assertEquals("change", ((Map<?, ?>) last().args[2]).get("name"));
    // Dialog month 0 arrives as month 1, and the time stays 9:30 from the initial value because
    // only the date was picked.
    assertEquals(Map.of("year", 2027, "month", 1, "day", 5, "hour", 9, "minute", 30), payload());
  }

  private Map<?, ?> payload() {
    return (Map<?, ?>) ((Map<?, ?>) last().args[2]).get("payload");
  }

  @Test
  public void pickingFollowsItsRules() {
    // A picked time rounds down to the minute interval.
    picker.setProp("minuteInterval", 15);
    timeField.performClick();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.updateTime(10, 37);
    time.onClick(time, DialogInterface.BUTTON_POSITIVE);
    // 37 rounds down to a multiple of 15: 37 / 15 = 2, and 2 × 15 = 30.
    assertEquals(List.of(10, 30), List.of(payload().get("hour"), payload().get("minute")));

    // A value before min is clamped to min.
    picker.setProp("min", Map.of("year", 2026, "month", 6, "day", 1));
    pickDate(2026, 0, 1);
    // January 1 is before the June 1 minimum, so June 1 is emitted, with the 10:30 from the
    // previous step kept.
    assertEquals(Map.of("year", 2026, "month", 6, "day", 1, "hour", 10, "minute", 30), payload());

    // Disabled opens no dialog.
    picker.closeDialog();
    picker.setProp("disabled", true);
    // This is still the dialog from the earlier pick, so a new dialog opened by the click would
    // replace it as the latest.
    DatePickerDialog before = (DatePickerDialog) ShadowDialog.getLatestDialog();
    dateField.performClick();
    assertSame(before, ShadowDialog.getLatestDialog());

    // The text locale reformats the fields.
    nsh.mounter.textLocale = Locale.GERMANY;
    picker.textLocaleChanged();
    // The German format shows the clamped June 1 date as day.month.year.
    assertEquals("01.06.2026", dateField.getText().toString());
  }
}
