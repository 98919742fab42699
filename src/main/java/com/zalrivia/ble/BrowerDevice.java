/*
 * Manages one BLE timer peripheral through Android's BluetoothGatt. It drives a connection state
 * machine, discovers the timer's service and characteristics, runs a fixed sequence of reads and a
 * notification enable, then requests stored records. Those records arrive as notifications and are
 * handed to PacketUtils along with the persisted BrowerTimer. The public connect and disconnect
 * methods start transitions, while gattCallback feeds updateConnectionState, setupServices and
 * nextInitStep, each of which posts a ConnectionEvent on the bus. Main-looper handlers guard the
 * flow: connectionHandler holds connect, disconnect and retry timers, timeoutHandler holds one
 * step timeout that disconnects, and syncTimeoutHandler holds the idle timer that ends a sync.
 */
package com.zalrivia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrivia.BrowerApp;
import com.zalrivia.ble.events.ConnectionEvent;
import com.zalrivia.ble.utils.PacketUtils;
import com.zalrivia.bus.Bus;
import com.zalrivia.database.BrowerTimer;
import com.zalrivia.preferences.Prefs;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class BrowerDevice {

    static final private String TAG = "BrowerDevice";

    /**
     * connect accepts DISCONNECTED, CONNECT_QUEUED and CONNECTING as starting points;
     * GETTING_SERVICES and INITIALIZING are set during setup, and CONNECTED is set once the data
     * request is written.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECT_QUEUED,
        CONNECTING,
        GETTING_SERVICES,
        INITIALIZING,
        CONNECTED,
        DISCONNECT_QUEUED,
        DISCONNECTING
    }

    /**
     * These are compared as strings against BluetoothGattService.getUuid().toString(), which
     * yields lowercase hex, so they must stay lowercase to match.
     */
    public static final String SERVICE_UUID = "aae92d1e-c93a-4777-9e65-b8f6e3dfefda";
    public static final String SKIER_DATA_UUID = "222bdc8f-db20-4446-9011-21586c47a0bd";
    public static final String TIME_BASE_UUID = "ccc11266-4d8b-4c4b-8a5e-d6dce48b7538";
    public static final String POWER_ON_SESSION_UUID = "bbb58b26-a36a-455e-9b52-aa567b5d3f95";
    public static final String SERIAL_NUM_SERVICE_UUID = "ecce9c99-055d-422f-b34d-0551bac542bf";
    public static final String SERIAL_NUMBER_UUID = "f00aeb57-2592-42e7-8b54-1b83f9f88e20";
    /**
     * This is the standard Client Characteristic Configuration descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it on the skier data characteristic turns on notifications.
     */
    public static final String NOTIFY_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    // Positions within the advertising scan record
    private static final int MANUFACTURE_RECORD_AD_TYPE_INDEX = 22;
    private static final int MANUFACTURE_NAME_INDEX = 23;

    /**
     * TIMEOUT_DEFAULT bounds each init step and data request through startTimeout; the two 6 s
     * values arm connectionTimer and disconnectionTimer; SERVICE_DISCOVERY_TIMEOUT bounds each
     * discoverServices call.
     */
    private static final long TIMEOUT_DEFAULT = 4000; // In ms
    private static final int CONNECT_TIMEOUT = 6000; // ms
    private static final int DISCONNECT_TIMEOUT = 6000; // ms
    /**
     * This is the delay before a scan-and-connect after an unexpected drop while connected or
     * connecting.
     */
    private static final int RECONNECT_DELAY = 1000; // ms
    private static final int SERVICE_DISCOVERY_TIMEOUT = 10000; // ms

    private String mAddress;
    private String mBroadcastName;
    private BluetoothDevice mDevice;
    private ConnectionState mConnectionState;
    private BrowerTimer browerTimer;
    /**
     * All four handlers post to the main looper and are cleared with
     * removeCallbacksAndMessages(null). Clearing connectionHandler therefore drops the connect
     * timer, the disconnect timer, connect retries and the delayed init start together.
     */
    private Handler connectionHandler;
    private Handler reconnectHandler;
    private Handler timeoutHandler;
    private Handler syncTimeoutHandler;
    private BluetoothGattService mGattService, mGattSerialNumberService;
    private BluetoothGatt mGatt;
    /**
     * setupServices fills these fields, and the callbacks compare them by identity to route reads,
     * writes and notifications.
     */
    private BluetoothGattCharacteristic skierDataChar, timeBaseChar, powerOnSessionChar, serialNumberChar;

    public long reconnectDeathTime = 0;
    /**
     * This counts empty service lists on one connection and is reset when the link comes up. With
     * a max of 2, discovery is retried after the first and second empty result, and the third
     * empty result disconnects.
     */
    private int discoveryFailCount = 0;
    private static final int MAX_SERVICE_DISCOVERY_FAIL_COUNT = 2;
    /**
     * This counter is shared by connectionTimer retries and post-drop reconnect scheduling. It is
     * cleared on a successful connect, on a requested disconnect, or when either limit is reached.
     */
    private int reconnectionCount = 0;
    private static final int RECONNECTION_COUNT_MAX = 5;
    /**
     * Both values come from the power-on session characteristic: bytes 0-1 give powerOnSession and
     * bytes 2-3 give powerOnSessionLocation.
     */
    private int powerOnSessionLocation;
    public int powerOnSession;
    /**
     * This flag is set while a data request write is pending, so pullSkierData does not send
     * twice. It is cleared by onCharacteristicWrite for skierDataChar and by each connected or
     * disconnected report.
     */
    private boolean pullingSkierData = false;
    /**
     * This holds the advertising bytes in Arrays.toString form, e.g. "[2, 1, 6]", or "null" when
     * there were none. It is copied to browerTimer when a sync goes idle.
     */
    public String scanRecord;
    /**
     * Counts skier data notifications since the last initialize.
     */
    public int syncedPacketCount = 0;

    /**
     * Acts as a backstop for a disconnect that never calls back: it closes the gatt and reports
     * DISCONNECTED. It is cancelled when updateConnectionState gets STATE_DISCONNECTED and clears
     * connectionHandler.
     */
    private Runnable disconnectionTimer =  new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Disconnect timeout");
            if(mGatt != null){
                mGatt.close();
                mGatt = null;
            }
            mConnectionState = ConnectionState.DISCONNECTED;
            postConnectionUpdate();
        }
    };

    /**
     * Fires CONNECT_TIMEOUT after connect() unless a successful STATE_CONNECTED report has cleared
     * connectionHandler first.
     */
    private Runnable connectionTimer = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Connection timeout");
            if(mGatt != null){
                mGatt.disconnect();

                // A connect timeout retries the same connect request after 500 ms, up to 5
                // times, and then resets and closes the gatt. The state is only set to
                // DISCONNECTED once retries are used up or there is no gatt.
                if( reconnectionCount < RECONNECTION_COUNT_MAX ){
                    reconnectionCount++;
                    // The retried connect() still sees state CONNECTING, so it is allowed to run
                    // again and re-arms this timer.
                    connectionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, 500);
                    return;
                } else {
                    reconnectionCount = 0;
                    mGatt.close();
                    mGatt = null;
                }

            }

            mConnectionState = ConnectionState.DISCONNECTED;
            postConnectionUpdate();
        }
    };

    /**
     * Builds a live device in state DISCONNECTED. It uses the stored BrowerTimer found for this
     * device, or creates one keyed by address, then classifies the scan record and saves the
     * timer.
     */
    public BrowerDevice(BluetoothDevice device, byte[] scanRecord){
        connectionHandler = new Handler(Looper.getMainLooper());
        reconnectHandler = new Handler(Looper.getMainLooper());
        timeoutHandler = new Handler(Looper.getMainLooper());
        syncTimeoutHandler = new Handler(Looper.getMainLooper());
        mDevice = device;
        mAddress = device.getAddress();
        mBroadcastName = device.getName();
        // A missing name becomes empty, so the later isEmpty checks never meet null here.
        if(mBroadcastName == null) mBroadcastName = "";
        mConnectionState = ConnectionState.DISCONNECTED;

        browerTimer = BrowerTimer.getTimerForDevice(this);
        if(browerTimer == null){
            browerTimer = new BrowerTimer();
            browerTimer.address = mAddress;
        }

        // The length check requires at least 25 bytes, so that index 24, the second byte of the
        // pair read at 23, exists. The record counts as session-racer when the byte at 22 is 0xff
        // or the pair from 23 reads 0xffff; anything else, including short or absent records, is
        // normal.
        if(scanRecord != null && scanRecord.length > MANUFACTURE_NAME_INDEX + 1){
            int manufacturerFlag = ByteUtils.getUint(scanRecord[MANUFACTURE_RECORD_AD_TYPE_INDEX]);
            int manufacturerData = ByteUtils.getUint(scanRecord[MANUFACTURE_NAME_INDEX], scanRecord[MANUFACTURE_NAME_INDEX+1]);
            if(manufacturerFlag == 0xff || manufacturerData == 0xffff){
                browerTimer.scanRecordType = BrowerTimer.SCAN_RECORD_TYPE_SESSION_RACER;
            } else {
                browerTimer.scanRecordType = BrowerTimer.SCAN_RECORD_TYPE_NORMAL;
            }
        } else {
            browerTimer.scanRecordType = BrowerTimer.SCAN_RECORD_TYPE_NORMAL;
        }

        // The broadcast name replaces the stored preferred name every time a device is
        // constructed.
        browerTimer.preferredName = mBroadcastName;
        browerTimer.save();

        this.scanRecord = Arrays.toString(scanRecord);
    }

    public BluetoothDevice getBluetoothDevice(){
        return mDevice;
    }

    /**
     * Only mAddress is set here; handlers, state and browerTimer stay null, so such an instance
     * serves for address comparison through equals and getAddress.
     */
    public BrowerDevice(String dummySelectedAddress){
        mAddress = dummySelectedAddress;
    }

    public String getBroadcastName(){
        return mBroadcastName;
    }

    /**
     * Returns the stored preferred name when it is non-empty, and the broadcast name otherwise.
     */
    public String getFriendlyName(){
        return browerTimer.preferredName != null && !browerTimer.preferredName.isEmpty() ?
                browerTimer.preferredName :
                mBroadcastName;
    }

    public BrowerTimer getBrowerTimer(){
        return browerTimer;
    }

    public String getAddress(){
        return mAddress;
    }

    /**
     * Tries the broadcast name, then the friendly name, then the address. For example, a device
     * with no name gets "" from the constructor and an empty preferred name, so both checks fail
     * and the address is returned.
     */
    public String getUserVisibleName(){
        String name = getBroadcastName();
        if(name == null || name.isEmpty()) name = getFriendlyName();
        if(name == null || name.isEmpty()) name = getAddress();
        return name;
    }

    /**
     * Equality compares addresses exactly, case included; the other device's mAddress must not be
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof BrowerDevice){
            return ((BrowerDevice)o).mAddress.equals(mAddress);
        }
        return false;
    }

    /**
     * Starts a GATT connection from DISCONNECTED, CONNECT_QUEUED or CONNECTING and returns true;
     * in any later state it logs and returns false. Calling it again while CONNECTING restarts the
     * attempt, which is how connectionTimer retries. A null mDevice, as on the address-only
     * instance, throws.
     */
    public boolean connect(){
        boolean result = false;

        if(mDevice != null){
            if(mConnectionState == ConnectionState.DISCONNECTED || mConnectionState == ConnectionState.CONNECT_QUEUED || mConnectionState == ConnectionState.CONNECTING){ // Only initiate a connection when not yet connected
                mConnectionState = ConnectionState.CONNECTING;
                // The attempt time is saved on the timer before the connection starts.
                browerTimer.lastConnectTime = System.currentTimeMillis();
                browerTimer.save();

                postConnectionUpdate();
                // The connect timeout is armed before connectGatt, so a connect that never calls
                // back still ends in connectionTimer. A timer left by an earlier attempt is
                // removed first.
                connectionHandler.removeCallbacks(connectionTimer);
                connectionHandler.postDelayed(connectionTimer, CONNECT_TIMEOUT);
                // Any previous gatt is closed so only one client stays open for the device. The
                // services are cleared so setupServices fills them from the new link.
                if(mGatt != null){
                    mGatt.close();
                    mGatt = null;
                    mGattService = null;
                    mGattSerialNumberService = null;
                }
                // autoConnect is false, which requests a direct connection; results arrive in
                // gattCallback.onConnectionStateChange.
                mGatt = mDevice.connectGatt(BrowerApp.getContext(), false, gattCallback);
                if(mGatt == null){
                    Log.e("DEBUG", "Gatt was null after calling connectGatt");
                }
                result = true;
            } else {
                // do nothing if already in some kind of connected state
                Log.e(TAG, "Connect called in invalid state: "+mConnectionState.name());
            }
        } else {
            throw new NullPointerException("Cannot start connection; BluetoothDevice is null for the specified BrowerDevice");
        }

        return result;
    }

    /**
     * Moves to DISCONNECTING unless already DISCONNECTED or CONNECT_QUEUED, then asks the gatt to
     * disconnect with disconnectionTimer as a backstop. With no gatt it finishes at once: state
     * DISCONNECTED, connectionHandler cleared and an update posted.
     */
    public void disconnect(){
        Log.d(TAG, "disconnect()");
        if(mConnectionState == ConnectionState.DISCONNECTED || mConnectionState == ConnectionState.CONNECT_QUEUED){ // already disconnected
            Log.w(TAG, "Disconnect called in invalid state: "+mConnectionState.name());
            mConnectionState = ConnectionState.DISCONNECTED;
        } else {
            mConnectionState = ConnectionState.DISCONNECTING;
            postConnectionUpdate();
        }

        if(mGatt != null){
            connectionHandler.postDelayed(disconnectionTimer, DISCONNECT_TIMEOUT);
            mGatt.disconnect();
        } else {
            Log.w(TAG, " | Gatt null during disconnect call");
            mConnectionState = ConnectionState.DISCONNECTED;
            connectionHandler.removeCallbacksAndMessages(null);
            postConnectionUpdate();
        }
    }

    /**
     * Posts a sticky ConnectionEvent for this device after each state change, so listeners can
     * read getConnectionState.
     */
    public void postConnectionUpdate(){
        Bus.postSticky(new ConnectionEvent(this));
    }

    /**
     * Handles onConnectionStateChange. It first cancels the step timeout, adopts a gatt for this
     * address if none is held, and ignores duplicate CONNECTED or DISCONNECTED reports. It then
     * starts discovery on a good connect, or tears down and may reconnect on a disconnect.
     */
    private void updateConnectionState( BluetoothGatt gatt, int status, int newState ){
        stopTimeout();
        if(status != BluetoothGatt.GATT_SUCCESS){
            Log.e(TAG, "WARNING: onConnectionStateChange returned status "+status);
        }

        if(gatt != mGatt){
            if(gatt == null) {
                Log.e(TAG, "onConnectionStateChange - gatt argument was null");
            } else {
                Log.e(TAG, "onConnectionStateChange - gatts don't match");
                // This address match ignores case, unlike equals.
                if(gatt.getDevice().getAddress().equalsIgnoreCase(getAddress()) && mGatt == null){
                    mGatt = gatt;
                }
            }
        }

        switch (newState){
            case BluetoothProfile.STATE_CONNECTING:
                Log.i(TAG, "Connecting "+mAddress+" | Previous state: "+mConnectionState.name());
                break;
            case BluetoothProfile.STATE_CONNECTED:
                // Returning here also skips the update post at the end.
                if(mConnectionState == ConnectionState.CONNECTED) return; // Duplicate call
                Log.i(TAG, "Connected "+mAddress+" | Previous state: "+mConnectionState.name());
                pullingSkierData = false;
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                Log.i(TAG, "Disconnecting "+mAddress+" | Previous state: "+ mConnectionState.name());
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                if(mConnectionState == ConnectionState.DISCONNECTED) return; // Duplicate call
                Log.i(TAG, "Disconnected "+mAddress+" | Previous state: " + mConnectionState.name() );
                pullingSkierData = false;
                break;
        }

        // A CONNECTED report with a failing status does nothing beyond the update post. On
        // success, clearing connectionHandler cancels connectionTimer and any pending retry before
        // discovery starts under a 10 s timeout.
        if(newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            reconnectionCount = 0;
            connectionHandler.removeCallbacksAndMessages(null);
            discoveryFailCount = 0;
            startTimeout(SERVICE_DISCOVERY_TIMEOUT);
            mGatt.discoverServices();

        } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
            connectionHandler.removeCallbacksAndMessages(null);

            if(mGatt != null){
                mGatt.close();
                mGatt = null;
            }
            mGattService = null;
            mGattSerialNumberService = null;

            // A drop while CONNECTED, CONNECT_QUEUED or CONNECTING with the adapter on counts as
            // unexpected and schedules a scan-and-connect 1 s later, up to 5 times; the sixth such
            // drop resets the count. Drops during GETTING_SERVICES, INITIALIZING or a requested
            // disconnect take the else branch and end in DISCONNECTED with no reconnect.
            if((mConnectionState == ConnectionState.CONNECTED ||
                    mConnectionState == ConnectionState.CONNECT_QUEUED ||
                    mConnectionState == ConnectionState.CONNECTING) &&
                    BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON )
            {
                if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    mConnectionState = ConnectionState.DISCONNECTED;

                    if (reconnectionCount < RECONNECTION_COUNT_MAX) {
                        reconnectionCount++;
                        reconnectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.scanAndConnectForDefaultDuration();
                            }
                        }, RECONNECT_DELAY);
                    } else {
                        reconnectionCount = 0;
                        Log.e(TAG, mAddress+" | Reconnect FAILED after" + RECONNECTION_COUNT_MAX + " attempts.");
                    }

                }
            } else {
                if(mConnectionState != ConnectionState.DISCONNECTING && mConnectionState != ConnectionState.DISCONNECT_QUEUED){
                    Log.e(TAG, mAddress + " disconnected in state " + mConnectionState.name());
                }
                reconnectionCount = 0;
                mConnectionState = ConnectionState.DISCONNECTED;
            }
        }

        postConnectionUpdate();
    }

    /**
     * Runs after a successful discovery. An empty list retries discovery under a fresh timeout
     * until discoveryFailCount passes the max. Otherwise it picks the main and serial number
     * services by UUID, requires the three main characteristics, and starts initialization 250 ms
     * later.
     */
    private void setupServices() {
        mConnectionState = ConnectionState.GETTING_SERVICES;
        postConnectionUpdate();
        List<BluetoothGattService> services = mGatt.getServices();
        Log.i(TAG, "onServicesDiscovered | count: "+services.size());
        if(services.size() < 1){
            discoveryFailCount++;
            if(discoveryFailCount > MAX_SERVICE_DISCOVERY_FAIL_COUNT) {
                Log.i(TAG, "onServicesDiscovered | Discovery failed more than "+MAX_SERVICE_DISCOVERY_FAIL_COUNT+" times. Disconnecting");
                disconnect();
            } else {
                Log.e(TAG, "No services found! Running discovery again.");
                startTimeout(SERVICE_DISCOVERY_TIMEOUT);
                // If the retry cannot even be issued, no callback will follow, so the timeout is
                // dropped and the link is closed directly.
                if (!mGatt.discoverServices()){
                    stopTimeout();
                    Log.e(TAG, "Call to discover services failed, disconnecting");
                    disconnect();
                }
            }
        } else {
            // The serial number service is optional; nextInitStep skips its read when
            // serialNumberChar is null.
            for(BluetoothGattService service : services){
                String serviceUuid = service.getUuid().toString();
                if(serviceUuid.equals(SERVICE_UUID)){
                    mGattService = service;
                    skierDataChar = service.getCharacteristic(UUID.fromString(SKIER_DATA_UUID));
                    timeBaseChar = service.getCharacteristic(UUID.fromString(TIME_BASE_UUID));
                    powerOnSessionChar = service.getCharacteristic(UUID.fromString(POWER_ON_SESSION_UUID));
                } else if(serviceUuid.equals(SERIAL_NUM_SERVICE_UUID)){
                    mGattSerialNumberService = service;
                    serialNumberChar = service.getCharacteristic(UUID.fromString(SERIAL_NUMBER_UUID));
                    Log.i(TAG, "Found serial number char: " + serialNumberChar);
                }
            }

            // Ensure required characteristics have been found
            if(mGatt == null || skierDataChar == null || timeBaseChar == null || powerOnSessionChar == null){
                // Problem discovering characteristics after connect
                BleManager.bluetoothProblemDetected();
            } else {
                // The init start is posted on connectionHandler, so a disconnect or discovery
                // result that clears that handler within 250 ms cancels it.
                connectionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConnectionState = ConnectionState.INITIALIZING;
                        postConnectionUpdate();
                        initialize();
                    }
                }, 250);
            }
        }
    }

    public ConnectionState getConnectionState(){
        return mConnectionState;
    }

    /**
     * Restarts the step sequence at the first power-on read and zeroes the packet count.
     */
    private void initialize(){
        initStep = INIT_GET_POWER_ON_SESSION;
        syncedPacketCount = 0;
        nextInitStep();
    }

    /**
     * The steps run in this order: power-on read, second power-on read, serial number read, time
     * base read, notification enable, data request. Each read or descriptor write callback calls
     * nextInitStep while the state is INITIALIZING.
     */
    private static final int INIT_GET_POWER_ON_SESSION = 0;
    private static final int INIT_DOUBLE_CHECK_POWER_ON = 1;
    private static final int INIT_GET_SERIAL_NUMBER = 2;
    private static final int INIT_GET_TIME = 3;
    private static final int INIT_ENABLE_NOTIFICATIONS = 4;
    private static final int INIT_GET_DATA = 5;
    private int initStep = 0;
    /**
     * Issues the operation for initStep under a 4 s timeout, then advances initStep; the callback
     * for that operation calls this method again. For example, at step 2 with no serial
     * characteristic, initStep becomes 3 and falls into the time read, then ends at 4, so the next
     * callback enables notifications.
     */
    private void nextInitStep(){
        startTimeout(TIMEOUT_DEFAULT); // 4s timeout on init steps
        switch (initStep){
            case INIT_GET_POWER_ON_SESSION:
            case INIT_DOUBLE_CHECK_POWER_ON:
                mGatt.readCharacteristic(powerOnSessionChar);
                break;
            case INIT_GET_SERIAL_NUMBER:
                if (serialNumberChar != null) {
                    mGatt.readCharacteristic(serialNumberChar);
                    break;
                }
                // No serial number characteristic: go straight on to the time read.
                initStep++;
            case INIT_GET_TIME:
                mGatt.readCharacteristic(timeBaseChar);
                break;
            case INIT_ENABLE_NOTIFICATIONS:
                // Notifications need both the local setCharacteristicNotification call and the
                // descriptor write; the descriptor write callback then advances to the data
                // request.
                boolean enabled = mGatt.setCharacteristicNotification(skierDataChar, true);
                Log.i(TAG, "Notifications enabled "+enabled);
                BluetoothGattDescriptor descriptor = skierDataChar.getDescriptor(java.util.UUID.fromString(NOTIFY_UUID));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
                break;
            // Sends the data request and marks the device CONNECTED, so later read and write
            // callbacks no longer advance initStep. The pull-all preference chooses a full pull
            // from location 1 over an incremental one.
            case INIT_GET_DATA:
                if(Prefs.getPullAllData()){
                    pullAllData();
                    stopTimeout();
                    mConnectionState = ConnectionState.CONNECTED;
                    postConnectionUpdate();
                } else {
                    pullSkierData();
                    stopTimeout();
                    mConnectionState = ConnectionState.CONNECTED;
                    postConnectionUpdate();
                }
                break;

            // Reached only if nextInitStep runs with initStep past the data request.
            default: // Initialization complete
                stopTimeout();
                mConnectionState = ConnectionState.CONNECTED;
                postConnectionUpdate();
                break;
        }
        initStep++;
    }

    /**
     * Writes a data request unless one is already pending. The start is the lower of the stored
     * lastMemLoc and powerOnSession, and it is saved back as lastMemLoc; e.g. lastMemLoc 120 and
     * powerOnSession 80 give a start of 80. The frame is 0x55, 1, two start bytes, two count bytes
     * for 500, then 0xaa.
     */
    public void pullSkierData(){
        if(pullingSkierData) return;
        pullingSkierData = true;
        int startIndex = browerTimer.lastMemLoc < powerOnSession ? browerTimer.lastMemLoc : powerOnSession;
        byte[] start = ByteUtils.shortToBytes((short)startIndex);
        browerTimer.lastMemLoc = startIndex;
        browerTimer.save();
        byte[] count = ByteUtils.shortToBytes((short)500);
        skierDataChar.setValue(new byte[]{(byte)0x55, (byte)1, start[0], start[1], count[0], count[1], (byte)0xaa});
        startTimeout(TIMEOUT_DEFAULT);
        mGatt.writeCharacteristic(skierDataChar);
        Log.i(TAG, String.format("Requesting memory locations %s to %s", (browerTimer.lastMemLoc+1), 500));
    }

    /**
     * Requests 500 records from location 1 using the same frame layout, and flags the timer for a
     * shallow sync. Unlike pullSkierData, it does not check pullingSkierData before writing.
     */
    public void pullAllData() {
        pullingSkierData = true;
        browerTimer.setNeedsShallowSync();
        byte[] start = ByteUtils.shortToBytes((short)1);
        byte[] count = ByteUtils.shortToBytes((short)500);
        skierDataChar.setValue(new byte[]{(byte)0x55, (byte)1, start[0], start[1], count[0], count[1], (byte)0xaa});
        startTimeout(TIMEOUT_DEFAULT);
        mGatt.writeCharacteristic(skierDataChar);
        Log.i(TAG, "Pulling all data from " + browerTimer.address);
    }


    /**
     * Receives every GATT result for this device and routes it into the state machine.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
            updateConnectionState(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any discovery result cancels the discovery timeout. A failed status disconnects the
            // gatt and leaves the resulting drop to updateConnectionState.
            stopTimeout();
            if(gatt != mGatt){
                if(gatt == null){
                    Log.e(TAG, "onServicesDiscovered - gatt argument was null");
                } else {
                    Log.e(TAG, "onServicesDiscovered - gatts don't match");
                    if(gatt.getDevice().getAddress().equalsIgnoreCase(getAddress()) && mGatt == null){ // If the address gatt matches and member is null
                        mGatt = gatt;
                    }
                }
            }
            // Clearing connectionHandler here removes any pending connect or disconnect timers
            // before setup begins.
            connectionHandler.removeCallbacksAndMessages(null);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "WARNING: onServicesDiscovered returned status "+status);
                if(mGatt != null) mGatt.disconnect();
            } else {
                setupServices();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.v(TAG, "onDescriptorWrite");
            // During INITIALIZING, only the notification enable writes a descriptor, so this
            // callback advances to the data request.
            if(mConnectionState == ConnectionState.INITIALIZING) nextInitStep();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.v(TAG, "onCharacteristicChanged");
            // Notifications during CONNECTING advance the step sequence; otherwise only skier data
            // notifications are handled.
            if(mConnectionState == ConnectionState.CONNECTING){
                nextInitStep();
            } else if(characteristic == skierDataChar){
                syncedPacketCount++;
                String hex = ByteUtils.bytesToHex(characteristic.getValue(), true);
                Log.v(TAG, "Incoming notification: "+hex);

                PacketUtils.parse(characteristic.getValue(), browerTimer, BrowerDevice.this);

                // Each notification restarts a 1 s idle timer. Once packets stop for a second, the
                // scan record text is saved on the timer and the device disconnects, which ends
                // the sync.
                syncTimeoutHandler.removeCallbacksAndMessages(null);
                syncTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        browerTimer.scanRecord = scanRecord;
                        browerTimer.save();
                        disconnect();
                    }
                }, 1000);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A write result ends the request's timeout. Any write of skierDataChar, whatever its
            // status, clears the pending flag and the pull-all preference, so the next sync is
            // incremental.
            stopTimeout();
            Log.v(TAG, "onCharacteristicWrite: "+status);
            if(characteristic == skierDataChar){
                pullingSkierData = false;
                Prefs.setPullAllData(false);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cancels the step timeout. The status is only logged, so a failed read still advances
            // the init sequence below with whatever value the characteristic holds.
            stopTimeout();
            Log.v(TAG, "onCharacteristicRead: "+status);
            byte[] data = characteristic.getValue();

            if(characteristic == powerOnSessionChar){
                // Requires 4 bytes: bytes 0-1 give powerOnSession and bytes 2-3 give
                // powerOnSessionLocation. Both power-on steps read this, and the second read's
                // values replace the first.
                if(data != null && data.length >= 4){
                    powerOnSessionLocation = ByteUtils.getUint(data[2], data[3]);
                    powerOnSession = ByteUtils.getUint(data[0], data[1]);
                    browerTimer.save();
                } else {
                    Log.e(TAG, "Power on session value too short");
                }
            } else if(characteristic == timeBaseChar){
                if(data != null && data.length >= 4){
                    // The four bytes form baseTime in milliseconds, logged as the current time
                    // minus that amount and passed to setStartDateTime.
                    int baseTime = ByteUtils.getUint(data[0], data[1], data[2], data[3]);
                    Log.i(TAG, "Base Time: "+baseTime);
                    Log.i(TAG, "|   DateTime: "+ new DateTime().minusMillis(baseTime).toString("MMMM dd 'at' h:mm a"));
                    browerTimer.setStartDateTime(baseTime);
                    browerTimer.save();
                } else {
                    Log.e(TAG, "Time base value too short");
                }
            } else if(characteristic == serialNumberChar && data != null) {
                String serialNumber = ByteUtils.bytesToHex(characteristic.getValue(), false).toLowerCase();
                Log.d(TAG, "serialNumber: " + serialNumber);
                browerTimer.serialNumber = serialNumber;
                browerTimer.save();
                Log.i(TAG, "Got serial number: " + serialNumber);
            }

            // Continues the init sequence after the power-on, serial number and time reads.
            if(mConnectionState == ConnectionState.INITIALIZING) nextInitStep();
        }
    };

    /**
     * One timeout is shared by discovery, init steps and data requests: if the awaited callback
     * does not stop it in time, the device disconnects.
     */
    Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Timeout happened");
            disconnect();
        }
    };


    /**
     * Clears timeoutHandler before posting, so at most one step timeout is ever pending.
     */
    protected void startTimeout(long time){
        stopTimeout();
        timeoutHandler.postDelayed(mTimeoutRunnable, time);
    }
    /**
     * timeoutHandler only ever carries mTimeoutRunnable, so clearing all its messages cancels just
     * that timeout.
     */
    protected void stopTimeout(){
        timeoutHandler.removeCallbacksAndMessages(null);
    }

}
