/*
 * Builds and shows a dialog that turns a snooze choice into a number of minutes and passes it to
 * the given consumer. Users can pick a quick preset or enter a custom amount. The custom amount is
 * in hours, in minutes, or as a date and time held in a one-element array so the picker callbacks
 * can update it. Custom input is checked by Engine.snoozeMinutes when the positive button is
 * pressed. Invalid input shows a message and leaves the dialog open. The consumer is called only
 * after the dialog is dismissed.
 */
package com.lornerel.reminder.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.function.IntConsumer;

final class Snooze {
    static void show(Activity activity, IntConsumer choose) {
        // Currently goes straight to the full custom dialog.
        custom(activity, choose);
    }

    static void custom(Activity activity, IntConsumer choose) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels for horizontal padding; the vertical padding is 8 raw pixels.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, 8, pad, 8);
        TextView description = new TextView(activity);
        description.setText("默认按小时推迟，也可选择分钟或指定时间。最多 7 天；之后按原间隔继续，时段外顺延。");
        root.addView(description);
        Button quick = new Button(activity);
        quick.setText("快捷选择…");
        root.addView(quick);

        Spinner unit = new Spinner(activity);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        activity,
                        android.R.layout.simple_spinner_item,
                        new String[] {"小时", "分钟", "指定时间"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adapter);
        unit.setContentDescription("推迟单位");
        root.addView(unit);
        EditText amount = new EditText(activity);
        amount.setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setText("1");
        amount.setHint("例如 1 或 1.5");
        amount.setContentDescription("推迟小时数");
        root.addView(amount);
        // Default custom time: about an hour from now, rounded up to a whole minute.
        // 3_659_999 is one hour plus 59_999 ms, so flooring rounds now + 1 h up to the minute.
        // 10:00:00.001 gives 11:01, while 10:00:00.000 gives 11:00.
        final long[] custom = {
            (System.currentTimeMillis() + 3_659_999L) / Engine.MINUTE * Engine.MINUTE
        };
        LinearLayout dateTime = new LinearLayout(activity);
        dateTime.setOrientation(LinearLayout.VERTICAL);
        root.addView(dateTime);
        Button date = new Button(activity);
        Button time = new Button(activity);
        dateTime.addView(date);
        dateTime.addView(time);
        // Redraws both buttons from custom[0]. It runs once right away so the buttons show the
        // default before any pick.
        Runnable refresh =
                () -> {
                    ZonedDateTime selected = Engine.date(custom[0]);
                    date.setText(selected.toLocalDate().toString());
                    time.setText(
                            String.format(
                                    Locale.ROOT,
                                    "%02d:%02d",
                                    selected.getHour(),
                                    selected.getMinute()));
                };
        refresh.run();
        date.setOnClickListener(
                view -> {
                    ZonedDateTime selected = Engine.date(custom[0]);
                    DatePickerDialog picker =
                            new DatePickerDialog(
                                    activity,
                                    (dialog, year, month, day) -> {
                                        // Keeps the current time of day and replaces only the
                                        // date. The picker's month is zero-based, so 0 becomes
                                        // January.
                                        custom[0] =
                                                LocalDate.of(year, month + 1, day)
                                                        .atTime(Engine.date(custom[0]).toLocalTime())
                                                        .atZone(ZoneId.systemDefault())
                                                        .toInstant()
                                                        .toEpochMilli();
                                        refresh.run();
                                    },
                                    selected.getYear(),
                                    selected.getMonthValue() - 1,
                                    selected.getDayOfMonth());
                    // Limits the choosable dates to the range from now to the instant Engine.days
                    // gives for seven days ahead.
                    picker.getDatePicker().setMinDate(System.currentTimeMillis());
                    picker.getDatePicker().setMaxDate(Engine.days(System.currentTimeMillis(), 7));
                    picker.show();
                });
        time.setOnClickListener(
                view -> {
                    ZonedDateTime selected = Engine.date(custom[0]);
                    new TimePickerDialog(
                                    activity,
                                    (dialog, hour, minutes) -> {
                                        // Passes the picked time as minutes since midnight, so
                                        // 14:05 becomes 845.
                                        custom[0] = Engine.at(custom[0], hour * 60 + minutes);
                                        refresh.run();
                                    },
                                    selected.getHour(),
                                    selected.getMinute(),
                                    true)
                            .show();
                });

        TextView problem = new TextView(activity);
        problem.setTextColor(0xff9d493b);
        root.addView(problem);
        unit.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // Position 2 swaps the amount field for the date and time buttons.
                        amount.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                        dateTime.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                        // Resets the amount to the unit's default on every selection and clears
                        // any earlier error.
                        amount.setText(position == 0 ? "1" : "30");
                        amount.setHint(position == 0 ? "例如 1 或 1.5" : "例如 30");
                        amount.setContentDescription(
                                position == 0 ? "推迟小时数" : "推迟分钟数");
                        problem.setText("");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
        // Hidden initially because hours is the default unit.
        dateTime.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        // The positive button gets a null listener here; its real handler is attached when the
        // dialog is shown.
        AlertDialog dialog =
                new AlertDialog.Builder(activity)
                        .setTitle("推迟本次提醒")
                        .setView(scroll)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认推迟", null)
                        .create();
        quick.setOnClickListener(
                view ->
                        new AlertDialog.Builder(activity)
                                .setTitle("快捷推迟")
                                .setItems(
                                        new String[] {
                                            "1 小时", "2 小时", "4 小时", "24 小时", "15 分钟", "30 分钟"
                                        },
                                        (picker, item) -> {
                                            dialog.dismiss();
                                            // Indexes line up with the labels, so "24 小时" maps to
                                            // 1440 minutes.
                                            choose.accept(new int[] {60, 120, 240, 1440, 15, 30}[item]);
                                        })
                                .setNegativeButton("取消", null)
                                .show());
        // Replace the positive button's handler so invalid input keeps the dialog open.
        dialog.setOnShowListener(
                shown ->
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(
                                        button -> {
                                            // Only IllegalArgumentException is caught: its message
                                            // is shown and the dialog stays open. Other exceptions
                                            // propagate.
                                            try {
                                                int value =
                                                        Engine.snoozeMinutes(
                                                                unit.getSelectedItemPosition(),
                                                                amount.getText().toString(),
                                                                custom[0],
                                                                System.currentTimeMillis());
                                                // The dialog is dismissed before the consumer runs.
                                                dialog.dismiss();
                                                choose.accept(value);
                                            } catch (IllegalArgumentException invalid) {
                                                problem.setText(invalid.getMessage());
                                            }
                                        }));
        // Showing the dialog triggers the show listener, which wires up the positive button.
        dialog.show();
    }
}
