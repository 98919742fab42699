/*
 * Shows the stored timers. The selected timer, whose address comes from Prefs, is drawn in its own
 * header row and left out of the list below it. Tapping a list row scans for that timer and
 * connects to it. Tapping the header disconnects if the last ConnectionEvent says connected, and
 * otherwise scans and connects. Scan and connection events from Bus, handled between onResume and
 * onPause, rebuild the view through refresh() and then overwrite the header's name, status text
 * and colour. With no stored timers, the selection is cleared and only the add prompt is shown,
 * which opens ScanActivity.
 */
package com.zalrivia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.activity.ScanActivity;
import com.zalrivia.ble.BleManager;
import com.zalrivia.ble.BrowerDevice;
import com.zalrivia.ble.events.ConnectionEvent;
import com.zalrivia.ble.events.ScanStatusEvent;
import com.zalrivia.bus.Bus;
import com.zalrivia.database.BrowerTimer;
import com.zalrivia.preferences.Prefs;

import java.util.Iterator;
import java.util.List;

public class ConnectionFragment extends Fragment {

    LinearLayout llAddTimer;
    LinearLayout llTimerContainer;
    LinearLayout llSelectedTimerContainer;
    TextView tvAddTimer;
    TextView tvTimerName;
    TextView tvTimerStatus;
    ListView deviceList;
    TimerAdapter adapter;

    /**
     * Shared by the add-timer layout and its label, so tapping either opens the scan screen.
     */
    View.OnClickListener addTimerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().startActivity(new Intent(getActivity(), ScanActivity.class));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_example, container, false);

        llAddTimer = (LinearLayout) v.findViewById(R.id.llAddTimer);
        llTimerContainer = (LinearLayout) v.findViewById(R.id.llTimerContainer);
        llSelectedTimerContainer = (LinearLayout) v.findViewById(R.id.llSelectedTimerContainer);
        tvAddTimer = (TextView) v.findViewById(R.id.tvAddTimer);
        deviceList = (ListView) v.findViewById(R.id.lvTimerList);

        tvTimerName = (TextView) v.findViewById(R.id.tvTimerName);
        tvTimerStatus = (TextView) v.findViewById(R.id.tvTimerStatus);

        adapter = new TimerAdapter(getActivity());
        deviceList.setAdapter(adapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BrowerTimer timer = adapter.getItem(position);
                // Connects by the stored address of the tapped timer; the list never holds the
                // selected timer, because refresh() removes it.
                BleManager.scanAndConnect(timer.address);
            }
        });

        llAddTimer.setOnClickListener(addTimerClickListener);
        tvAddTimer.setOnClickListener(addTimerClickListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // Registration comes after refresh(), so event handlers always write to views that
        // refresh() has already set up.
        Bus.registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no events are handled while the fragment is
        // paused.
        Bus.unregister(this);
    }

    /**
     * Scan statuses other than these two leave the status text unchanged.
     */
    public void onEventMainThread(ScanStatusEvent event) {
        if (event.status == ScanStatusEvent.ScanStatus.SCAN_STARTED) {
            refresh();
            tvTimerStatus.setText("SCANNING");
        } else if (event.status == ScanStatusEvent.ScanStatus.SCAN_FINISHED_NOT_FOUND) {
            refresh();
            tvTimerStatus.setText("TIMER NOT FOUND | TAP TO SCAN AGAIN");
        }
    }

    public void onEventMainThread(ConnectionEvent event) {
        // refresh() sets the header name from the stored preferred name; the lines after it
        // replace that with the device's friendly name.
        refresh();

        tvTimerName.setText(event.device.getFriendlyName());
        tvTimerStatus.setText(event.device.getConnectionState().name());
        // CONNECTED shows blue with a disconnect hint. DISCONNECTED sets its own text and falls
        // into the grey case. Every other state shows its enum name on grey.
        switch (event.device.getConnectionState()) {
            case CONNECTED:
                llSelectedTimerContainer.setBackgroundColor(getResources().getColor(R.color.MainBlue));
                tvTimerStatus.append(" (tap to disconnect)");
                break;
            case DISCONNECTED:
                tvTimerStatus.setText("TAP TO CONNECT");
                // falls through
            default:
                llSelectedTimerContainer.setBackgroundColor(getResources().getColor(R.color.HeaderGray));
                break;
        }
    }

    private void refresh() {
        boolean hasSelectedTimer;
        String selectedAddress = Prefs.getSelectedTimerAddress();
        // A null or empty stored address both count as no selection.
        hasSelectedTimer = selectedAddress != null && !selectedAddress.isEmpty();

        List<BrowerTimer> timers = BrowerTimer.listAll(BrowerTimer.class);
        boolean hasTimers = timers != null && timers.size() > 0;

        if (hasTimers) {
            llTimerContainer.setVisibility(View.VISIBLE);
            llAddTimer.setVisibility(View.GONE);

            if (hasSelectedTimer) {
                llSelectedTimerContainer.setVisibility(View.VISIBLE);

                // the selected timer is shown separately, so it is taken out of the list
                for (Iterator<BrowerTimer> iterator = timers.iterator(); iterator.hasNext(); ) {
                    final BrowerTimer timer = iterator.next();
                    if (selectedAddress.equals(timer.address)){
                        iterator.remove();

                        tvTimerName.setText(timer.preferredName);
                        // The listener captures this timer, so a tap reconnects to it even if the
                        // selection changes later. Each refresh installs a new listener.
                        llSelectedTimerContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The connection state is read from the last sticky
                                // ConnectionEvent; with none yet, a tap scans and connects.
                                ConnectionEvent ce = Bus.getDefault().getStickyEvent(ConnectionEvent.class);
                                if (ce != null && ce.device.getConnectionState() == BrowerDevice.ConnectionState.CONNECTED)
                                    BleManager.disconnect();
                                else
                                    BleManager.scanAndConnect(timer.address);
                            }
                        });
                        break;
                    }
                }
            } else
                llSelectedTimerContainer.setVisibility(View.GONE);

            // The adapter gets the list after the selected timer has been removed.
            adapter.updateList(timers);

        } else {
            // Clears a stale selection, so later refreshes find no selected address until one is
            // chosen again.
            Prefs.setSelectedTimerAddress("");
            llTimerContainer.setVisibility(View.GONE);
            llAddTimer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds no list until updateList is called, so it reports zero rows until then.
     */
    private class TimerAdapter extends BaseAdapter {

        List<BrowerTimer> devices;
        LayoutInflater inflater;

        public TimerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public BrowerTimer getItem(int position) {
            // Positions past the end return null instead of throwing.
            return devices != null && position < devices.size() ? devices.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.view_session_header, parent, false);

            BrowerTimer device = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvText)).setText(device.preferredName);

            return convertView;
        }

        public void updateList(List<BrowerTimer> deviceList) {
            this.devices = deviceList;
            notifyDataSetChanged();
        }
    }
}
