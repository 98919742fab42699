/*
 * Scans for Bluetooth LE advertisements and keeps only those that carry the Brower service UUID.
 * It connects to the selected timer when that timer's advertisement changes, and runs all connects
 * and disconnects through a FIFO queue one at a time. All state is static and shared. The scan
 * callback posts ConnectRunnable to the main looper, which calls connectDevice, which enqueues
 * requests. The bus listener watches each device's connection state, updates isConnecting and
 * calls next() on CONNECTED or DISCONNECTED to start the next queued request. init must succeed
 * before any scan or stop, because those dereference mManager and stopHandler.
 */
package com.zalrivia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zalrivia.BrowerApp;
import com.zalrivia.ble.events.ConnectionEvent;
import com.zalrivia.ble.events.DeviceDiscoveredEvent;
import com.zalrivia.ble.events.ScanStatusEvent;
import com.zalrivia.bus.Bus;
import com.zalrivia.database.BrowerTimer;
import com.zalrivia.preferences.Prefs;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class BleManager {

    private static final String TAG = "BleManager";
    private static BluetoothManager mManager;
    private static boolean hasInitialized = false;
    /**
     * Length in milliseconds of a default scan (11 s), after which the delayed runnable in
     * scanAndConnect calls stopScanning.
     */
    private final static Long SCAN_DURATION = 11000L;
    private static Handler stopHandler;

    // Brower service constants
    private static final int SERVICE_RECORD_OFFSET = 5;
    /**
     * Hyphens are removed and the text is upper-cased so it can be compared directly with the hex
     * string that isBrowerDevice builds from the advertisement bytes.
     */
    private final static String SERVICE_MATCH_UUID = BrowerDevice.SERVICE_UUID.replaceAll("-", "").toUpperCase();

    private static boolean isScanning = false;
    private static boolean isConnecting = false;
    private static BrowerDevice mCurrentDevice;

    // Scan callback, filters brower devices and sends out connect queue events
    // as needed
    private static BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice rawDevice, int rssi,
                byte[] scanRecord) {
            if (!isBrowerDevice(scanRecord)) {
                return;
            }
            // Each matching advertisement creates a new BrowerDevice, so equality against
            // mCurrentDevice depends on BrowerDevice's own equals.
            BrowerDevice device = new BrowerDevice(rawDevice, scanRecord);
            BrowerTimer timer = device.getBrowerTimer();
            // When no device is stored yet, the first matching timer seen becomes the selected one
            // and is flagged for a full sync.
            if (!Prefs.hasDevice()) {
                Prefs.setSelectedTimerAddress(timer.address);
                timer.setNeedsFullSync();
            }
            String tag = "ADV_DATA";
            String scanString = Arrays.toString(scanRecord);
            // The stored record is compared as Arrays.toString text, such as "[2, 1, 6, ...]".
            // Only a changed advertisement from the selected address triggers a connect; an
            // unchanged one only refreshes the discovered-device event.
            if (!StringUtils.equals(timer.scanRecord, scanString)) {
                if (Prefs.getSelectedTimerAddress().equals(
                        device.getAddress())) {
                    Log.d(tag, "new data");
                    // Posting to the main-looper handler means connectDevice and its queue updates
                    // run on the main thread, whatever thread delivers the scan callback.
                    queueHandler.post(new ConnectRunnable(device));
                } else {
                    Log.d(tag, "timer not selected");
                }
            } else {
                Log.d(tag, "no diff");
            }
            // Posted for every advertisement that passes the service filter, whether or not a
            // connect was queued.
            Bus.postSticky(new DeviceDiscoveredEvent(device));
        }
    };

    public static boolean isConnecting() {
        return isConnecting;
    }

    // These are used to ensure that 1 Brower device is connecting at a time
    private static Queue<ConnectionRequest> connectionQueue = new LinkedList<ConnectionRequest>();
    // The request last taken from the queue; null once a CONNECTED or DISCONNECTED event finds
    // nothing left to run.
    private static ConnectionRequest runningRequest;
    private static Handler queueHandler;
    /**
     * Registered on the bus in init. Only CONNECTED and DISCONNECTED advance the queue; every
     * other state just sets isConnecting, which scanAndConnect checks to refuse new scans.
     */
    private static Object connectionListener = new Object() {
        public void onEvent(ConnectionEvent event) {
            BrowerDevice.ConnectionState conState = event.device.getConnectionState();
            switch (conState) {
            case DISCONNECTED:
                isConnecting = false;
                if (mCurrentDevice != null
                        && mCurrentDevice.equals(event.device)) {
                    // Gives the lost device a deadline of now plus MAX_RECONNECT_AGE, for example
                    // 1,000,000 ms becomes 1,300,000 ms.
                    mCurrentDevice.reconnectDeathTime = System.currentTimeMillis() + MAX_RECONNECT_AGE;
                    mCurrentDevice = null;
                }
                next();
                break;
            case DISCONNECT_QUEUED:
                isConnecting = false;
                break;

            case CONNECTED:
                isConnecting = false;
                mCurrentDevice = event.device;
                next();
                break;

            case CONNECTING:
                isConnecting = true;
                break;

            case CONNECT_QUEUED:
                isConnecting = false;
                break;

            case DISCONNECTING:
                isConnecting = false;
                break;

            case GETTING_SERVICES:
                isConnecting = true;
                break;

            case INITIALIZING:
                isConnecting = true;
                break;

            }
        }
    };

    // "constructor" -- puts connection listeners on bus
    public static boolean init(Context context) {
        boolean ok = false;
        // Setup runs only until it succeeds. If getSystemService throws, hasInitialized stays
        // false and the call returns false, so a later call tries again.
        if (!hasInitialized) {
            stopHandler = new Handler();
            queueHandler = new Handler(Looper.getMainLooper());
            Bus.register(connectionListener);
            try {
                mManager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
            } catch (Exception e) {
                Log.d(TAG, "Exception in BLE Code: " + e);
                return ok;
            }
            hasInitialized = true;
        }
        // On repeat calls this just reports whether the earlier setup obtained a BluetoothManager.
        ok = mManager != null;
        return ok;
    }

    public static Integer getState() {
        BluetoothAdapter adapter = BluetoothAdapter
                .getDefaultAdapter();
        // Null when the device has no Bluetooth adapter, which is why the result is a boxed
        // Integer.
        return adapter != null ? adapter.getState() : null;
    }
    
    public static boolean isBluetoothReady() {
        Integer state = BleManager.getState();
        // The null check must come first; comparing a null Integer with == against an int would
        // unbox it and throw.
        return state != null && state == BluetoothAdapter.STATE_ON;
    }

    public static void stateChanged() {
        // Only an active scan is stopped when the adapter leaves STATE_ON; connections are left to
        // their own events.
        if (!isBluetoothReady() && isScanning) {
            stopScanning();
        }
    }

    // triggers a new connection via the connect request queue
    public static void connectDevice(BrowerDevice device) {
        // The disconnect for the current device is queued first, so in FIFO order it runs before
        // the new connect.
        disconnect();
        addConnectionRequest(device, ConnectionRequest.COMMAND_CONNECT);
    }

    public static void disconnect() {
        if (mCurrentDevice != null) {
            addConnectionRequest(mCurrentDevice,
                    ConnectionRequest.COMMAND_DISCONNECT);
        }
    }

    public static boolean scanAndConnectForDefaultDuration() {
        return scanAndConnect(SCAN_DURATION);
    }

    public static boolean scanAndConnectIndefinitely() {
        return scanAndConnect(null);
    }

    private static boolean scanAndConnect(final Long duration) {
        Log.d(TAG, "scanAndConnect(" + (duration != null ? duration : "null")
                + ")");
        boolean ok = true;
        // Refuses a new scan while one is running or while a device is in a connecting state, and
        // returns false.
        if (isScanning || isConnecting) {
            Log.d(TAG, "Already scanning or connecting");
            ok = false;
        } else {

            BluetoothAdapter adapter = mManager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                Log.d(TAG, "BLE is not enabled");
                ok = false;
            } else {
                // Clears any timed stop left from an earlier scan so it cannot end this one early.
                stopHandler.removeCallbacksAndMessages(null);
                // isScanning is set and SCAN_STARTED posted before the start call. If the start
                // fails, stopScanning sees wasScanning true and posts SCAN_STOPPED to balance it.
                isScanning = true;
                Bus.postSticky(new ScanStatusEvent(
                        ScanStatusEvent.ScanStatus.SCAN_STARTED));
                long callTime = System.currentTimeMillis();
                boolean started = adapter.startLeScan(leCallback);
                if (started == false) {
                    // A start call that fails only after more than 5000 ms is treated as a stuck
                    // Bluetooth stack and reported to the user.
                    if (System.currentTimeMillis() - callTime > 5000) {
                        BleManager.bluetoothProblemDetected();
                    }

                    Log.w(TAG, "Failed to start scanning");
                    stopScanning();
                    ok = false;
                } else {
                    // A null or non-positive duration schedules no stop, so the scan runs until
                    // stopScanning is called, for example by next() when a connect begins.
                    if (duration != null && duration > 0) {
                        stopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.stopScanning();
                            }
                        }, duration);
                    }
                    Log.d(TAG, "Started scanning");
                }
            }
        }
        return ok;
    }

    public static void bluetoothProblemDetected() {
        BleManager.disconnect();
        BleManager.stopScanning();

        // The Toast is posted to the main looper so it shows correctly whichever thread reports
        // the problem.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(BrowerApp.getContext(), "Bluetooth problem detected. Please toggle Bluetooth or restart your phone.", Toast.LENGTH_LONG).show();
            }
        });

    }

    public static void stopScanning() {
        Log.d(TAG, "stopScanning");
        // SCAN_STOPPED is posted only when a scan was running, so repeated stop calls post nothing
        // more.
        boolean wasScanning = isScanning;
        isScanning = false;
        BluetoothAdapter adapter = mManager.getAdapter();
        if (leCallback != null) {
            stopHandler.removeCallbacksAndMessages(null);
            if (adapter != null) {

                try {
                    adapter.stopLeScan(leCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Problem stopping scan: " + e.getMessage());
                }

            }
        }

        // Post after stopping scan if we were previously scanning
        if (wasScanning) {
            Bus.postSticky(new ScanStatusEvent(
                    ScanStatusEvent.ScanStatus.SCAN_STOPPED));
        }
    }

    private static boolean isBrowerDevice(byte[] scanRecord) {
        boolean match = false;
        try {
            // Under the BLE advertising format, the byte before the offset is the AD type, and
            // 0x07 marks a complete list of 128-bit service UUIDs. The 16 UUID bytes at offsets 5
            // to 20 are little-endian, so they are reversed before conversion to hex.
            if (scanRecord[SERVICE_RECORD_OFFSET - 1] == 0x07) {
                byte[] serviceBytes = ArrayUtils.subarray(scanRecord,
                        SERVICE_RECORD_OFFSET, SERVICE_RECORD_OFFSET + 16);
                ArrayUtils.reverse(serviceBytes);
                String serviceUuid = ByteUtils.bytesToHex(serviceBytes, false);
                match = SERVICE_MATCH_UUID.equals(serviceUuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return match;
    }

    // Adds a timer to the connection queue
    private static void addConnectionRequest(BrowerDevice device, int command) {
        // Size is taken before adding, so only a request that lands in an empty queue with no
        // request running starts processing; later ones wait for a CONNECTED or DISCONNECTED event
        // to call next().
        boolean queueWasIdle = connectionQueue.size() == 0 && runningRequest == null;
        connectionQueue.add(new ConnectionRequest(device, command));
        // if list was empty, connect this device to start
        if (queueWasIdle) {
            next();
        }
    }

    // Connects to the next device in line for connection from the queue
    private static void next() {
        // On an empty queue poll returns null, so runningRequest becomes null and the next
        // addConnectionRequest call starts processing again.
        ConnectionRequest request = connectionQueue.poll();
        runningRequest = request;
        if (request != null) {
            if (request.command == ConnectionRequest.COMMAND_CONNECT) {
                isConnecting = true;
                // Scanning is stopped before the connect begins, and isConnecting is set at once
                // so scanAndConnect refuses to restart a scan in the meantime.
                stopScanning();
                request.device.connect();
            } else {
                // A disconnect does not set isConnecting; the queue advances when the device
                // reports DISCONNECTED.
                request.device.disconnect();
            }
        }
    }
    
    public static boolean askToEnableBLE() {
        boolean goToSettings = false;
        // Returns true only when it launched the system request to turn Bluetooth on. NEW_TASK is
        // needed because the application context starts the activity.
        if (!BleManager.isBluetoothReady()) {
            Intent intent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BrowerApp.getContext().startActivity(intent);
            goToSettings = true;
        }
        return goToSettings;
    }
    
    public static boolean isConnected() {
        // mCurrentDevice is set on a CONNECTED event and cleared on a DISCONNECTED event for the
        // same device.
        return mCurrentDevice != null;
    }
    

    public static boolean isScanning() {
        return isScanning;
    }

    // Simple class to store connection requests
    static public class ConnectionRequest {
        /**
         * Though private, these constants can be read by the outer class, which is the only place
         * that creates or checks commands.
         */
        private static final int COMMAND_CONNECT = 0;
        private static final int COMMAND_DISCONNECT = 1;
        public BrowerDevice device;
        public int command;

        public ConnectionRequest(BrowerDevice device, int command) {
            this.device = device;
            this.command = command;
        }
    }

    /**
     * Posted by the scan callback so that the connect is queued on the main looper.
     */
    static class ConnectRunnable implements Runnable {

        BrowerDevice device;

        public ConnectRunnable(BrowerDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            // Goes through connectDevice, so any current device is disconnected before the new
            // connect.
            BleManager.connectDevice(device);
        }
    };

    /**
     * 300000 ms is 5 minutes; it is applied when a DISCONNECTED event clears mCurrentDevice.
     */
    private static final long MAX_RECONNECT_AGE = 300000; // once a timer has
                                                          // disconnected from a
                                                          // phone, don't try
                                                          // reconnecting more
                                                          // than 5 minutes
                                                          // after its
                                                          // connection was lost
}
