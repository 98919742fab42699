/*
 * Turns the alarm broadcast into an AutoConnectAlarmEvent on the app's event bus, so subscribers
 * can react to the alarm without registering their own receiver.
 */
package com.zalrivia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrivia.bus.Bus;
import com.zalrivia.bus.events.AutoConnectAlarmEvent;

public class BLEAlarmReceiver extends BroadcastReceiver {
    private final static String TAG = "BLEAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        /* Alarm was triggered . */
        Log.d(TAG,"Alarm triggered");


        Bus.post(new AutoConnectAlarmEvent());
    }
}
