/*
 * Turns the alarm that AutoconnectService schedules into an AutoConnectAlarmEvent on the bus. The
 * service marks autoconnect expired when this event arrives while the user is inactive. The
 * receiver holds no state.
 */
package com.zalrivia.common.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.bus.events.AutoConnectAlarmEvent;

public class BLEAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "BLEAlarmReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm triggered");
        Bus.post(new AutoConnectAlarmEvent());
    }
}
