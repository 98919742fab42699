/*
 * Checks that the main screen reports Bluetooth as off, that a pull-to-refresh then asks Android
 * to enable Bluetooth instead of scanning, and that adapter state changes start and stop a scan.
 * The app is driven the way Android launches it: StartActivity is set up first, and the intent it
 * starts is used to build BrowerActivity. switchBluetooth changes the adapter and announces the
 * change with a broadcast. The main looper is run after each step so that posted UI work has
 * happened before the status text is read.
 */
package com.zalrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.ble.BleManager;
import com.zalrivia.common.preferences.Prefs;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With Bluetooth off a pull asks to enable it; the adapter's state changes reach the app. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {
    /**
     * The Robolectric application, used both to grant permissions and to read which activity the
     * app started last.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before the test and writes the RaceServer URL into the "prefs" shared preferences, so
     * any upload the screens make goes to that local server.
     */
    @Before
    public void uploadsGoToTheRaceServerStandIn() throws Exception {
        Screens.raceServer();
    }

    @Test
    public void pullAsksToEnableBluetoothAndTheAdapterStateIsPassedOn() throws Exception {
        // Grants the location and Bluetooth permissions up front so the app's permission checks
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Prefs.setAutoConnect(false);
        // Takes the intent StartActivity started, so BrowerActivity is built with whatever that
        // intent carries.
        Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        BrowerActivity screen = Robolectric.buildActivity(BrowerActivity.class, main).setup().get();
        TextView status = screen.findViewById(R.id.tvConnectionStatus);
        // Runs the posted work so the status text reflects the disabled adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth is off", status.getText().toString());

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener and has no
        // getter for it, so reflection fetches it and calls onRefresh as a finished pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The pull starts the system's enable-Bluetooth request, and the status stays unchanged
        // because the adapter is still off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Bluetooth is off", status.getText().toString());

        switchBluetooth(BluetoothAdapter.STATE_ON);   // the main screen refreshes: a scan starts
        assertTrue(BleManager.isScanning());
        assertEquals("Scanning for timers…", status.getText().toString());

        switchBluetooth(BluetoothAdapter.STATE_OFF);   // the scan ends with it
        assertFalse(BleManager.isScanning());
        assertEquals("Bluetooth is off", status.getText().toString());
    }

    /**
     * Sets the shadow adapter's state before broadcasting, so any code that queries the adapter on
     * receiving the broadcast sees the new state. It then gives the main looper 500 ms so that
     * receivers and delayed posts run.
     */
    private void switchBluetooth(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
