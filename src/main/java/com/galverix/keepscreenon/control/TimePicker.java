/*
 * Builds its three NumberPicker wheels in code inside a horizontal LinearLayout, in hour, minute,
 * second order. It registers itself as the change listener of all three, so a move on any wheel
 * reads all three values again and reports them together. Setters and getters go straight to the
 * matching wheel.
 */
package com.galverix.keepscreenon.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a duration as hours, minutes and seconds, one wheel each, and reports every change to its
 * OnTimeChangedListener. Hours run 0 to 23, or 0 to 11 outside the 24-hour view.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    /**
     * Changes only the hour range; nothing here converts or labels AM and PM.
     */
    private boolean is24HourView = true;
    private OnTimeChangedListener listener;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Ranges of 23, 59 and 59 make 23:59:59 the longest duration that can be picked.
        hourPicker = addPicker(context, 23);
        minutePicker = addPicker(context, 59);
        secondPicker = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int maxValue) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        // The same listener is set on every wheel, and onValueChange ignores which wheel moved.
        picker.setOnValueChangedListener(this);
        addView(picker);
        return picker;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (listener != null) {
            // Reports the whole time, not just the changed field: moving minutes to 2 while hours
            // are 0 and seconds are 30 reports (0, 2, 30).
            listener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
        }
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
        // NumberPicker lowers a current value that is above the new maximum, so an hour of 15
        // becomes 11 when the 24-hour view is turned off.
        hourPicker.setMaxValue(is24HourView ? 23 : 11);
    }

    public boolean is24Hour() {
        return is24HourView;
    }

    public void setCurrentHour(int hour) {
        hourPicker.setValue(hour);
    }

    public void setCurrentMinute(int minute) {
        minutePicker.setValue(minute);
    }

    public void setCurrentSecond(int second) {
        secondPicker.setValue(second);
    }

    public int getCurrentHour() {
        return hourPicker.getValue();
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public int getCurrentSeconds() {
        return secondPicker.getValue();
    }
}
