/*
 * Sets up process-wide state when the app starts. It stores itself as a static context,
 * initializes the date-time backport and several helpers, and subscribes to the bus. It then posts
 * an autoconnect event that its own handler answers, starting the autoconnect service when the
 * saved preference allows.
 */
package com.zalrivia;

import android.content.Context;
import android.content.Intent;

import com.zalrivia.common.ble.BleManager;
import com.zalrivia.common.ble.events.AutoconnectStartOrStopEvent;
import com.zalrivia.common.ble.service.AutoconnectService;
import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.preferences.Prefs;
import com.zalrivia.common.util.NumberStuff;
import com.zalrivia.common.util.Px;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.orm.SugarApp;

public class BrowerApp extends SugarApp {

    private static final String TAG = "BrowerApp";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        BrowerApp.context = this;

        AndroidThreeTen.init(this);
        Px.init(this);
        NumberStuff.init(this);
        // Registration comes before the post below so that this object is already subscribed when
        // its own start-or-stop event goes out.
        Bus.register(this);
        BleManager.init(this);

        Bus.post(new AutoconnectStartOrStopEvent());
    }

    /**
     * The event carries no data and only the autoconnect preference decides; when it is false this
     * handler starts nothing and stops nothing.
     */
    public void onEventMainThread(AutoconnectStartOrStopEvent event) {
        if (Prefs.getAutoConnect()) {
            startService(new Intent(this, AutoconnectService.class));
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

}
