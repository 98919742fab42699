/*
 * Holds shared race-time formats and a color, all unset until init runs with a Context.
 * raceTimeFormat truncates to two decimals (12.349 gives "12.34"), and raceTimeExtendedFormat
 * rounds to three. Both show at least one integer digit, so 0.5 gives "0.50".
 */
package com.zalrivia.util;

import android.content.Context;

import com.zalrivia.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberStuff {

    public static DecimalFormat raceTimeFormat;
    public static DecimalFormat raceTimeExtendedFormat;

    public static int MAIN_BLUE_COLOR;

    public static void init(Context context) {
        raceTimeFormat = new DecimalFormat(".00");
        raceTimeFormat.setMinimumIntegerDigits(1);
        raceTimeFormat.setRoundingMode(RoundingMode.DOWN);

        raceTimeExtendedFormat = new DecimalFormat(".000");
        raceTimeExtendedFormat.setMinimumIntegerDigits(1);

        MAIN_BLUE_COLOR = context.getResources().getColor(R.color.MainBlue);
    }
}
