/*
 * Reports the picked date from its own dismiss listener instead of the platform listener, which
 * receives null. A cancel sets `isCancelled`, and a dismiss without a prior cancel passes the
 * picker's current year, month and day to `realDateListener`. Outside cancel and dismiss listeners
 * are stored by the overridden setters and called from the internal ones. The private
 * `mDatePicker` field is read by reflection, and a failure is logged to Crashlytics while
 * `datePicker` stays null.
 */
package com.zalrivia.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DatePickerDialogFix extends DatePickerDialog {

    public static final long MILLIS_PER_MINUTE = 1000 * 60;

    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnDismissListener dismissListener;
    OnDateSetListener realDateListener;
    DatePicker datePicker = null;
    /**
     * Set by the cancel listener and read, then reset, by the dismiss listener. This relies on a
     * cancel firing before its dismiss.
     */
    boolean isCancelled = false;

    public DatePickerDialogFix(Context context, OnDateSetListener listener) {
        this(context, listener, Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    public DatePickerDialogFix(Context context, OnDateSetListener listener, int yearInitial,
                               int monthInitial, int dayInitial) {
        // The null listener leaves the dismiss path as the only place a date is reported.
        super(context, null, yearInitial, monthInitial, dayInitial);
        realDateListener = listener;

        // Calls the super setter directly, because this class's override only stores the listener.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelled = true;
                if (cancelListener != null)
                    cancelListener.onCancel(dialog);
            }
        });

        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Values are read from the picker at dismiss time, so the date is whatever is
                // showing when the dialog closes.
                if (!isCancelled && realDateListener != null)
                    realDateListener.onDateSet(getDatePicker(), getDatePicker().getYear(), getDatePicker().getMonth(), getDatePicker().getDayOfMonth());
                // Cleared so a dialog shown again after a cancel reports its next confirmed date.
                isCancelled = false;
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        // find the DatePicker
        try {
            // Reads a platform-internal field name. If it is absent or null, the exception is
            // logged and `datePicker` keeps null.
            Field field = DatePickerDialog.class.getDeclaredField("mDatePicker");
            field.setAccessible(true);
            this.datePicker = (DatePicker) field.get(this);
            if (this.datePicker == null)
                throw new Exception("DatePicker null");
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Stored only; the internal dismiss listener forwards to it after reporting the date.
        dismissListener = listener;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public DatePickerDialogFix setPositiveText(String text) {
        // A button click closes the dialog, and that dismiss triggers the date report, because the
        // platform's own date listener is null.
        this.setButton(DatePickerDialog.BUTTON_POSITIVE, text, this);
        return this;
    }

    public DatePickerDialogFix setNegativeText(String text) {
        this.setButton(DatePickerDialog.BUTTON_NEGATIVE, text, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Calls `cancel()` so `isCancelled` is set before the following dismiss, which
                // suppresses the date report.
                DatePickerDialogFix.this.cancel();
            }
        });
        return this;
    }

}
