/*
 * Scans for BLE timers, lists them and connects to the one the user taps. onCreate pauses
 * autoconnect through the bus and starts a scan. ScanStatusEvent handling switches between the
 * scanning, scan-again and no-timers views. DeviceDiscoveredEvent handling merges found devices
 * into the adapter by address. Tapping an in-range entry, or pressing back, stops scanning and
 * posts the matching unpause before leaving.
 */
package com.zalrivia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.ble.BleManager;
import com.zalrivia.ble.BrowerDevice;
import com.zalrivia.ble.events.AutoconnectPauseEvent;
import com.zalrivia.ble.events.DeviceDiscoveredEvent;
import com.zalrivia.ble.events.ScanStatusEvent;
import com.zalrivia.bus.Bus;
import com.zalrivia.preferences.Prefs;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends Activity {
	private static final String TAG = ScanActivity.class.getSimpleName();
	LinearLayout llNoTimers, llScanning;
	TextView tvScanAgain;
	ListView scanList;
	ScanAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before the content view is set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		scanList = (ListView)findViewById(R.id.scanList);
		llNoTimers = (LinearLayout)findViewById(R.id.llNoTimersFound);
		llScanning = (LinearLayout)findViewById(R.id.llScanning);
		tvScanAgain = (TextView)findViewById(R.id.tvScanAgain);

		adapter = new ScanAdapter(this);
		scanList.setAdapter(adapter);
		scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BrowerDevice device = adapter.getItem(position);
				// The saved-timer placeholder has no Bluetooth device until it is discovered, so
				// tapping it while it is out of range does nothing.
				if(device.getBluetoothDevice() != null) {
					BleManager.stopScanning();
					device.getBrowerTimer().setNeedsFullSync();
					BleManager.connectDevice(device);
					cleanup();
					finish();
				}
			}
			
		});
		Bus.registerSticky(this);
		// Autoconnect stays paused while this screen is open; cleanup posts the matching false on
		// both exit paths, a tap and back.
		Bus.post(new AutoconnectPauseEvent(true));
		scan(null);
	}

	@Override
	public void onBackPressed() {
		cleanup();
		super.onBackPressed();
	}

	void cleanup() {
		BleManager.stopScanning();
		Bus.post(new AutoconnectPauseEvent(false));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bus.unregister(this);
	}

	public void scan(View v) {
		BleManager.askToEnableBLE();
		// Any running scan is stopped first, so a new one replaces it.
		BleManager.stopScanning();
		boolean started = BleManager.scanAndConnectForDefaultDuration();
		if(started) {
			// A started scan begins with a fresh list, seeded with the saved timer's address so
			// that timer is listed even before it is found.
			adapter.devices = new ArrayList<BrowerDevice>();
			if(Prefs.hasDevice()) {
				adapter.devices.add(new BrowerDevice(Prefs.getSelectedTimerAddress()));
			}
			adapter.notifyDataSetChanged();
		} else {
			// If the scan did not start, the idle views are shown at once, as when a scan stops.
			tvScanAgain.setVisibility(View.VISIBLE);
			llScanning.setVisibility(View.GONE);
			llNoTimers.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
		}
	}

	public void onEventMainThread(ScanStatusEvent event) {
		switch(event.status) {
			case SCAN_STARTED:
				tvScanAgain.setVisibility(View.GONE);
				llScanning.setVisibility(View.VISIBLE);
				llNoTimers.setVisibility(View.GONE);
				break;
			case SCAN_STOPPED:
				tvScanAgain.setVisibility(View.VISIBLE);
				llScanning.setVisibility(View.GONE);
				// The no-timers message appears only when the list is empty; for example, with
				// just the saved-timer placeholder listed it stays hidden.
				llNoTimers.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
				break;
		}
	}
	
	public void onEventMainThread(DeviceDiscoveredEvent event) {
		// Devices are matched by address. A found device replaces a placeholder that has no
		// Bluetooth device, a repeat of a real entry is ignored, and a new address is appended.
		for(int i = 0; i < adapter.devices.size(); i++) {
			BrowerDevice device = adapter.devices.get(i);

			if(device.getAddress().equals(event.device.getAddress())) {
				if(device.getBluetoothDevice() == null) {
					adapter.devices.set(i, event.device);
					adapter.notifyDataSetChanged();
				}
				return;
			}
		}
		adapter.devices.add(event.device);
		adapter.notifyDataSetChanged();
	}

	private class ScanAdapter extends BaseAdapter {
		LayoutInflater inflater;
		/**
		 * Replaced by scan() on each started scan rather than cleared.
		 */
		List<BrowerDevice> devices = new ArrayList<BrowerDevice>();

		public ScanAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public BrowerDevice getItem(int position) {
			// Positions past the end give null instead of throwing.
			return position >= devices.size() ? null : devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView == null ? inflater.inflate(R.layout.view_scan_item, parent, false) : convertView;
			TextView tvScanName = (TextView)v.findViewById(R.id.tvScanName);
			TextView tvSelectedTimerField = (TextView)v.findViewById(R.id.tvSelectedTimerField);
			BrowerDevice device = getItem(position);
			// Alpha is reset first because a recycled row may still carry the 0.3 dimming from the
			// saved timer.
			tvSelectedTimerField.setAlpha(1.0f);
			tvScanName.setAlpha(1.0f);
			v.setAlpha(1.0f);
			// The saved timer shows its selection and range status and is dimmed to 0.3 alpha when
			// not in range. Its placeholder has no timer record, so it is named by its address.
			if(device.getAddress().equals(Prefs.getSelectedTimerAddress())) {
				tvSelectedTimerField.setVisibility(View.VISIBLE);
				final boolean inRange = device.getBluetoothDevice() != null;
				tvSelectedTimerField.setText("Selected - " + (inRange ? "In Range" : "Not in Range"));
				tvScanName.setText(inRange ? device.getUserVisibleName() : device.getAddress());
				v.setAlpha(inRange ? 1.0f : 0.3f);
			} else {
				tvSelectedTimerField.setVisibility(View.GONE);
				tvScanName.setText(device.getUserVisibleName());
			}

			return v;
		}
	}
}
