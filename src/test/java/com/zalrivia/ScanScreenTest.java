/*
 * Opens ScanActivity from the main screen's scan menu item and follows it through a whole scan. A
 * scan with nothing in range switches from the scanning panel to the no-timers panel, and "scan
 * again" brings the scanning panel back. A TimerStandIn that advertises is listed once, marked as
 * selected, and synced. Tapping its row closes the screen and starts a connection, whose full sync
 * restores a soft-deleted session without duplicating its run.
 */
package com.zalrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.ble.BleManager;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;
import com.zalrivia.scan_list.ScanActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TimerStandIn;

/** The scan screen scans, says when no timer is found, lists the timer and connects to it. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    /**
     * Writes the RaceServer URL into the app's server setting before the test.
     */
    @Before
    public void uploadsGoToTheRaceServerStandIn() throws Exception {
        Screens.raceServer();
    }

    @Test
    public void scanAgainFindsTheTimerByNameAndTappingItConnectsForAFullSync() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // With the adapter enabled, opening the scan screen starts a scan straight away.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        BrowerActivity history = Robolectric.buildActivity(BrowerActivity.class, main).setup().get();

        // The scan menu item must start an intent whose component is ScanActivity, which is then
        // built from that intent.
        shadowOf(history).clickMenuItem(R.id.action_scan);
        Intent scan = shadowOf(history).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llScanning).getVisibility());

        // 12 seconds of main-looper time pass with no advertisements, and the no-timers panel is
        // expected afterwards, so the scan has to give up within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));   // no timer in range
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llNoTimersFound).getVisibility());
        screen.findViewById(R.id.tvScanAgain).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llScanning).getVisibility());

        // A timer with one session holding one run, so a sync should yield exactly one RacerData.
        TimerStandIn timer = new TimerStandIn("Brower 1", "C0:FF:EE:00:00:01", "00a1b2c3d4e5", 3600_000L)
                .session(3, 600_000).run(5, 660_000, 40_000, 0);
        // 50 advertisements, each followed by 100 ms of looper time, give 5 seconds of simulated
        // scanning.
        for (int i = 0; i < 50; i++) {   // the first timer seen is selected and synced
            timer.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ListView list = screen.findViewById(R.id.scanList);
        View row = list.getAdapter().getView(0, null, list);
        // The 50 advertisements come from one address, so the list is expected to hold a single
        // row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Brower 1", ((TextView) row.findViewById(R.id.tvScanName)).getText().toString());
        assertEquals("Selected - In Range", ((TextView) row.findViewById(R.id.tvSelectedTimerField)).getText().toString());
        // The run is already stored before any row is tapped, so the sync happened in the
        // background after selection.
        assertEquals(1, RacerData.count(RacerData.class));

        Session.getSessionForNumber("C0:FF:EE:00:00:01", 3).softDelete();   // the full sync brings it back
        list.performItemClick(row, 0, 0);
        // The tap finishes the scan screen, and BleManager is already connecting when
        // performItemClick returns.
        assertTrue(screen.isFinishing());
        assertTrue(BleManager.isConnecting());
        // lastMemLoc is 1 after the background sync and is expected to reach 2 after 5 more
        // seconds of the connection.
        assertEquals(1, BrowerTimer.getTimerForAddress("C0:FF:EE:00:00:01").lastMemLoc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, BrowerTimer.getTimerForAddress("C0:FF:EE:00:00:01").lastMemLoc);
        // The count is still one, so the full sync reattached the existing run instead of storing
        // a second copy.
        assertEquals(1, RacerData.count(RacerData.class));
        // That one run belongs to the restored session 3.
        assertEquals(1, RacerData.getRacersForSession(Session.getSessionForNumber("C0:FF:EE:00:00:01", 3)).size());
    }
}
