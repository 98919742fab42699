/*
 * Checks that BleManager connects to one timer at a time and that a timer with an empty serial can
 * still connect. A pull with auto-connect off scans, selects the advertising timer and connects to
 * it. A second BrowerDevice is then handed to connectDevice and is expected to wait as
 * DISCONNECTED until the first timer has dropped. Once connected, it leaves the stored timer's
 * serial number null.
 */
package com.zalrivia.common.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrivia.Screens;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.preferences.Prefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TimerStandIn;

/** One timer is connected at a time; a timer without the serial-number service still connects. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionQueueTest {

    @Test
    public void aConnectWaitsUntilTheConnectedTimerHasDisconnected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Points uploads at the RaceServer, since this class has no @Before doing so.
        Screens.raceServer();
        // The first timer has a serial number, one session and one run, and it is the only one
        // that advertises.
        TimerStandIn first = new TimerStandIn("Brower 1", "C0:FF:EE:00:00:01", "00a1b2c3d4e5", 3 * 3600_000L)
                .session(7, 1_200_000).run(12, 1_265_250, 41_337, 0);
        new TimerStandIn("Brower 3", "C0:FF:EE:00:00:03", "", 3600_000L);   // offers no serial-number service
        Prefs.setAutoConnect(false);
        // The pull starts the scan while auto-connect is off.
        Screens.launch().get().onPullToRefresh$brower();   // it scans, and the first timer seen is selected
        // Up to 100 steps of 20 ms, which is 2 seconds, ending early once BleManager reports a
        // connection.
        for (int i = 0; i < 100 && !BleManager.isConnected(); i++) {
            first.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals("C0:FF:EE:00:00:01", Prefs.getSelectedTimerAddress());

        // The second timer's device is wrapped for BleManager from the adapter's remote device for
        // its address, with null as the second argument.
        BrowerDevice other = new BrowerDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03"), null);
        // Right after connectDevice the new device is still DISCONNECTED, because it waits for the
        // connected timer.
        BleManager.connectDevice(other);
        assertEquals(BrowerDevice.ConnectionState.DISCONNECTED, other.getConnectionState());
        for (int i = 0; i < 100 && other.getConnectionState() != BrowerDevice.ConnectionState.CONNECTED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // By the time the second timer is connected, the first has been disconnected.
        assertFalse(first.isConnected());
        assertEquals(BrowerDevice.ConnectionState.CONNECTED, other.getConnectionState());
        // Its stored serial number stays null because the timer offers no serial-number service.
        assertNull(BrowerTimer.getTimerForAddress("C0:FF:EE:00:00:03").serialNumber);
    }
}
