/*
 * Holds two shared formatters for times in seconds; init must run before either is used, since
 * both stay null until then.
 */
package com.zalrivia.common.util;

import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberStuff {

    public static DecimalFormat raceTimeFormat;
    public static DecimalFormat raceTimeExtendedFormat;

    public static void init(Context context) {
        // Two decimals cut down, not rounded: 12.349 prints as "12.34", and 0.5 prints as "0.50".
        raceTimeFormat = new DecimalFormat(".00");
        raceTimeFormat.setMinimumIntegerDigits(1);
        raceTimeFormat.setRoundingMode(RoundingMode.DOWN);

        raceTimeExtendedFormat = new DecimalFormat(".000");
        raceTimeExtendedFormat.setMinimumIntegerDigits(1);
    }
}
