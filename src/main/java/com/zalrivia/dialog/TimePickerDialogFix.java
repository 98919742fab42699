/*
 * Wraps the platform time dialog so that the caller's listener gets the chosen time when the
 * dialog is dismissed without being cancelled, not from the dialog's own callback. The constructor
 * passes a no-op callback to the base class. It installs its own cancel and dismiss handlers,
 * which share the isCancelled flag and then forward to whatever listeners the caller set later. It
 * also uses reflection to reach the inner TimePicker and, below API 21, its minute NumberPicker,
 * which it relabels in steps of increment. The minute setter and getter convert between minutes
 * and picker positions with that same increment.
 */
package com.zalrivia.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.util.Calendar;

public class TimePickerDialogFix extends TimePickerDialog implements TimePicker.OnTimeChangedListener {

    /**
     * Receives the time with a null view, so its code must not use the TimePicker argument.
     */
    OnTimeSetListener realTimeListener;
    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnDismissListener dismissListener;
    /**
     * Stays null if the reflective lookup fails; the setters then do nothing and no time is
     * reported.
     */
    TimePicker timePicker = null;

    /**
     * Minute step that the picker labels and the minute conversions share; at 1, every minute is
     * selectable and no conversion changes a value.
     */
    private int increment = 1;
    /**
     * Set by the cancel handler, then read and cleared by the dismiss handler that runs after it.
     */
    boolean isCancelled = false;
    /**
     * Only assigned below API 21; when it is null, getCurrentMinute treats the picker value as a
     * plain minute instead of an index.
     */
    private NumberPicker minutePicker;

    public TimePickerDialogFix(Context context, OnTimeSetListener realListener, int hour, int minute, boolean is24HourView) {
        super(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                //do nothing
            }
        }, hour, minute, is24HourView);

        realTimeListener = realListener;
        // The base-class setter is called here because this class overrides it to only store the
        // caller's listener.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelled = true;
                if(cancelListener != null)
                    cancelListener.onCancel(dialog);
            }
        });

        // the real time listener is only notified when the dialog is dismissed without being cancelled
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Without the picker (failed lookup below) there is no time to report.
                if (!isCancelled) {
                    if (realTimeListener != null && timePicker != null)
                        realTimeListener.onTimeSet(null, timePicker.getCurrentHour(), getCurrentMinute());
                }
                // Cleared so a dialog shown again after a cancel reports its next confirmed time.
                isCancelled = false;
                if(dismissListener != null)
                    dismissListener.onDismiss(dialog);
            }
        });

        try {
            // Reads the base dialog's private TimePicker field; if the field is absent, the
            // exception is caught below and the dialog works as a plain picker.
            Field field = TimePickerDialog.class.getDeclaredField("mTimePicker");
            field.setAccessible(true);
            timePicker = (TimePicker) field.get(this);
            if (timePicker == null)
                throw new RuntimeException("TimePicker null");

            // The minute spinner's view id is read from the platform's internal id class by
            // reflection.
            field = Class.forName("com.android.internal.R$id").getField("minute");
            View minuteView = timePicker.findViewById(field.getInt(null));
            if(android.os.Build.VERSION.SDK_INT < 21)
                minutePicker = (NumberPicker) minuteView;

            if (minutePicker != null) {
                // With increment 1 this gives 59/1+1 = 60 positions (0..59); with 5 it would give
                // 59/5+1 = 12 positions, labelled 0, 5, ..., 55.
                int incrementCount = 59 / increment + 1;

                minutePicker.setMinValue(0);
                // The picker value becomes an index whose label is index*increment.
                minutePicker.setMaxValue(incrementCount - 1);

                String[] displayedValues = new String[incrementCount];
                displayedValues[0] = Integer.toString(0);
                int minuteValue = 0;
                for (int i = 1; i < incrementCount; i++) {
                    minuteValue += increment;
                    displayedValues[i] = Integer.toString(minuteValue);
                }

                minutePicker.setDisplayedValues(displayedValues);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    public TimePickerDialogFix(Context context, OnTimeSetListener realListener) {
        // Opens at the current hour and minute in 12-hour mode.
        this(context, realListener, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), false);
    }

    /**
     * Only stores the listener, so the dismiss handler installed in the constructor stays in place
     * and forwards to it.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Stored like the dismiss listener, so the internal cancel handler keeps setting isCancelled
     * before it forwards.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public TimePickerDialogFix setPositiveText(String text) {
        // Clicking an alert button dismisses the dialog, and the dismiss handler then reports the
        // time.
        setButton(BUTTON_POSITIVE, text, this);
        return this;
    }

    public TimePickerDialogFix setNegativeText(String text) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() runs the cancel handler before the dismissal, so isCancelled is already
                // true and no time is reported.
                TimePickerDialogFix.this.cancel();
            }
        };
        setButton(BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public TimePickerDialogFix setPositiveButton(String text, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
        return this;
    }

    public TimePickerDialogFix setNegativeButton(String text, OnClickListener listener) {
        // Unless this listener cancels the dialog, the click only dismisses it, so the time is
        // still reported.
        setButton(BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public TimePickerDialogFix setNeutralButton(String text, OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, text, listener);
        return this;
    }

    public TimePickerDialogFix setCurrentHour(int currentHour) {
        if (timePicker != null)
            timePicker.setCurrentHour(currentHour);
        return this;
    }

    public TimePickerDialogFix setCurrentMinute(Integer currentMinute) {
        if (timePicker == null)
            return this;
        if (increment == 0)
            timePicker.setCurrentMinute(0);
        else if (minutePicker == null)
            timePicker.setCurrentMinute(currentMinute);
        else {
            // Integer division rounds down to a position: with an increment of 5, minute 37 gives
            // 37/5 = 7, which shows "35".
            int index = currentMinute / increment;
            timePicker.setCurrentMinute(index);
        }
        return this;
    }

    public Integer getCurrentMinute() {
        int pickerValue = timePicker.getCurrentMinute();
        Integer min;
        // Without a relabelled spinner, the value is rounded to the nearest multiple of increment.
        // With an increment of 15, a value of 53 gives 3.53, which rounds to 4 and 60, then wraps
        // to 0.
        if (minutePicker == null) {
            min = pickerValue;
            if (pickerValue > 0) {
                if (pickerValue < increment || pickerValue % increment != 0) {
                    min = Math.round((float) pickerValue / increment) * increment;
                    if (min == 60)
                        min = 0;
                }
            }
        } else {
            // Turns the spinner index back into minutes: index 7 with an increment of 5 gives 35.
            min = increment * pickerValue;
        }

        return min;
    }
}
