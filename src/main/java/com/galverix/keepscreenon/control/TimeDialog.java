/*
 * Shows a time picker with hours, minutes and seconds in an alert dialog, keeps the dialog title
 * in step with the picked time, and reports the final time to a callback when the set button is
 * pressed. The constructor fills the calendar and title first, then inflates the layout, seeds the
 * picker and registers itself as its change listener. Picker state is saved and restored under
 * fixed bundle keys.
 */
package com.galverix.keepscreenon.control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.util.SystemSettings;

import java.util.Calendar;

public class TimeDialog extends AlertDialog implements DialogInterface.OnClickListener,
        TimePicker.OnTimeChangedListener {

    public interface OnTimeSetListener {
        /**
         * @param view
         *            The view associated with this listener.
         * @param hourOfDay
         *            The hour that was set.
         * @param minute
         *            The minute that was set.
         * @param seconds
         *            The second that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final TimePicker picker;
    private final OnTimeSetListener listener;

    /**
     * These hold the values given to the constructor only; picker changes are not copied back, so
     * the picker itself is the source of the current time.
     */
    int hour;
    int minute;
    int second;
    boolean is24Hour;

    private final Calendar calendar;

    @SuppressLint("InflateParams")
    public TimeDialog(Context context, int theme, OnTimeSetListener listener,
                      int hour, int minuteOfHour, int second, boolean is24HourView) {
        super(context, theme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.hour = hour;
        this.minute = minuteOfHour;
        this.second = second;
        this.is24Hour = is24HourView;

        DateFormat.getTimeFormat(context);
        // The calendar must exist before updateTime below, which writes into it and would
        // otherwise fail on a null field.
        calendar = Calendar.getInstance();

        updateTime(hour, minute, second);


        setButton(context.getText(R.string.time_set), this);
        // The cancel button gets no listener, so onClick only runs for the set button, and cancel
        // just closes the dialog.
        setButton2(context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);

        picker = view.findViewById(R.id.timePicker);

        // initialize state
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minuteOfHour);
        picker.setCurrentSecond(second);
        picker.setIs24HourView(is24HourView);
        picker.setOnTimeChangedListener(this);
    }

    public TimeDialog(Context context, OnTimeSetListener listener, int hour,
                      int minute, int second, boolean is24HourView) {
        // A theme of 0 leaves AlertDialog to choose the default alert dialog theme from the
        // context.
        this(context, 0, listener, hour, minute, second, is24HourView);
    }

    private void updateTime(int hours, int minutes, int seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        // The title is the time label text followed by the duration formatted from the three
        // values, so it changes each time the picker reports a change.
        this.setTitle(getContext().getString(R.string.time)
                + SystemSettings.formatDuration(getContext(), hours, minutes, seconds));
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute,
                              int seconds) {
        updateTime(hourOfDay, minute, seconds);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener the button does nothing beyond closing the dialog; the reported values
        // are read from the picker, not from the stored fields.
        if (listener != null) {
            picker.clearFocus();
            listener.onTimeSet(picker, picker.getCurrentHour(),
                    picker.getCurrentMinute(), picker.getCurrentSeconds());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys must match those written in onSaveInstanceState, and a missing key reads as 0 or
        // false; updateTime runs last so the title matches the restored values.
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        int second = savedInstanceState.getInt("seconds");
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        picker.setCurrentSecond(second);
        picker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
        picker.setOnTimeChangedListener(this);
        updateTime(hour, minute, second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", picker.getCurrentHour());
        state.putInt("minute", picker.getCurrentMinute());
        state.putInt("seconds", picker.getCurrentSeconds());
        state.putBoolean("is24hour", picker.is24Hour());
        return state;
    }
}
