/*
 * Date picker dialog that reports the chosen date from its dismiss callback, while the base class
 * gets a null date listener. The constructor installs cancel and dismiss handlers on the base
 * dialog, and the overridden setters only store the caller's listeners, which those handlers call
 * in turn. A cancel sets a flag so that the following dismiss skips the date callback. The picker
 * itself is read from the base class's private field by reflection.
 */
package com.zalrivia.athlete_list;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DatePickerDialogFix extends DatePickerDialog {

    // mDatePicker is the deeply nested element we really wish was public
    DatePicker datePicker = null;
    /**
     * The caller's date listener, called from the dismiss handler rather than by the base class.
     */
    OnDateSetListener realDateListener;
    OnDismissListener dismissListener;
    OnCancelListener cancelListener;

    public DatePickerDialogFix(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, null, year, month, day);

        this.realDateListener = listener;
        // Goes through super because this class's own setOnCancelListener only stores the listener
        // and would not install this handler.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelled = true;
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // isCancelled is set only on cancel and never cleared, so once this instance is
                // cancelled it reports no further dates.
                if (!isCancelled) {
                    if (realDateListener != null) {
                        // Month is zero-based as in DatePicker, so March arrives as 2.
                        realDateListener.onDateSet(getDatePicker(), getDatePicker().getYear(), getDatePicker().getMonth(), getDatePicker().getDayOfMonth());
                    }
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });

        // Set private mDatePicker member
        try {
            // If the lookup or the read fails, the exception is only printed, datePicker stays
            // null and construction carries on.
            Field fDatePicker = DatePickerDialog.class.getDeclaredField("mDatePicker");
            fDatePicker.setAccessible(true);
            datePicker = (DatePicker) fDatePicker.get(this);

            if (datePicker == null) {
                throw new Exception("DatePicker null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the default-zone calendar's current date; the zero-based month matches what the picker
     * expects.
     */
    public DatePickerDialogFix(Context context, OnDateSetListener listener) {
        // default date is today.
        this(context, listener, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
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


    /**
     * 60 × 1000 gives 60000 milliseconds in a minute.
     */
    public static final long MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * The dialog itself is the click listener; a press that dismisses without cancelling delivers
     * the date through the dismiss handler.
     */
    public DatePickerDialogFix setPositiveText(String label) {
        setButton(DialogInterface.BUTTON_POSITIVE, label, this);
        return this;
    }

    public DatePickerDialogFix setNegativeText(String label) {
        // cancel() sets isCancelled through the cancel handler before the dismiss runs, so this
        // button reports no date.
        setButton(DialogInterface.BUTTON_NEGATIVE, label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        return this;
    }
}
