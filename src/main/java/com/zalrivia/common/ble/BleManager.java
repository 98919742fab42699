package com.zalrivia.common.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalrivia.BrowerApp;
import com.zalrivia.common.ble.events.BLEAdapterStateEvent;
import com.zalrivia.common.ble.events.ConnectionEvent;
import com.zalrivia.common.ble.events.DeviceDiscoveredEvent;
import com.zalrivia.common.ble.events.ScanStatusEvent;
import com.zalrivia.common.ble.utils.ScanRecordUtilsKt;
import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.preferences.Prefs;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class BleManager {
    private static final String TAG = "BleManager";
    private static BluetoothManager mManager;
    private static boolean isScanning;
    private static boolean hasInitialized = false;
    private static boolean isConnecting;
    private static BrowerDevice mCurrentDevice;
    private static Handler queueHandler;
    private static Handler stopHandler;
    private static final int SERVICE_RECORD_OFFSET = 5;
    private static final String SERVICE_MATCH_UUID = "aae92d1e-c93a-4777-9e65-b8f6e3dfefda".replaceAll("-", "").toUpperCase();
    /**
     * The default scan length is 11000 ms, which is 11 seconds.
     */
    private static final Long SCAN_DURATION = 11000L;
    /**
     * 1000 * 60 * 5 = 300000 ms.
     */
    private static final long MAX_RECONNECT_AGE = 1000*60*5; // 5 minutes

    /**
     * Initialize the BleManager
     */
    public static boolean init(Context context) {

        // Only want to init the BleManager once
        if (!hasInitialized) {
            // The no-argument Handler binds to the calling thread's looper, so init must run on a
            // thread that has one. Otherwise the constructor throws.
            stopHandler = new Handler();  // handler to stop scan callback
            queueHandler = new Handler(Looper.getMainLooper());  // handler to manage connection queue
            Bus.register(connectionListener);
            // The adapter's state changes are passed on to stateChanged() and the bus.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stateChanged();
                    Bus.post(new BLEAdapterStateEvent());
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            try {

                // Initializes Bluetooth adapter.
                mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            } catch (Exception e){
                Log.d(TAG, "Exception in BLE Code: " + e);
                return false;
            }
            hasInitialized = true;
        }
        // Repeated calls skip setup but still report whether a BluetoothManager was obtained.
        return mManager != null;
    }

    public static boolean isConnecting(){
        return isConnecting;
    }

    public static Integer getState() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Null means the device has no Bluetooth adapter at all.
        return btAdapter != null ? btAdapter.getState() : null;
    }

    public static boolean isBluetoothReady () {
        Integer state = getState();
        // Only STATE_ON counts as ready. The turning-on and turning-off states count as not ready.
        return state != null && state == BluetoothAdapter.STATE_ON;
    }

    public static void stateChanged () {
        // When the adapter leaves STATE_ON during a scan, the scan state is cleared so
        // SCAN_STOPPED is still posted.
        if (!isBluetoothReady() && isScanning) {
            stopScanning();
        }
    }

    public static void connectDevice(BrowerDevice device) {
        // can only currently connect to one device
        // disconnect current device from app side
        disconnect();
        // disconnect() queues its request first, so the FIFO queue always runs the disconnect of
        // the current device before this connect.
        addConnectionRequest(device, ConnectionRequest.COMMAND_CONNECT);
    }

    public static void disconnect(){
        if (mCurrentDevice != null) {
            addConnectionRequest(mCurrentDevice, ConnectionRequest.COMMAND_DISCONNECT);
        }
    }

    /**
     * Start scanning for advertising devices.
     */
    public static boolean scanAndConnectForDefaultDuration() {
        return scanAndConnect(SCAN_DURATION);
    }
    public static boolean scanAndConnectIndefinitely() {
        return scanAndConnect(null);
    }

    // If null or not positive scan indefinitely, otherwise scan that number of milliseconds
    private static boolean scanAndConnect(final Long duration) {

        Log.d(TAG, "scanAndConnect(" + (duration != null ? duration : "null") + ")");
        // isScanning or isConnecting set means a scan or connection is in progress, so a second
        // start is refused rather than restarting the scan with leCallback.
        if (isScanning || isConnecting) {
            Log.d(TAG, "Already scanning or connecting");
            return false;
        } else {
            BluetoothAdapter bluetoothAdapter = mManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

                // Cancel any pending stop
                stopHandler.removeCallbacksAndMessages(null);

                //
                //  Start Scanning
                //

                isScanning = true;
                // isScanning is set and SCAN_STARTED posted before startLeScan, so if the start
                // fails, stopScanning sees wasScanning as true and posts the matching
                // SCAN_STOPPED.
                Bus.postSticky(new ScanStatusEvent(ScanStatusEvent.ScanStatus.SCAN_STARTED));

                long scanStart = System.currentTimeMillis();
                if (!bluetoothAdapter.startLeScan(leCallback)){
                    long scanStartupDuration = System.currentTimeMillis() - scanStart;
                    // A refused start that also took over 5000 ms is treated as a stuck adapter.
                    // The user gets a toast, and the scan state is still cleared below.
                    if (scanStartupDuration > 1000 * 5) {
                        // it should take less than 5 seconds to start scanning
                        bluetoothProblemDetected();
                    }
                    Log.w(TAG, "Failed to start scanning");
                    stopScanning();
                    return false;
                }

                //  if stop duration specified then stop scanning after then
                if (duration != null && duration > 0) {
                    stopHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    stopScanning();
                                }
                            }, duration);
                }

                Log.d(TAG, "Started scanning");
                return true;

            } else {
                Log.d(TAG, "BLE is not enabled" );
                return false;
            }
        }
    }

    public static void bluetoothProblemDetected() {
        disconnect();
        stopScanning();
        // The toast is posted to the main looper because this may be called from the scan path or
        // a Bluetooth callback thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BrowerApp.getContext(), "Bluetooth problem detected. Please toggle Bluetooth or restart your phone.", Toast.LENGTH_LONG).show();
            }
        });
    }

    // Stop the scanning process
    public static void stopScanning() {

        Log.d(TAG, "stopScanning");

        boolean wasScanning = isScanning;
        isScanning = false;

        BluetoothAdapter localAdapter = mManager.getAdapter();

        if (leCallback != null) {
            // Clearing every callback also cancels the pending timed stop, so a later scan is not
            // cut short by an old timer.
            stopHandler.removeCallbacksAndMessages(null);
            if (localAdapter != null ) {
                try {
                    // stopLeScan can throw when the adapter is in a bad state. The failure is only
                    // logged, so isScanning stays false either way.
                    localAdapter.stopLeScan(leCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Problem stopping scan: " + e.getMessage() );
                }
            }

        }
        
        // Send the stop scan event
        if (wasScanning) {
            Bus.postSticky(new ScanStatusEvent(ScanStatusEvent.ScanStatus.SCAN_STOPPED));
        }
    }
    
    /*
     *  Is the advertisement a Brower Device
     */

    private static boolean isBrowerDevice(byte[] scanRecord){

        try {
            String serviceMatch = ScanRecordUtilsKt.getServiceUUID(ScanRecordUtilsKt.parseScanRecord(scanRecord));
            // Matching ignores case, so either case of the advertised UUID text is accepted. Any
            // parse failure counts as a non-Brower record.
            return BrowerDevice.SERVICE_UUID.equalsIgnoreCase(serviceMatch);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    static class ConnectRunnable implements Runnable {
        BrowerDevice device;

        public ConnectRunnable(BrowerDevice device){
            this.device = device;
        }

        @Override
        public void run() {
            connectDevice(device);
        }
    };

    /*
     *    LeScanCallback
     */

    private static BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (!isBrowerDevice(scanRecord)) {
                return;
            }

            // get scan data
            BrowerDevice brower = new BrowerDevice(device, scanRecord);
            BrowerTimer bt = brower.getBrowerTimer();

            // if a brower timer hasn't been picked yet, pick the first one you see
            if (!Prefs.hasDevice()) {
                Prefs.setSelectedTimerAddress(bt.address);
                bt.setNeedsFullSync();
            }

            // does this advertising packet have any new data
            String scanRStr = Arrays.toString(scanRecord);
            // A record identical to the one stored on the timer carries no new data, so no connect
            // is queued. The device is still reported below.
            if (!TextUtils.equals(bt.scanRecord, scanRStr)) {

                // only auto connect if it the selected device
                if (Prefs.getSelectedTimerAddress().equals(brower.getAddress())) {
                    Log.d("ADV_DATA", "new data");

                    // connect via the queue handler
                    queueHandler.post(new ConnectRunnable(brower));

                } else {
                    Log.d("ADV_DATA", "timer not selected");
                }
            } else {
                Log.d("ADV_DATA", "no diff");
            }

            // Send the found device info to any listeners
            Bus.postSticky(new DeviceDiscoveredEvent(brower));

        }
    };


    /**
     * Listens for connection events so we know when we can execute the next request. A public
     * class: the bus calls onEvent by reflection, which a JVM refuses for an anonymous class.
     */
    private static Object connectionListener = new ConnectionListener();

    public static class ConnectionListener {
        @SuppressWarnings("unused")
        public void onEvent(ConnectionEvent event){

            // Only CONNECTED and DISCONNECTED call next(). The other states just set isConnecting,
            // which makes scanAndConnect return false.
            BrowerDevice.ConnectionState state = event.device.getConnectionState();
            switch (state) {
                case CONNECTING:
                    isConnecting = true; // Make sure no scanning code is fired
                    break;
                case INITIALIZING:
                    isConnecting = true; // Make sure no scanning code is fired
                    break;
                case CONNECTED:
                    isConnecting = false;
                    mCurrentDevice = event.device;
                    next(); // Process the next request
                    break;
                case DISCONNECTING:
                    isConnecting = false;
                    break;
                case DISCONNECTED:
                    isConnecting = false;

                    // Only the current device's disconnect clears mCurrentDevice. A disconnect
                    // event from any other device leaves isConnected() unchanged.
                    if (mCurrentDevice != null && mCurrentDevice.equals(event.device)) {
                        // set reconnectDeathTime to current time plus 5 minutes
                        mCurrentDevice.reconnectDeathTime = System.currentTimeMillis() + MAX_RECONNECT_AGE;
                        mCurrentDevice = null;
                    }

                    next(); // Process the next request
                    break;
                case DISCONNECT_QUEUED:
                    isConnecting = false;
                    break;
                case CONNECT_QUEUED:
                    isConnecting = false;
                    break;
                case GETTING_SERVICES:
                    isConnecting = true; // Make sure no scanning code is fired
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queue management section
     */

    private static Queue<ConnectionRequest> connectionQueue = new LinkedList<>();
    // The request last taken from the queue; null once a CONNECTED or DISCONNECTED event finds
    // nothing left to run.
    private static ConnectionRequest runningRequest;

    public static class ConnectionRequest {

        private static final int COMMAND_CONNECT = 0;
        private static final int COMMAND_DISCONNECT = 1;

        public BrowerDevice device;
        public int command;

        public ConnectionRequest(BrowerDevice device, int command){
            this.device = device;
            this.command = command;
        }

    }

    private static void addConnectionRequest(BrowerDevice device, int command) {

        // Emptiness is checked before adding, so only a request added to an empty queue with no
        // request running is started here. Later requests wait for the CONNECTED or DISCONNECTED
        // event of the running one, which calls next().
        boolean isEmpty = connectionQueue.size() == 0 && runningRequest == null;

        // Add the request
        connectionQueue.add(new ConnectionRequest(device, command));

        if (isEmpty) {
            // If this was the first entry -- fire the request
            next();
        }

    }

    private static void next() {
        ConnectionRequest nextRequest = connectionQueue.poll();
        runningRequest = nextRequest;
        if (nextRequest != null) {
            if (nextRequest.command == ConnectionRequest.COMMAND_CONNECT) {
                // isConnecting is set before stopping the scan, so no new scan can start between
                // stopScanning and connect.
                isConnecting = true; // Make sure no scanning code is fired
                stopScanning(); // Stop scanning before connecting
                nextRequest.device.connect(); // Connect to the device
            } else {
                nextRequest.device.disconnect(); // Disconnect from the current device
            }
        }

    }

    /**
     * Asks the user to enable Bluetooth if it isn't ready
     * @return true if we tried to enable BLE
     */
    public static boolean askToEnableBLE() {
        if (!isBluetoothReady()) {
            Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request is started from the application context, not an activity, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            bleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BrowerApp.getContext().startActivity(bleIntent);
            return true;
        } else {
            return false;
        }
    }

    public static boolean isConnected() {
        // mCurrentDevice is set only on CONNECTED, so a device that is still connecting or
        // initializing is not counted.
        return mCurrentDevice != null;
    }

    public static boolean isScanning () {
        return isScanning;
    }

}
