/*
 * Manages one BLE timer over Android's GATT API. It connects with timeouts and retries, discovers
 * services, runs a fixed initialization sequence, then pulls stored records into a persistent
 * BrowerTimer. connect() starts a GATT connection whose callbacks drive updateConnectionState,
 * then setupServices, then initialize and nextInitStep; each read or descriptor-write completion
 * moves initStep on by one. Notifications from the data characteristic go to PacketUtils.parse,
 * and after 1 s without one the timer is saved and the link dropped. Every state change is posted
 * to the Bus as a sticky ConnectionEvent, and a shared 4 s watchdog disconnects if an awaited
 * callback never comes.
 */
package com.zalrivia.common.ble;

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
import com.zalrivia.common.ble.events.ConnectionEvent;
import com.zalrivia.common.ble.utils.PacketUtils;
import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.preferences.Prefs;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.threeten.bp.Instant;

public class BrowerDevice {


	/* Service UUID's */
	public static final String SERVICE_UUID = "aae92d1e-c93a-4777-9e65-b8f6e3dfefda";
	/* BLE Characteristics */
	public static final String SKIER_DATA_UUID = "222bdc8f-db20-4446-9011-21586c47a0bd";
	public static final String TIME_BASE_UUID = "ccc11266-4d8b-4c4b-8a5e-d6dce48b7538";
	public static final String POWER_ON_COUNTER_UUID = "bbb58b26-a36a-455e-9b52-aa567b5d3f95";
	public static final String SERIAL_NUMBER_UUID = "f00aeb57-2592-42e7-8b54-1b83f9f88e20";
	public static final String NOTIFY_UUID = "00002902-0000-1000-8000-00805f9b34fb";
	public static final String SERIAL_NUM_SERVICE_UUID = "ecce9c99-055d-422f-b34d-0551bac542bf";
	private static final int RECONNECTION_COUNT_MAX = 5;
	private static final String TAG = "BrowerDevice";
	private static final long TIMEOUT_DEFAULT = 4000;
	private static final int CONNECT_TIMEOUT = 1000 * 6;
	private static final int DISCONNECT_TIMEOUT = 1000 * 6;
	private static final int RECONNECT_DELAY = 1000;
	private static final int SERVICE_DISCOVERY_TIMEOUT = 1000 * 10;
	private static final int MAX_SERVICE_DISCOVERY_FAIL_COUNT = 2;
	/**
	 * Steps run by nextInitStep in ascending order, one per callback; initStep is compared against
	 * these values.
	 */
	private static final int INIT_GET_POWER_ON_SESSION = 0;
	private static final int INIT_DOUBLE_CHECK_POWER_ON = 1;
	private static final int INIT_GET_SERIAL_NUMBER = 2;
	private static final int INIT_GET_TIME = 3;
	private static final int INIT_ENABLE_NOTIFICATIONS = 4;
	private static final int INIT_GET_DATA = 5;
	/**
	 * Byte offsets into the raw advertisement array; the constructor reads one type byte at 22 and
	 * a two-byte value at 23 and 24.
	 */
	private static final int MANUFACTURE_RECORD_AD_TYPE_INDEX = 22;
	private static final int MANUFACTURE_NAME_INDEX = 23;
	/**
	 * Holds Arrays.toString of the advertisement bytes, for example "[2, 1, 6]", or "null" when no
	 * data was given. It is copied into the timer just before the sync save.
	 */
	public String scanRecord;
	/**
	 * First two bytes of the power-on counter characteristic. pullSkierData uses it as an upper
	 * bound for the start location.
	 */
	public int powerOnSession;
	/**
	 * Reset to 0 by initialize() and incremented once per data notification.
	 */
	public int syncedPacketCount;
	public long reconnectDeathTime = 0;
	/**
	 * Armed by disconnect() for 6 s. It is cancelled when the DISCONNECTED callback clears
	 * connectionHandler, so it only runs if that callback never arrives.
	 */
	private Runnable disconnectionTimer = new Runnable() {
		@Override
		public void run() {
			// This runs if mGatt.disconnect was called but the disconnect never completed
			Log.e(TAG, "Disconnect timeout");
			if (mGatt != null) {
				mGatt.close();
				mGatt = null;
			}
			mConnectionState = ConnectionState.DISCONNECTED;
			postConnectionUpdate();
		}
	};
	/**
	 * Fires if connect() got no connected state within 6 s. It retries the same connect up to 5
	 * times, 500 ms apart. After the fifth retry it resets the count, closes the handle and reports
	 * DISCONNECTED.
	 */
	private Runnable connectionTimer = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "Connection timeout");
			if (mGatt != null) {
				mGatt.disconnect();
				// reconnectionCount is shared with the reconnect-after-drop path in
				// updateConnectionState, so retries from either path count toward the same limit
				// of 5.
				if (BrowerDevice.this.reconnectionCount < RECONNECTION_COUNT_MAX) {
					BrowerDevice.this.reconnectionCount++;
					connectionHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// connect() accepts CONNECTING, so this retry passes its state check.
							// It closes the old handle before opening a new one.
							connect();
						}
					}, 500);
					return;
				}
				BrowerDevice.this.reconnectionCount = 0;
				mGatt.close();
				mGatt = null;
			}
			mConnectionState = ConnectionState.DISCONNECTED;
			postConnectionUpdate();
		}
	};
	/**
	 * Four handlers on the main looper, kept apart because each removeCallbacksAndMessages(null)
	 * call clears only its own queue. connectionHandler holds the connect and disconnect timers,
	 * the 500 ms retry and the 250 ms init delay. timeoutHandler holds only the operation
	 * watchdog, and syncTimeoutHandler only the end-of-sync timer.
	 */
	private Handler connectionHandler;
	private Handler reconnectHandler;
	private Handler timeoutHandler;
	private Handler syncTimeoutHandler;
	private BrowerTimer browerTimer;
	/**
	 * Counts empty service discoveries since the last successful connect; reset to 0 in
	 * updateConnectionState.
	 */
	private int discoveryFailCount;
	private int reconnectionCount;
	/**
	 * Last two bytes of the power-on counter, stored on each read of it.
	 */
	private int powerOnSessionLocation;
	private ConnectionState mConnectionState;
	private BluetoothGatt mGatt;
	private BluetoothDevice mDevice;
	private BluetoothGattService mGattService;
	private BluetoothGattService mGattSerialNumberService;
	private BluetoothGattCharacteristic timeBaseChar;
	private BluetoothGattCharacteristic skierDataChar;
	private BluetoothGattCharacteristic powerOnCounterChar;
	private BluetoothGattCharacteristic serialNumberChar;
	private String mAddress;
	private String mBroadcastName;
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BrowerDevice.this.updateConnectionState(gatt, status, newState);
		}

		@Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			stopTimeout();

			// A callback may come from a handle other than mGatt. It is adopted only when mGatt is
			// null and the addresses match, ignoring case.
			if(gatt != mGatt) {
				if(gatt == null) {
					Log.e(TAG, "onServicesDiscovered - gatt argument was null");
				} else {
					Log.e(TAG, "onServicesDiscovered - gatts don't match");
					if(gatt.getDevice().getAddress().equalsIgnoreCase(getAddress()) && mGatt == null) {
						mGatt = gatt;
					}
				}
			}

			// Cancel any outstanding connection timer
			connectionHandler.removeCallbacksAndMessages(null);

			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "WARNING: onServicesDiscovered returned status " + status);
				if (mGatt != null)
					mGatt.disconnect();
				return;
			}

			setupServices();
		}

		@Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.v(TAG, "onDescriptorWrite");
			// Only the notification-enable write of step 4 is expected here; it moves the sequence
			// on to the data request.
			if (mConnectionState == ConnectionState.INITIALIZING) {
				nextInitStep();
			}
		}

		@Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.v(TAG, "onCharacteristicChanged");
			if (mConnectionState == ConnectionState.CONNECTING) {
				nextInitStep();
			} else if (characteristic == skierDataChar) {
				syncedPacketCount++;
				Log.v(TAG, "Incoming notification: " + ByteUtils.bytesToHex(characteristic.getValue(), true));
				byte[] bytes = characteristic.getValue();
				PacketUtils.parse(bytes, browerTimer, BrowerDevice.this);
				// After 1 second without notification packets, save and disconnect.
				syncTimeoutHandler.removeCallbacksAndMessages(null);
				syncTimeoutHandler.postDelayed(new Runnable() {
					@Override public void run() {
						browerTimer.scanRecord = scanRecord;
						browerTimer.save();
						disconnect();
					}
				}, 1000);
			}
		}

		@Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
																								int status) {
			stopTimeout();
			Log.v(TAG, "onCharacteristicWrite: " + status);
			// A completed write to the data characteristic ends the pull, and after a successful one
			// the next connection pulls incrementally.
			if (characteristic == skierDataChar) {
				pullingSkierData = false;
				if (status == BluetoothGatt.GATT_SUCCESS) Prefs.setPullAllData(false);
			}
		}

		@Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
																							 int status) {
			// Clears the 4 s watchdog armed by nextInitStep for this read.
			stopTimeout();
			Log.v(TAG, "onCharacteristicRead: " + status);
			byte[] bytes = characteristic.getValue();
			// The read is handled even when the value is too short; nextInitStep below still runs,
			// so initialization is not held up by one bad value.
			if (characteristic == powerOnCounterChar) {
				if (bytes == null || bytes.length < 4) {
					Log.e(TAG, "Power on counter value too short");
				} else {
					// Two bytes each, by position: bytes 2 and 3 give the location and bytes 0 and
					// 1 the session. Both steps 0 and 1 read this, so the second read overwrites
					// the first.
					powerOnSessionLocation = ByteUtils.getUint(bytes[2], bytes[3]);
					powerOnSession = ByteUtils.getUint(bytes[0], bytes[1]);
					browerTimer.save();
				}
			} else if (characteristic == timeBaseChar && (bytes == null || bytes.length < 4)) {
				Log.e(TAG, "Time base value too short");
			} else if (characteristic == timeBaseChar) {
				// The four bytes are read as a millisecond count. Subtracting it from the current
				// time gives the logged start instant, but setStartDateTime receives the raw
				// count.
				int baseTime = ByteUtils.getUint(bytes[0], bytes[1], bytes[2], bytes[3]);
				Log.i(TAG, "Base Time: " + baseTime);
				Instant now = Instant.now();
				Instant timerStart = now.minusMillis(baseTime);
				Log.i(TAG, "|   DateTime: " + timerStart.toString());
				browerTimer.setStartDateTime(baseTime);
				browerTimer.save();
			} else if (characteristic == serialNumberChar) {
				// The serial is stored as lowercase hex of the raw value, for example bytes 0x0A
				// 0xB1 give "0ab1".
				String serial = ByteUtils.bytesToHex(characteristic.getValue(), false).toLowerCase();
				Log.d(TAG, "serialNumber: " + serial);
				browerTimer.serialNumber = serial;
				browerTimer.save();
				Log.i(TAG, "Got serial number: " + serial);
			}
			if (mConnectionState == ConnectionState.INITIALIZING) {
				nextInitStep();
			}
		}
	};
	private boolean pullingSkierData;
	private int initStep;


	/**
	 * Sets up a device found by scan. It loads or creates its BrowerTimer, sets scanRecordType
	 * from the advertisement and saves the timer. preferredName is overwritten with the broadcast
	 * name on every construction.
	 */
	public BrowerDevice(BluetoothDevice device, byte[] advertData) {
		connectionHandler = new Handler(Looper.getMainLooper());
		reconnectHandler = new Handler(Looper.getMainLooper());
		timeoutHandler = new Handler(Looper.getMainLooper());
		syncTimeoutHandler = new Handler(Looper.getMainLooper());
		mConnectionState = ConnectionState.DISCONNECTED;
		mDevice = device;
		mAddress = mDevice.getAddress();
		mBroadcastName = device.getName();
		if (mBroadcastName == null) {
			mBroadcastName = "";
		}
		browerTimer = BrowerTimer.getTimerForDevice(this);
		if (browerTimer == null) {
			browerTimer = new BrowerTimer();
			browerTimer.address = mAddress;
		}
		// Needs at least 25 bytes so index 24 exists. scanRecordType becomes 1 when byte 22 is
		// 0xFF or bytes 23 and 24 combine to 0xFFFF; shorter or null data gives 0.
		if (advertData != null && advertData.length > MANUFACTURE_NAME_INDEX + 1) {
			int manuDataType = ByteUtils.getUint(advertData[MANUFACTURE_RECORD_AD_TYPE_INDEX]);
			int manuName = ByteUtils.getUint(advertData[MANUFACTURE_NAME_INDEX], advertData[MANUFACTURE_NAME_INDEX + 1]);
			if (manuDataType == 0xFF || manuName == 0xFFFF) {
				browerTimer.scanRecordType = 1;
			} else {
				browerTimer.scanRecordType = 0;
			}
		} else {
			browerTimer.scanRecordType = 0;
		}

		browerTimer.preferredName = mBroadcastName;
		browerTimer.save();

		scanRecord = Arrays.toString(advertData);
	}

	/**
	 * Address-only instance that sets up no handlers, device or timer. connect() throws on it
	 * because mDevice is null.
	 */
	public BrowerDevice(String address) {
		mAddress = address;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mDevice;
	}

	public String getBroadcastName() {
		return mBroadcastName;
	}

	public String getFriendlyName() {
		if (browerTimer.preferredName == null || browerTimer.preferredName.isEmpty()) {
			return mBroadcastName;
		}
		return browerTimer.preferredName;
	}

	public BrowerTimer getBrowerTimer() {
		return browerTimer;
	}

	public String getAddress() {
		return mAddress;
	}

	/**
	 * Fallback order is broadcast name, then preferred name, then address. For example, with an
	 * empty broadcast name and an empty preferredName, getFriendlyName returns the empty broadcast
	 * name and the address is used.
	 */
	public String getUserVisibleName() {
		String name = getBroadcastName();
		if (name == null || name.isEmpty()) {
			name = getFriendlyName();
		}
		if (name == null || name.isEmpty()) {
			name = getAddress();
		}
		return name;
	}

	/**
	 * Identity is the address string, compared case-sensitively here, unlike the case-insensitive
	 * comparisons in the GATT callbacks.
	 */
	@Override public boolean equals(Object other) {
		if (other instanceof BrowerDevice) {
			return ((BrowerDevice) other).mAddress.equals(mAddress);
		}

		return false;
	}

	/* Connect to the device */
	public boolean connect() {
		if (mDevice == null) {
			throw new NullPointerException(
				"Cannot start connection; BluetoothDevice is null for the specified BrowerDevice");
		}
		// CONNECTING is allowed so the connection timer's retries can call connect() again; any
		// later state returns false without side effects.
		if (mConnectionState != ConnectionState.DISCONNECTED &&
				mConnectionState != ConnectionState.CONNECT_QUEUED &&
				mConnectionState != ConnectionState.CONNECTING) {
			Log.e(TAG, "Connect called in invalid state: " + mConnectionState.name());
			return false;
		}

		mConnectionState = ConnectionState.CONNECTING;
		browerTimer.lastConnectTime = System.currentTimeMillis();
		browerTimer.save();
		postConnectionUpdate();

		//Check the connection timeout
		connectionHandler.postDelayed(connectionTimer, CONNECT_TIMEOUT);

		// Any earlier handle is closed before the new one is opened, so only one client exists per
		// device.
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
			mGattService = null;
			mGattSerialNumberService = null;
		}


		// autoConnect is false, so the system makes one direct connection attempt rather than
		// waiting in the background.
		mGatt = mDevice.connectGatt(BrowerApp.getContext(), false, gattCallback);
		if (mGatt == null) {
			Log.e("DEBUG", "Gatt was null after calling connectGatt");
		}

		return true;
	}

	/* Disconnect from a device */
	public void disconnect() {
		Log.d(TAG, "disconnect()");
		// From DISCONNECTED or CONNECT_QUEUED, the state is forced to DISCONNECTED and no update
		// is posted unless mGatt is null. Setting DISCONNECTING otherwise makes the later
		// DISCONNECTED callback take the path that does not reconnect.
		if (mConnectionState == ConnectionState.DISCONNECTED ||
				mConnectionState == ConnectionState.CONNECT_QUEUED) {
			Log.w(TAG, "Disconnect called in invalid state: " +
					mConnectionState.name());
			mConnectionState = ConnectionState.DISCONNECTED;
		} else {
			mConnectionState = ConnectionState.DISCONNECTING;
			postConnectionUpdate();
		}

		if (mGatt != null) {
			// After 6 seconds, count it as failed
			connectionHandler.postDelayed(disconnectionTimer, DISCONNECT_TIMEOUT);
			mGatt.disconnect();
		} else {
			Log.w(TAG, " | Gatt null during disconnect call");
			mConnectionState = ConnectionState.DISCONNECTED;
			// With no handle no callback will arrive, so pending connect, retry and init runnables
			// are dropped here.
			connectionHandler.removeCallbacksAndMessages(null);
			postConnectionUpdate();
		}
	}

	public void postConnectionUpdate() {
		Bus.postSticky(new ConnectionEvent(this));
	}

	private void updateConnectionState(BluetoothGatt gatt, int status, int newState) {
		stopTimeout();

		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.e(TAG, "WARNING: onConnectionStateChange returned status " + status);
		}

		if(gatt != mGatt) {
			if(gatt == null) {
				Log.e(TAG, "onConnectionStateChange - gatt argument was null");
			} else {
				Log.e(TAG, "onConnectionStateChange - gatts don't match");
				if(gatt.getDevice().getAddress().equalsIgnoreCase(getAddress()) && mGatt == null) {
					mGatt = gatt;
				}
			}
		}

		switch (newState) {
			case BluetoothProfile.STATE_DISCONNECTED:
				// Duplicate CONNECTED or DISCONNECTED events return early, before the shared
				// update is posted.
				if (mConnectionState == ConnectionState.DISCONNECTED) {
					// Ignore a duplicate disconnect event
					return;
				}
				Log.i(TAG, "Disconnected " + mAddress + " | Previous state: " +
						mConnectionState.name());
				pullingSkierData = false;
				break;
			case BluetoothProfile.STATE_CONNECTED:
				if (mConnectionState == ConnectionState.CONNECTED) {
					return;
				}
				Log.i(TAG, "Connected " + mAddress + " | Previous state: " +
						mConnectionState.name());
				pullingSkierData = false;
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				Log.i(TAG, "Disconnecting " + mAddress + " | Previous state: " +
						mConnectionState.name());
				break;
			case BluetoothProfile.STATE_CONNECTING:
				Log.i(TAG, "Connecting " + mAddress + " | Previous state: " +
						mConnectionState.name());
				break;
		}

		// A connected event with a failed status falls through to only posting an update;
		// discovery starts only on success, under a 10 s watchdog.
		if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
			reconnectionCount = 0;
			connectionHandler.removeCallbacksAndMessages(null);
			discoveryFailCount = 0;
			startTimeout(SERVICE_DISCOVERY_TIMEOUT);
			mGatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			//Cancel any connect or disconnect timeouts
			connectionHandler.removeCallbacksAndMessages(null);
			if (mGatt != null) {
				mGatt.close();
				mGatt = null;
			}
			mGattService = null;
			mGattSerialNumberService = null;
			// A drop that was not requested reconnects by scanning after 1 s. For example, a
			// device lost while CONNECTED with reconnectionCount 2 sets it to 3 and schedules a
			// scan; after 5 such drops the count resets and no scan is scheduled.
			boolean wasConnectedOrConnecting = mConnectionState == ConnectionState.CONNECTED ||
					mConnectionState == ConnectionState.CONNECT_QUEUED ||
					mConnectionState == ConnectionState.CONNECTING;
			if (wasConnectedOrConnecting && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
				if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					mConnectionState = ConnectionState.DISCONNECTED;
					if (reconnectionCount < RECONNECTION_COUNT_MAX) {
						reconnectionCount++;
						// After a short delay, scan and reconnect
						reconnectHandler.postDelayed(new Runnable() {
							@Override public void run() {
								BleManager.scanAndConnectForDefaultDuration();
							}
						}, RECONNECT_DELAY);
					} else {
						reconnectionCount = 0;
						Log.e(TAG, mAddress + " | Reconnect FAILED after" + RECONNECTION_COUNT_MAX + " attempts.");
					}
				}
			} else {
				// DISCONNECTING or DISCONNECT_QUEUED is the expected case for a requested
				// disconnect; any other state is logged as unexpected.
				if (mConnectionState != ConnectionState.DISCONNECTING && mConnectionState != ConnectionState.DISCONNECT_QUEUED) {
					Log.e(TAG, mAddress + " disconnected in state " + mConnectionState.name());
				}
				// We won't reconnect
				reconnectionCount = 0;
				mConnectionState = ConnectionState.DISCONNECTED;
			}
		}
		postConnectionUpdate();
	}

	/**
	 * Called only from a successful discovery. An empty result is retried, and the third empty
	 * result in a row disconnects (count 3 > 2).
	 */
	private void setupServices() {
		mConnectionState = ConnectionState.GETTING_SERVICES;
		postConnectionUpdate();
		List<BluetoothGattService> services = mGatt.getServices();
		Log.i(TAG, "onServicesDiscovered | count: " + services.size());

		if (services.size() < 1) {
			discoveryFailCount++;
			if (discoveryFailCount > MAX_SERVICE_DISCOVERY_FAIL_COUNT) {
				Log.i(TAG, "onServicesDiscovered | Discovery failed more than 2 times. Disconnecting");
				disconnect();
				return;
			}
			Log.e(TAG, "No services found! Running discovery again.");
			startTimeout(SERVICE_DISCOVERY_TIMEOUT);
			// If discovery cannot even start, the new watchdog is stopped at once and the link
			// dropped, rather than waiting 10 s.
			if (!mGatt.discoverServices()) {
				stopTimeout();
				Log.e(TAG, "Call to discover services failed, disconnecting");
				disconnect();
			}
			return;
		}
		for (BluetoothGattService service : services) {
			String uuid = service.getUuid().toString();
			if (uuid.equals(SERVICE_UUID)) {
				mGattService = service;
				skierDataChar = service.getCharacteristic(UUID.fromString(BrowerDevice.SKIER_DATA_UUID));
				timeBaseChar = service.getCharacteristic(UUID.fromString(BrowerDevice.TIME_BASE_UUID));
				powerOnCounterChar = service.getCharacteristic(UUID.fromString(BrowerDevice.POWER_ON_COUNTER_UUID));
			} else if (uuid.equals(SERIAL_NUM_SERVICE_UUID)) {
				mGattSerialNumberService = service;
				serialNumberChar = service.getCharacteristic(UUID.fromString(BrowerDevice.SERIAL_NUMBER_UUID));
				Log.i(TAG, "Found serial number char: " + serialNumberChar);
			}
		}

		// The data, time and power-on characteristics are required, but the serial number one is
		// optional. If a required one is missing, a problem is reported and initialization never
		// starts.
		if ((mGatt == null || skierDataChar == null || timeBaseChar == null ||
				powerOnCounterChar == null)) {
			BleManager.bluetoothProblemDetected();
		} else {
			
			// Start initialization after a short delay
			connectionHandler.postDelayed(new Runnable() {
				@Override public void run() {
					mConnectionState = ConnectionState.INITIALIZING;
					postConnectionUpdate();
					BrowerDevice.this.initialize();
				}
			}, 250);
		}
	}

	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	/**
	 * Starts the chain at step 0. Later steps run only from read and descriptor-write callbacks
	 * while the state is INITIALIZING.
	 */
	private void initialize() {
		initStep = 0;
		syncedPacketCount = 0;
		nextInitStep();
	}

	/**
	 * Issues the operation for the current step, then increments initStep. For example, with no
	 * serial characteristic step 2 increments to 3 and falls through to the time read, so initStep
	 * ends at 4. Step 5 issues the data request and falls through to default, marking the device
	 * CONNECTED.
	 */
	private void nextInitStep() {
		// Each step arms the 4 s watchdog, which the matching callback clears.
		startTimeout(TIMEOUT_DEFAULT);
		switch (initStep) {
			case INIT_GET_POWER_ON_SESSION: // Get Power on session
			case INIT_DOUBLE_CHECK_POWER_ON: // Get power on session
				mGatt.readCharacteristic(powerOnCounterChar);
				break;
			case INIT_GET_SERIAL_NUMBER: // Get process serial number
				if (serialNumberChar != null) {
					mGatt.readCharacteristic(serialNumberChar);
					break;
				}
				// No serial number characteristic: go straight on to the time read.
				initStep++;
			case INIT_GET_TIME: // Get time
				mGatt.readCharacteristic(timeBaseChar);
				break;
			case INIT_ENABLE_NOTIFICATIONS: // Enable Notifications
				boolean notificationsEnabled = mGatt.setCharacteristicNotification(skierDataChar, true);
				Log.i(TAG, "Notifications enabled " + notificationsEnabled);
				BluetoothGattDescriptor descriptor = skierDataChar.getDescriptor(UUID.fromString(BrowerDevice.NOTIFY_UUID));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mGatt.writeDescriptor(descriptor);
				break;
			case INIT_GET_DATA:
				if (Prefs.getPullAllData()) {
					pullAllData();
				} else {
					pullSkierData();
				}
			default:
				stopTimeout();
				mConnectionState = ConnectionState.CONNECTED;
				postConnectionUpdate();
		}
		initStep++;
	}

	/**
	 * Requests stored records from a start location up to location 500. The start is clamped to
	 * powerOnSession: for example, lastMemLoc 120 with powerOnSession 80 requests from 80, and 80
	 * is saved as the new lastMemLoc.
	 */
	public void pullSkierData() {
		// The flag is cleared by the write callback or by a connect or disconnect state change.
		if (pullingSkierData) return;

		pullingSkierData = true;
		int memoryStart = browerTimer.lastMemLoc;
		if (memoryStart > powerOnSession) {
			memoryStart = powerOnSession;
		}
		int lastMemory = 500;
		// Values are cast to short, keeping only the low 16 bits.
		byte[] memStart = ByteUtils.shortToBytes((short) memoryStart);
		browerTimer.lastMemLoc = memoryStart;
		browerTimer.save();
		byte[] memEnd = ByteUtils.shortToBytes((short) lastMemory);
		// Request frame of seven bytes: two fixed leading bytes, start and end locations as two
		// bytes each from shortToBytes, then a fixed trailing byte.
		skierDataChar.setValue(new byte[]{0x55, 0x01, memStart[0], memStart[1], memEnd[0], memEnd[1], (byte) 0xAA});
		startTimeout(TIMEOUT_DEFAULT);
		mGatt.writeCharacteristic(skierDataChar);
		int start = browerTimer.lastMemLoc + 1;
		Log.i(TAG, String.format("Requesting memory locations %s to %s", start, lastMemory));
	}

	/**
	 * Same frame as pullSkierData but always from location 1 to 500. Unlike that method, it does
	 * not check pullingSkierData first.
	 */
	public void pullAllData() {
		pullingSkierData = true;
		browerTimer.setNeedsShallowSync();
		byte[] memStart = ByteUtils.shortToBytes((short) 1);
		byte[] memEnd = ByteUtils.shortToBytes((short) 500);
		skierDataChar.setValue(new byte[]{0x55, 0x01, memStart[0], memStart[1], memEnd[0], memEnd[1], (byte) 0xAA});
		startTimeout(TIMEOUT_DEFAULT);
		mGatt.writeCharacteristic(skierDataChar);

		Log.i(TAG, "Pulling all data from " + browerTimer.address);
	}

	/**
	 * Only one watchdog is pending at a time: each call replaces the previous one, and any fired
	 * watchdog calls disconnect().
	 */
	protected void startTimeout(long timeoutMillis) {
		stopTimeout();
		timeoutHandler.postDelayed(mTimeoutRunnable, timeoutMillis);
	}

	protected void stopTimeout() {
		timeoutHandler.removeCallbacksAndMessages(null);
	}

	Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "Timeout happened");
			disconnect();
		}
	};

	/**
	 * Listed in the order a normal connection passes through them, from DISCONNECTED through
	 * GETTING_SERVICES and INITIALIZING to CONNECTED, then the two disconnect states.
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
}
