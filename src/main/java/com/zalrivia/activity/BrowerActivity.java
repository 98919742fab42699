/*
 * Shows the racer history list grouped under sticky headers and keeps it current from two sources:
 * a paged server download and a Bluetooth sync with the selected timer. A pull or programmatic
 * refresh calls downloadFromServer, which pauses Bluetooth and counts outstanding requests in
 * activeDownloadRequests. When that count returns to zero, it hands off to syncFromBluetooth and
 * shows the download result for two seconds. updateRefreshStatus is the one place that sets the
 * status text and switches the spinner off. Connection, sync, scan, upload and adapter-state
 * events from the bus all route through it while the activity stays registered, from onCreate to
 * onDestroy.
 */
package com.zalrivia.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.adapters.RacerHistoryAdapter;
import com.zalrivia.adapters.views.ListItemClickInterface;
import com.zalrivia.ble.BleManager;
import com.zalrivia.ble.SyncManager;
import com.zalrivia.ble.events.AutoconnectPauseEvent;
import com.zalrivia.ble.events.AutoconnectStartOrStopEvent;
import com.zalrivia.ble.events.BLEAdapterStateEvent;
import com.zalrivia.ble.events.ConnectionEvent;
import com.zalrivia.ble.events.ScanStatusEvent;
import com.zalrivia.bus.Bus;
import com.zalrivia.bus.events.RefreshHeaderEvent;
import com.zalrivia.bus.events.UploadEvent;
import com.zalrivia.bus.events.UserActivityEvent;
import com.zalrivia.database.BrowerTimer;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;
import com.zalrivia.dialog.SessionEditDialog;
import com.zalrivia.network.NetworkAdapter;
import com.zalrivia.network.NetworkQueueManager;
import com.zalrivia.network.RemoteRacerData;
import com.zalrivia.network.RemoteSession;
import com.zalrivia.preferences.Prefs;
import com.zalrivia.util.RetroPagination;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BrowerActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "BrowerActivity";
    /**
     * Number of server requests still in flight: one for the session list plus one for each
     * session's racer data. downloadStopped acts only when the count falls back to zero.
     */
    int activeDownloadRequests = 0;
    Handler downloadStoppedHandler = new Handler();
    /**
     * Mirrors whether the swipe spinner is showing, so setRefreshing is only called when the state
     * actually changes.
     */
    boolean isPullingToRefresh = false;
    View menu;
    View noHistory;
    SwipeRefreshLayout swipeRefreshLayout;
    Spinner sortSpinner;
    TextView tvConnectionStatus;
    RacerHistoryAdapter adapter;
    Boolean downloadWasSuccessful;    //null while no download result is shown
    private boolean active;

    /**
     * Set when this activity opens another screen, or when askToEnableBLE returns true, so the
     * following onResume skips its automatic refresh; onResume clears it again.
     */
    private boolean wasShowingAnotherActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brower);

        tvConnectionStatus = ((TextView) findViewById(R.id.tvConnectionStatus));

        menu = findViewById(R.id.ivMenu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        sortSpinner = (Spinner) findViewById(R.id.spSort);

        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this, R.array.SortTypes, R.layout.sort_spinner_item);
        sortAdapter.setDropDownViewResource(R.layout.sort_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position indexes RacerData.SortType.values() directly, so the
                // entries of R.array.SortTypes must stay in the same order as the enum constants.
                adapter.setSortType(RacerData.SortType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("DEBUG", "on swipe down");
                // When askToEnableBLE returns true, this flag stops the next onResume from
                // starting a second refresh on top of this one.
                if (BleManager.askToEnableBLE()) wasShowingAnotherActivity = true;
                isPullingToRefresh = true;
                onPullToRefresh();
            }
        });

        adapter = new RacerHistoryAdapter(this);
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.racerHistoryList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter records the toggle, then the row view itself is cast to
                // ListItemClickInterface to react; every row view must implement that interface,
                // or the click throws ClassCastException.
                adapter.toggleItem(position);
                ((ListItemClickInterface) view).onItemClick();
            }
        });

        listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView stickyListHeadersListView, View view, int itemPosition, long headerId, boolean isStickied) {
                // The header id is narrowed to int and passed with the timer address of the
                // clicked item and the current sort type, so the dialog works on the group under
                // that header.
                SessionEditDialog dialog = new SessionEditDialog(BrowerActivity.this, (int) headerId, adapter.getRacerDataItem(itemPosition).timerAddress, adapter.getSortType());
                // On dismiss, the posted event comes back to onEventMainThread(RefreshHeaderEvent)
                // in this same activity, which reloads the adapter so any edits appear.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Bus.post(new RefreshHeaderEvent());    //force reload of header
                    }
                });
                dialog.show();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Only a touch scroll collapses expanded rows; fling and idle states
                        // change nothing.
                        adapter.collapseAll();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        noHistory = findViewById(R.id.tvNoHistory);

        refreshAdapter();
        // Registration lasts until onDestroy, so bus events keep updating the status text even
        // while the activity is stopped.
        Bus.registerSticky(this);
    }

    /**
     * Does nothing while a refresh is already showing. Otherwise the spinner and the refresh run
     * on a later turn of the UI thread rather than inside the caller.
     */
    void programmaticallyPullToRefresh() {
        if (!isPullingToRefresh) {
            isPullingToRefresh = true;
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Set again because a refresh in between may have cleared it; the status update
                    // in onPullToRefresh then hides the spinner when nothing starts.
                    isPullingToRefresh = true;
                    swipeRefreshLayout.setRefreshing(true);
                    onPullToRefresh();
                }
            });
        }
    }

    /**
     * Starts the server download, which falls through to a Bluetooth sync when no download is
     * possible. It then recomputes the status so the spinner turns off if nothing started.
     */
    void onPullToRefresh() {
        downloadFromServer();
        updateRefreshStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getAction() != null) {
            // DataImportActivity sets this action after importing a session, so the list reloads
            // to include the new rows.
            if (intent.getAction().equals("Show Imported Session")) {
                refreshAdapter();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Returning from a screen this activity opened skips the automatic refresh, while any
        // other resume starts one. The list is reloaded in both cases.
        if (!wasShowingAnotherActivity) {
            programmaticallyPullToRefresh();
        }
        wasShowingAnotherActivity = false;
        refreshAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Bluetooth adapter-state handler refreshes only while this flag is true, that is,
        // between onStart and onStop.
        active = true;
        Bus.postSticky(new UserActivityEvent(true));
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        Bus.postSticky(new UserActivityEvent(false));
    }

    private void refreshAdapter() {
        adapter.refresh();
        // The empty-history text shows only when the adapter has no rows after the reload.
        noHistory.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);

        updateRefreshStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bus.unregister(this);
    }

    void updateRefreshStatus() {
        boolean isRefreshing = false;
        // The branches below run in priority order: connecting, syncing, manual scan, running
        // download, last download result, upload, auto-connect scan, Bluetooth off. Only the first
        // three and a running download count as refreshing. For example, an upload or an
        // auto-connect scan shows text with no spinner.
        boolean isDownloadingFromServer = activeDownloadRequests > 0;

        boolean bluetoothOn = BleManager.isBluetoothReady();
        if (bluetoothOn && BleManager.isConnecting()) {
            tvConnectionStatus.setText("Connecting BLE...");
            isRefreshing = true;
        } else if (bluetoothOn && BleManager.isConnected()) {
            tvConnectionStatus.setText("Syncing BLE...");
            isRefreshing = true;
        } else if (BleManager.isScanning() && !Prefs.getAutoConnect()) {
            tvConnectionStatus.setText("Scanning BLE...");
            isRefreshing = true;
        } else if (isDownloadingFromServer) {
            tvConnectionStatus.setText("Downloading...");
        } else if (downloadWasSuccessful != null) {
            if (downloadWasSuccessful)
                tvConnectionStatus.setText("Download Complete");
            else
                tvConnectionStatus.setText("Download Failed");
        } else if (NetworkQueueManager.isUploading) {
            tvConnectionStatus.setText("Uploading...");
        } else if (BleManager.isScanning() && Prefs.getAutoConnect()) {
            tvConnectionStatus.setText("Scanning BLE...");
        } else if (!BleManager.isBluetoothReady()) {
            tvConnectionStatus.setText("Bluetooth is Off");
        } else {
            tvConnectionStatus.setText("");
        }

        // The spinner changes only on a state change: it is switched on when work is running
        // without it, and off when it shows with no work left.
        isRefreshing = isRefreshing || isDownloadingFromServer;
        if (isRefreshing && !isPullingToRefresh) {
            isPullingToRefresh = true;
            swipeRefreshLayout.setRefreshing(true);
        } else if (!isRefreshing && isPullingToRefresh) {
            isPullingToRefresh = false;
            swipeRefreshLayout.setRefreshing(false);
            refreshAdapter();       //after killing the PullToRefresh, update data
        }
    }

    protected void showMenu() {
        PopupMenu popup = new PopupMenu(this, menu);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_brower, popup.getMenu());

        MenuItem disableAutoConnect = popup.getMenu().findItem(R.id.action_disable_auto_connect);
        MenuItem enableAutoConnect = popup.getMenu().findItem(R.id.action_enable_auto_connect);
        // Exactly one of the two auto-connect items is visible, chosen by the current preference.
        disableAutoConnect.setVisible(Prefs.getAutoConnect());
        enableAutoConnect.setVisible(!disableAutoConnect.isVisible());

        popup.show();
    }

    /**
     * Reloads rows only, without the empty-view and status update that refreshAdapter also
     * performs.
     */
    public void onEventMainThread(RefreshHeaderEvent e) {
        adapter.refresh();
    }

    public void onEventMainThread(ConnectionEvent e) {
        updateRefreshStatus();
    }

    public void onEventMainThread(SyncManager.SyncEvent e) {
        updateRefreshStatus();
    }

    public void onEventMainThread(ScanStatusEvent e) {
        updateRefreshStatus();
    }

    public void onEventMainThread(UploadEvent e) {
        updateRefreshStatus();
    }

    public void onEventMainThread(BLEAdapterStateEvent e) {
        updateRefreshStatus();
        // A change in adapter state starts a refresh only when Bluetooth is ready and the activity
        // is started; otherwise only the status text updates.
        if (BleManager.isBluetoothReady() && this.active) {
            programmaticallyPullToRefresh();
        }
    }

    void syncFromBluetooth() {
        Log.d(TAG, "syncFromBluetooth()");
        if (BleManager.isBluetoothReady()) {
            if (Prefs.hasDevice()) {
                BrowerTimer timer = BrowerTimer.getTimerForAddress(Prefs.getSelectedTimerAddress());
                // A stored address may have no BrowerTimer row; the shallow sync mark is then
                // skipped and the scan below still runs.
                if (timer != null)
                    timer.setNeedsShallowSync();
            }
            // Any running scan is stopped first. A new timed scan starts here only with
            // auto-connect off; with it on, no scan is started by this method.
            BleManager.stopScanning();
            if (!Prefs.getAutoConnect())
                BleManager.scanAndConnectForDefaultDuration();
        }
        // The pause posted by pauseBluetooth is lifted on every path, even when Bluetooth is not
        // ready.
        Bus.post(new AutoconnectPauseEvent(false));
    }

    void downloadStarted() {
        // Each call must be matched by exactly one downloadStopped call, or the count never
        // returns to zero and the spinner stays on.
        activeDownloadRequests++;
        updateRefreshStatus();
    }

    void downloadStopped(boolean successful) {
        activeDownloadRequests--;
        // Only the last outstanding request runs this block, so downloadWasSuccessful takes the
        // flag from whichever callback finishes last.
        if (activeDownloadRequests == 0) {
            Bus.post(new AutoconnectPauseEvent(false));
            syncFromBluetooth();
            downloadWasSuccessful = successful;
            refreshAdapter();
            // Dropping pending callbacks restarts the two-second window, so an earlier timer
            // cannot clear a newer result.
            downloadStoppedHandler.removeCallbacksAndMessages(null);
            downloadStoppedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadWasSuccessful = null;
                    updateRefreshStatus();
                }
            }, 2000);
        }
    }

    void downloadFromServer() {
        Log.d(TAG, "downloadFromServer()");
        final BrowerTimer timer = BrowerTimer.getTimerForAddress(Prefs.getSelectedTimerAddress());
        // A server download needs a selected device, a stored BrowerTimer row for its address and
        // that timer's serial number. Without all three, the method goes straight to the Bluetooth
        // sync.
        if (Prefs.hasDevice() && timer != null && timer.serialNumber != null) {
            downloadStarted();
            pauseBluetooth();
            // Sessions are requested page by page for the timer's serial number; success receives
            // the results list, which is saved before any racer data is fetched.
            new RetroPagination<RemoteSession>(
                    new RetroPagination.PageCallable<RemoteSession>() {
                        @Override
                        public void getPage(Integer page, Callback<RetroPagination.PagedObject<RemoteSession>> cb) {
                            NetworkAdapter.api().getSession(timer.serialNumber, page, cb);
                        }
                    },
                    new RetroPagination.ResultsCallback<RemoteSession>() {
                        @Override
                        public void success(final List<RemoteSession> results) {
                            Session.save(results, timer);
                            for (final RemoteSession session : results) {
                                // Each session adds one count before its racer-data request
                                // starts, and the session-list count is released only after the
                                // loop, so the total cannot reach zero early. Example: with three
                                // sessions the count goes from 1 to 4, the release below brings it
                                // to 3, and the third racer-data callback brings it to 0.
                                downloadStarted();

                                new RetroPagination<RemoteRacerData>(
                                        new RetroPagination.PageCallable<RemoteRacerData>() {
                                            @Override
                                            public void getPage(Integer page, Callback<RetroPagination.PagedObject<RemoteRacerData>> cb) {
                                                NetworkAdapter.api().getRacerData(session.id, page, cb);
                                            }
                                        },
                                        new RetroPagination.ResultsCallback<RemoteRacerData>() {
                                            @Override
                                            public void success(List<RemoteRacerData> results) {
                                                RacerData.save(results, timer, session);
                                                downloadStopped(true);
                                            }

                                            @Override
                                            public void failure(RetrofitError e) {
                                                downloadStopped(false);
                                            }
                                        }
                                ).execute();
                            }

                            // Releases the count taken for the session list itself, after all
                            // per-session counts are in place.
                            downloadStopped(true);
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            downloadStopped(false);
                        }
                    }
            ).execute();
        } else {
            syncFromBluetooth();
        }
        updateRefreshStatus();
    }

    void pauseBluetooth() {
        // Auto-connect is paused and any scan or connection is dropped before the download.
        // downloadStopped and syncFromBluetooth lift the pause once the count returns to zero.
        Bus.post(new AutoconnectPauseEvent(true));
        BleManager.stopScanning();
        BleManager.disconnect();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_scan:
                Intent intent = new Intent(this, ScanActivity.class);
                startActivity(intent);
                // Flagged so that coming back from this screen does not start an automatic
                // refresh.
                wasShowingAnotherActivity = true;
                break;
            case R.id.action_start_list:
                startActivity(new Intent(this, StartListsActivity.class));
                wasShowingAnotherActivity = true;
                break;
            case R.id.action_enable_auto_connect:
            case R.id.action_disable_auto_connect:
                // One branch serves both items: the preference becomes true only for the enable
                // item, and the posted event announces the new value.
                Prefs.setAutoConnect(id == R.id.action_enable_auto_connect);
                Bus.post(new AutoconnectStartOrStopEvent());
                break;
        }

        // Returning false reports the click as not consumed.
        return false;
    }
}
