/*
 * Exercises the auto-connect service the way AppRun's host does, but by hand: it starts the
 * service the app asked for and feeds advertisements in 100 ms steps. It checks that each
 * advertisement change brings one new record, and that leaving the app arms a two-hour alarm that
 * ends the scan. Returning to the screen resumes scanning, and the disable menu item makes the
 * service stop itself and its scan.
 */
package com.zalrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.ble.BleManager;
import com.zalrivia.common.ble.service.AutoconnectService;
import com.zalrivia.common.database.RacerData;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.TimerStandIn;

/** The auto-connect service syncs new data by itself, stops scanning when idle, stops when disabled. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    @Before
    public void uploadsGoToTheRaceServerStandIn() throws Exception {
        Screens.raceServer();
    }

    @Test
    public void serviceSyncsNewDataByItselfStopsScanningAfterTwoIdleHoursAndStopsWhenDisabled() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The arguments configure the timer's identity and memory, and run adds a new run to it.
        TimerStandIn timer = new TimerStandIn("Brower 1", "C0:FF:EE:00:00:01", "00a1b2c3d4e5", 3600_000L)
                .session(3, 600_000).run(5, 660_000, 40_000, 0);
        // The launcher screen forwards to the main screen, and the test builds that screen from
        // the forwarded intent as a host would.
        Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<BrowerActivity> screen = Robolectric.buildActivity(BrowerActivity.class, main).setup();

        // BrowerApp asked for the service at start; the host starts it
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(AutoconnectService.class.getName(), asked.getComponent().getClassName());
        // The test builds the service with the intent the app passed, then delivers one start
        // command.
        ServiceController<AutoconnectService> service = Robolectric.buildService(AutoconnectService.class, asked).create().startCommand(0, 1);
        assertTrue(BleManager.isScanning());

        run(timer, 5);
        // Exactly one record after the first five seconds, so repeated identical advertisements
        // are not stored again.
        assertEquals(1, RacerData.count(RacerData.class));
        timer.run(9, 720_000, 41_000, 0);   // new data: its advertisement changes
        run(timer, 5);
        assertEquals(2, RacerData.count(RacerData.class));
        assertTrue(BleManager.isScanning());

        // the user leaves the app: two hours later the alarm ends the scan
        screen.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Robolectric's clock does not move between the stop and this check, so the alarm is due
        // exactly two hours of elapsed time after the screen stopped.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 3600_000L, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        // Runs the work the alarm posted on the main thread before the scan state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BleManager.isScanning());

        // back in the app the scan resumes; Disable auto-connect stops the service and its scan
        screen.restart().resume();
        assertTrue(BleManager.isScanning());
        shadowOf(screen.get()).clickMenuItem(R.id.action_disable_auto_connect);
        // The service stops itself rather than being stopped from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(BleManager.isScanning());
    }

    /**
     * Worked: 5 seconds gives 50 iterations, each advertising once and then running 100 ms of
     * main-looper time.
     */
    private static void run(TimerStandIn timer, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            timer.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
