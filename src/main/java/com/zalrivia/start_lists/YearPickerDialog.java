/*
 * Shows an untitled dialog with a non-wrapping year spinner that runs from 1900 to the current
 * year and starts at 2000. Save sets save to true and dismisses. Cancel sets it to false and
 * cancels. The caller reads save and getYear() after the dialog closes.
 */
package com.zalrivia.start_lists;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.zalrivia.R;

import java.util.Calendar;

public class YearPickerDialog extends Dialog {
    public static final String TAG = "YearPickerDialog";
    NumberPicker np;
    /**
     * Stays false when the dialog is closed by cancelling, such as with the back key.
     */
    public boolean save = false;

    public YearPickerDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_year_picker);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int min = 1900;
        int max = year;
        int value = 2000;

        np = findViewById(R.id.numberPicker);
        String[] nums = new String[max + 1];

        // The label at index i reads min+i, matching picker value min+i: index 100 shows "2000".
        for (int i = 0; i < nums.length; i++)
            nums[i] = Integer.toString(min + i);

        np.setMinValue(min);
        np.setMaxValue(max);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(nums);
        np.setValue(value);

        (findViewById(R.id.tvSave)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss(), so a dismiss listener already sees true.
                save = true;
                dismiss();
            }
        });

        (findViewById(R.id.tvCancel)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save = false;
                cancel();
            }
        });
    }

    public int getYear() {
        // The picker's values are the years themselves, so no conversion is needed.
        return np.getValue();
    }
}
