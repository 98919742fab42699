/*
 * Time picker dialog that reports the chosen hour and minute from its dismiss callback, while the
 * base class gets a listener that does nothing. As in DatePickerDialogFix, internal cancel and
 * dismiss handlers forward to caller listeners that the overridden setters only store, and a
 * cancel suppresses the report. The constructor reads the private picker by reflection; below
 * Lollipop it also finds the internal minute spinner and relabels it in steps of increment.
 * setCurrentMinute and getCurrentMinute convert between real minutes and spinner positions when
 * that spinner is present, and round to the step when it is not.
 */
package com.zalrivia.athlete_list;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

public class TimePickerDialogFix extends TimePickerDialog implements TimePicker.OnTimeChangedListener {

    // mTimePicker is the deeply nested element we really wish was public
    TimePicker timePicker = null;
    OnTimeSetListener realTimeListener;
    OnDismissListener dismissListener;
    OnCancelListener cancelListener;
    /**
     * Set only below Lollipop; when non-null, its positions are step indexes rather than minutes.
     */
    private NumberPicker numberPicker;
    /**
     * Minute step; it starts at 1 and no member here changes it, so labels run 0 to 59 and the
     * conversions leave minutes unchanged.
     */
    private int increment = 1;

    public TimePickerDialogFix(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        // No-op listener for the base class; the caller's listener is called from the dismiss
        // handler instead.
        super(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            }
        }, hour, minute, is24HourView);

        this.realTimeListener = listener;
        // Through super, because the overridden setter below only stores the listener.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelled = true;
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isCancelled) {
                    if (realTimeListener != null && timePicker != null) {
                        // Uses the rounded or scaled minute from getCurrentMinute() rather than
                        // the raw picker value. Nothing is reported if timePicker could not be
                        // read by reflection.
                        realTimeListener.onTimeSet(null, timePicker.getCurrentHour(), getCurrentMinute());
                    }
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        // Set private mTimePicker member
        try {
            Field fTimePicker = TimePickerDialog.class.getDeclaredField("mTimePicker");
            fTimePicker.setAccessible(true);

            timePicker = (TimePicker) fTimePicker.get(this);

            if (timePicker == null) {
                throw new RuntimeException("TimePicker null");
            }

            // Looks up the platform's internal minute id by name; if the class or field is
            // missing, the catch below leaves numberPicker null.
            Class<?> rClass = Class.forName("com.android.internal.R$id");
            Field fMinute = rClass.getField("minute");

            View view = timePicker.findViewById(fMinute.getInt(null));
            // From Lollipop on the view is never assigned, so minutes pass through unscaled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                numberPicker = (NumberPicker) view;
            }

            if (numberPicker != null) {
                // With increment 5 this is 59 / 5 + 1 = 12 positions labelled 0, 5 … 55; with
                // increment 1 it is 60 positions labelled 0 to 59.
                int count = (59 / increment) + 1;

                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(count - 1);

                String[] displayedValues = new String[count];

                int value = 0;
                displayedValues[0] = Integer.toString(value);

                for (int i = 1; i < count; i++) {
                    value += increment;
                    displayedValues[i] = Integer.toString(value);
                }

                // The label array has exactly count entries, matching the range 0 to count − 1 set
                // above.
                numberPicker.setDisplayedValues(displayedValues);
            }

        } catch (Exception e) {
            // Failures are only printed; a null timePicker means setters do nothing and no time is
            // reported.
            e.printStackTrace();
        }
    }

    /**
     * Defaults to the current hour and minute in 12-hour view.
     */
    public TimePickerDialogFix(Context context, OnTimeSetListener listener) {
        // default time is now.
        this(context, listener,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), false);
    }

    boolean isCancelled = false;

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }


    public TimePickerDialogFix setPositiveText(String label) {
        setButton(DialogInterface.BUTTON_POSITIVE, label, this);
        return this;
    }

    /**
     * cancel() sets isCancelled first, so pressing this reports no time.
     */
    public TimePickerDialogFix setNegativeText(String label) {
        setButton(DialogInterface.BUTTON_NEGATIVE, label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        return this;
    }

    /**
     * These replace a button's listener without calling cancel, so a press that dismisses the
     * dialog still reports the time.
     */
    public TimePickerDialogFix setPositiveButton(String label, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, label, listener);

        return this;
    }

    public TimePickerDialogFix setNegativeButton(String label, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, label, listener);

        return this;
    }

    public TimePickerDialogFix setNeutralButton(String label, OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, label, listener);
        return this;
    }

    public TimePickerDialogFix setCurrentHour(int hour) {

        if (timePicker != null) {
            timePicker.setCurrentHour(hour);
        }

        return this;
    }

    /**
     * Takes real minutes; with the spinner present, 37 at increment 5 becomes position 37 / 5 = 7,
     * shown as 35, because integer division truncates.
     */
    public TimePickerDialogFix setCurrentMinute(Integer minute) {
        if (timePicker == null) {
            return this;
        }
        if (increment == 0) {
            timePicker.setCurrentMinute(0);

        } else if (numberPicker == null) {
            timePicker.setCurrentMinute(minute);

        } else {
            timePicker.setCurrentMinute(minute / increment);
        }

        return this;
    }

    /**
     * Reads timePicker without a null check, so it needs the reflection read to have succeeded;
     * the dismiss handler checks this before calling.
     */
    public Integer getCurrentMinute() {
        int minute = timePicker.getCurrentMinute();

        if (numberPicker == null) {
            if (minute <= 0 || (minute >= increment && minute % increment == 0)) {
                return minute;
            }

            // round to the nearest increment, wrapping 60 to 0
            int rounded = Math.round((float) minute / increment);
            rounded *= increment;

            // The hour is not advanced, so 10:58 at step 5 reports 10:00.
            return rounded == 60 ? 0 : rounded;

        } else {
            // A spinner position of 7 at increment 5 gives minute 35.
            return minute * increment;
        }
    }
}
