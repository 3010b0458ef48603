/*
 * Shows a date field and a time field in a horizontal row and keeps both in step with a
 * year/month/day/hour/minute value model. Props from setProp change the model, then show()
 * reformats the text, sets visibility, enabled state and accessibility text, and reports the row's
 * measured size in dp. Tapping a field opens a platform picker dialog built on a locale-adjusted
 * context. The picked value is clamped to min/max, shown again and emitted as a "change" event.
 * Row watches configuration changes and repaints both fields only when night mode flips.
 */
package com.melritec.nsh;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Inline date/time fields that open the platform DatePickerDialog and
 * TimePickerDialog.
 *
 * value arrives as a Map {year,month,day,hour,minute} of ints.
 */
final class DateTimePickerComponent implements NshComponent {

    static final String NAME = "nsh/date-time-picker";

    private static final float PAD_H_DP = 12f, PAD_V_DP = 8f, GAP_DP = 8f,
            CORNER_DP = 8f, TEXT_SP = 16f;

    private final Context context;
    private final NshComponentContext events;
    private final BooleanSupplier night;
    private final Supplier<Locale> textLocale;
    private final float density;
    /**
     * When set, each field's content description becomes this label, a comma and the field's text;
     * when null, the description is cleared.
     */
    private String label;             // accessibility label prefix, or null

    private final Row row;
    private final Field dateField, timeField;

    /**
     * hasDate() is false only for "time" and hasTime() only for "date", so any other string shows
     * both fields.
     */
    private String mode = "date";     // "date" | "time" | anything else shows both
    /**
     * month is 1-based (1..12), unlike Calendar and DatePicker, so every hand-off adds or
     * subtracts 1.
     */
    private int year, month, day, hour, minute;
    /**
     * A bound may hold only a date part, only a time part, or both; bound() fills the missing part
     * from the current value.
     */
    private Map<?, ?> min, max;
    private int minuteInterval = 1;
    private boolean disabled;
    /**
     * Only the newest presented dialog is tracked, so closeDialog() dismisses only that one.
     */
    private Dialog shown;             // active picker Dialog

    DateTimePickerComponent(Context context, NshComponentContext events,
                            BooleanSupplier night, Supplier<Locale> textLocale) {
        this.context = context;
        this.events = events;
        this.night = night;
        this.textLocale = textLocale;
        this.density = context.getResources().getDisplayMetrics().density;

        row = new Row(context);
        dateField = new Field(context);
        timeField = new Field(context);
        dateField.setOnClickListener(v -> pickDate());
        timeField.setOnClickListener(v -> pickTime());
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap.setMarginStart(px(GAP_DP));
        row.addView(dateField);
        row.addView(timeField, gap);

        // The value starts at the current date and time, and paint() runs before show() so the
        // first measurement uses styled fields.
        resetToNow();
        paint();
        show();
    }

    @Override public View view() { return row; }

    @Override
    public void setProp(String name, Object value) {
        switch (name) {
            case "mode" -> mode = value instanceof String s ? s : "date";
            case "value" -> {
                // Resetting first means parts missing from the map keep the current date or time;
                // for example {hour: 9, minute: 30} keeps today's date. A non-map value leaves
                // plain "now".
                resetToNow();
                if (value instanceof Map<?, ?> m) take(m);
            }
            case "min" -> min = value instanceof Map<?, ?> m ? m : null;
            case "max" -> max = value instanceof Map<?, ?> m ? m : null;
            // The interval is never below 1, so the modulo in pickTime cannot divide by zero; 0 or
            // -5 both become 1.
            case "minuteInterval" -> minuteInterval =
                    value instanceof Number n ? Math.max(1, n.intValue()) : 1;
            case "disabled" -> disabled = Boolean.TRUE.equals(value);
            case "accessibilityLabel" -> label = value instanceof String s ? s : null;
            // Unknown props return before show(), so they cause no re-measure or size event.
            default -> { return; }
        }
        show();
    }

    // ---- value model ---------------------------------------------------------------------

    private void resetToNow() {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    /** Takes the date part if the map has a year and the time part if it has an hour. */
    private void take(Map<?, ?> m) {
        // The whole date part is taken once year is a Number; a missing month or day then reads as
        // 0 through num().
        if (m.get("year") instanceof Number) {
            year = num(m, "year");
            month = num(m, "month");
            day = num(m, "day");
        }
        if (m.get("hour") instanceof Number) {
            hour = num(m, "hour");
            minute = num(m, "minute");
        }
    }

    /**
     * A missing or non-numeric entry reads as 0, and fractional numbers are truncated by
     * intValue().
     */
    private static int num(Map<?, ?> m, String k) {
        return m.get(k) instanceof Number n ? n.intValue() : 0;
    }

    private boolean hasDate() {
        return !"time".equals(mode);
    }

    private boolean hasTime() {
        return !"date".equals(mode);
    }

    // ---- fields + formatting -------------------------------------------------------------

    private void show() {
        Calendar c = Calendar.getInstance();
        // clear() drops seconds and milliseconds. Calendar is lenient by default, so out-of-range
        // parts roll over; day 32 of January formats as February 1.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        dateField.setText(dateFormat().format(c.getTime()));
        timeField.setText(timeFormat().format(c.getTime()));
        for (Field f : new Field[] {dateField, timeField}) {
            f.setContentDescription(label == null ? null : label + ", " + f.getText());
        }
        dateField.setVisibility(hasDate() ? View.VISIBLE : View.GONE);
        timeField.setVisibility(hasTime() ? View.VISIBLE : View.GONE);
        // The cast relies on the LinearLayout params that addView gave timeField in the
        // constructor.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) timeField.getLayoutParams();
        lp.setMarginStart(hasDate() ? px(GAP_DP) : 0);
        timeField.setLayoutParams(lp);
        for (Field f : new Field[] {dateField, timeField}) {
            f.setEnabled(!disabled);
            f.setAlpha(disabled ? 0.38f : 1f);
        }
        // The row is measured with no size limit, and its natural size is reported in dp by
        // dividing by density.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        events.setSize(row.getMeasuredWidth() / density, row.getMeasuredHeight() / density);
    }

    private DateFormat dateFormat() {
        Locale l = textLocale.get();
        // With no component locale, the formats follow the context's own locale and settings.
        return l == null ? android.text.format.DateFormat.getMediumDateFormat(context)
                : DateFormat.getDateInstance(DateFormat.MEDIUM, l);
    }

    private DateFormat timeFormat() {
        Locale l = textLocale.get();
        if (l == null) return android.text.format.DateFormat.getTimeFormat(context);
        // The 12/24h hour skeleton follows the system setting.
        String skeleton = android.text.format.DateFormat.is24HourFormat(context) ? "Hm" : "hm";
        return new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(l, skeleton), l);
    }

    void appearanceChanged() { row.appearanceChanged(); }

    void textLocaleChanged() {
        show();
    }

    // ---- dialogs -------------------------------------------------------------------------

    private int dialogTheme() {
        return night.getAsBoolean()
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    // Dialogs use a context carrying the component locale, keeping the host's layout
    // direction, and the night-mode alert theme.
    private Context dialogContext() {
        Locale l = textLocale.get();
        if (l == null) return context;
        // The configuration is copied so the host's resources are left unchanged.
        Configuration c = new Configuration(context.getResources().getConfiguration());
        // setLocale also sets the layout direction from the locale, so the host's direction bits
        // are saved here and put back after the call.
        int dir = c.screenLayout & Configuration.SCREENLAYOUT_LAYOUTDIR_MASK;
        c.setLocale(l);
        c.screenLayout = dir | (c.screenLayout & ~Configuration.SCREENLAYOUT_LAYOUTDIR_MASK);
        ContextThemeWrapper wrapped = new ContextThemeWrapper(context, dialogTheme());
        wrapped.applyOverrideConfiguration(c);
        return wrapped;
    }

    private void present(Dialog d) {
        // The listener compares against its own dialog, so dismissing an older dialog cannot clear
        // a newer one from shown.
        d.setOnDismissListener(x -> {
            if (shown == x) shown = null;
        });
        shown = d;
        d.show();
    }

    void closeDialog() {
        Dialog d = shown;
        // shown is cleared before dismiss, so the dismiss listener finds no match and leaves it as
        // is.
        shown = null;
        if (d != null) d.dismiss();
    }

    private void pickDate() {
        if (disabled) return;
        DatePickerDialog d =
                new DatePickerDialog(dialogContext(), dialogTheme(),
                        (view, y, mo, dd) -> {
                            year = y;
                            month = mo + 1;
                            day = dd;
                            picked();
                        }, year, month - 1, day);
        if (min != null && min.get("year") instanceof Number) {
            // The picker bounds cover whole days, from 00:00 on the min day to 23:59 on the max
            // day. Time-only bounds are enforced only by clamp().
            d.getDatePicker().setMinDate(millis(min, 0, 0));
        }
        if (max != null && max.get("year") instanceof Number) {
            d.getDatePicker().setMaxDate(millis(max, 23, 59));
        }
        // Let the picker refresh its text for the overridden locale before it is shown.
        if (textLocale.get() != null) {
            DatePicker picker = d.getDatePicker();
            // The picker's own context configuration is dispatched to it, so its text is rebuilt
            // in the overridden locale.
            picker.dispatchConfigurationChanged(picker.getContext().getResources().getConfiguration());
        }
        present(d);
    }

    private void pickTime() {
        if (disabled) return;
        present(new TimePickerDialog(dialogContext(), dialogTheme(),
                (view, h, m) -> {
                    hour = h;
                    // The minute is rounded down to the interval: 37 with an interval of 15 gives
                    // 37 - 7 = 30.
                    minute = m - m % minuteInterval;
                    picked();
                }, hour, minute, android.text.format.DateFormat.is24HourFormat(context)));
    }

    private void picked() {
        // Clamping comes first, so both the displayed text and the emitted event carry the bounded
        // value.
        clamp();
        show();
        Map<String, Object> p = new HashMap<>();
        p.put("year", year);
        p.put("month", month);
        p.put("day", day);
        p.put("hour", hour);
        p.put("minute", minute);
        events.emit("change", p);
    }

    // Replaces a value outside min/max with the bound it crosses.
    private void clamp() {
        long v = key(year, month, day, hour, minute);
        // take() replaces only the parts the bound has: with min {hour: 9, minute: 0}, a pick of
        // 8:15 becomes 9:00 on the same date.
        if (min != null && v < bound(min)) take(min);
        else if (max != null && v > bound(max)) take(max);
    }

    private long bound(Map<?, ?> m) {
        boolean d = m.get("year") instanceof Number;
        boolean t = m.get("hour") instanceof Number;
        return key(d ? num(m, "year") : year, d ? num(m, "month") : month,
                d ? num(m, "day") : day,
                t ? num(m, "hour") : hour, t ? num(m, "minute") : minute);
    }

    private static long key(int y, int mo, int d, int h, int mi) {
        // The key is mixed-radix, and each unit is larger than its part's range (month under 13,
        // day under 32, hour under 24, minute under 60), so keys order like the dates. For
        // example, 2024-03-05 10:30 gives 1212603030 and 10:31 gives 1212603031.
        return (((y * 13L + mo) * 32 + d) * 24 + h) * 60 + mi;
    }

    private static long millis(Map<?, ?> m, int h, int mi) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // The millis are computed in the default time zone, the same zone the DatePicker uses.
        c.set(num(m, "year"), num(m, "month") - 1, num(m, "day"), h, mi);
        return c.getTimeInMillis();
    }

    // ---- paint + the in-tree field bubble --------------------------------------------------

    /** Neutral fill/text colors for the current night mode. */
    private void paint() {
        boolean dark = night.getAsBoolean();
        // Each color is a fixed value before API 31 and a system neutral color from API 31 on; the
        // fill and text tones swap between light and dark.
        int bg = color(dark ? 0xFF36343B : 0xFFE6E0E9,
                dark ? android.R.color.system_neutral1_800 : android.R.color.system_neutral1_100);
        int fg = color(dark ? 0xFFE6E0E9 : 0xFF1D1B20,
                dark ? android.R.color.system_neutral1_100 : android.R.color.system_neutral1_900);
        for (Field f : new Field[] {dateField, timeField}) f.paint(bg, fg, dark);
    }

    // Fixed colors before API 31; system neutral colors from API 31 on.
    private int color(int preS, int s) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? context.getColor(s) : preS;
    }

    private int px(float dp) {
        return Math.round(dp * density);
    }

    private final class Field extends TextView {
        private final GradientDrawable shape = new GradientDrawable();

        Field(Context c) {
            super(c);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP);
            setGravity(Gravity.CENTER);
            setSingleLine();
            setPadding(px(PAD_H_DP), px(PAD_V_DP), px(PAD_H_DP), px(PAD_V_DP));
            shape.setCornerRadius(px(CORNER_DP));
            setBackground(shape);
            setClickable(true); setFocusable(true);
        }

        void paint(int bg, int fg, boolean dark) {
            shape.setColor(bg);
            setTextColor(fg);
            // The ripple mask has the same corner radius as the fill, so the touch highlight stays
            // inside the rounded shape.
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(px(CORNER_DP));
            mask.setColor(0xFFFFFFFF);
            setForeground(new RippleDrawable(
                    ColorStateList.valueOf(dark ? 0x29FFFFFF : 0x1F000000),
                    null, mask));
        }

        @Override public CharSequence getAccessibilityClassName() {
            // Accessibility services treat each field as a button.
            return Button.class.getName();
        }
    }

    private final class Row extends LinearLayout {
        /**
         * Holds the night state of the last paint, so paint() runs only when the mode actually
         * flips.
         */
        private boolean wasNight;

        Row(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            wasNight = night.getAsBoolean();
        }

        @Override protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            appearanceChanged();
            // Reapply the SP text size so a font scale change takes effect.
            dateField.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP);
            timeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP);
            show(); // re-format and re-measure
        }

        void appearanceChanged() {
            boolean d = night.getAsBoolean();
            if (d == wasNight) return;
            wasNight = d;
            paint();
        }
    }
}
