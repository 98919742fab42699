/*
 * Shows the stored athlete run records in a sticky-header list, with a sort spinner, tap to expand
 * a row, long press to delete a run and header tap to edit a session. A pull-to-refresh, a resume
 * or Bluetooth turning on calls downloadFromServer, which pauses Bluetooth and downloads paged
 * sessions and then each session's racer data, counting the requests still open in
 * activeDownloadRequests. When that count returns to zero, syncFromBluetooth resumes Bluetooth
 * work and the result text stays for two seconds. updateRefreshStatus merges Bluetooth, download
 * and upload state into one status line and the refresh spinner. Bus events from the BLE and
 * upload code call it again.
 */
package com.zalrivia.athlete_list

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalrivia.R
import com.zalrivia.common.ble.BleManager
import com.zalrivia.common.ble.SyncManager
import com.zalrivia.common.ble.events.AutoconnectPauseEvent
import com.zalrivia.common.ble.events.AutoconnectStartOrStopEvent
import com.zalrivia.common.ble.events.BLEAdapterStateEvent
import com.zalrivia.common.ble.events.ConnectionEvent
import com.zalrivia.common.ble.events.ScanStatusEvent
import com.zalrivia.common.bus.Bus
import com.zalrivia.common.bus.events.RefreshHeaderEvent
import com.zalrivia.common.bus.events.RefreshStartListData
import com.zalrivia.common.bus.events.UploadEvent
import com.zalrivia.common.bus.events.UserActivityEvent
import com.zalrivia.common.database.BrowerTimer
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session
import com.zalrivia.common.network.NetworkAdapter
import com.zalrivia.common.network.NetworkQueueManager
import com.zalrivia.common.network.RemoteRacerData
import com.zalrivia.common.network.RemoteSession
import com.zalrivia.common.preferences.Prefs
import com.zalrivia.common.util.RetroPagination
import com.zalrivia.scan_list.ScanActivity
import com.zalrivia.start_lists.StartListsActivity

import retrofit.Callback
import retrofit.RetrofitError

import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class BrowerActivity : androidx.appcompat.app.AppCompatActivity() {
    /**
     * True only between onStart and onStop, so a Bluetooth adapter that becomes ready starts a
     * refresh only while this screen is visible.
     */
    private var active = false
    internal lateinit var adapter: RacerHistoryAdapter
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Mirrors whether the refresh spinner is showing; updateRefreshStatus compares it with the
     * computed state to act only when refreshing starts or ends.
     */
    internal var isPullingToRefresh: Boolean = false
    internal lateinit var noHistory: View
    internal lateinit var tvConnectionStatus: TextView
    internal lateinit var sortSpinner: Spinner
    /**
     * One request for the session list plus one per downloaded session; zero means no download is
     * running.
     */
    internal var activeDownloadRequests: Int = 0
    /**
     * Null means there is no recent result to show; it is set when the last request finishes and
     * cleared again 2000 ms later.
     */
    internal var downloadWasSuccessful: Boolean? = null
    internal var downloadStoppedHandler: Handler = Handler()
    /**
     * When set, the next onResume skips its automatic refresh once.
     */
    private var wasShowingAnotherActivity: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_brower)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        tvConnectionStatus = findViewById<TextView>(R.id.tvConnectionStatus)!!
        sortSpinner = findViewById<Spinner>(R.id.spSort)!!
        val spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.SortTypes,
                R.layout.sort_spinner_item)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.sort_dropdown_item)
        sortSpinner.adapter = spinnerArrayAdapter

        sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, rowId: Long) {
                // The spinner position indexes the enum directly, so the SortTypes array resource
                // must list its entries in the enum's order.
                adapter.setSortType(RacerData.SortType.values()[position])
                Log.d(TAG, "onItemSelected: set sort type: " + RacerData.SortType.values()[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        swipeRefreshLayout.setOnRefreshListener {
            Log.d("DEBUG", "on swipe down")
            // The flag is set only when askToEnableBLE returns true; the swipe refresh below runs
            // either way.
            if (BleManager.askToEnableBLE())
            // special "don't trigger pull to refresh when exiting via this intent"
                wasShowingAnotherActivity = true

            isPullingToRefresh = true
            onPullToRefresh()
        }


        adapter = RacerHistoryAdapter(this)

        val racerHistoryList = findViewById<StickyListHeadersListView>(R.id.racerHistoryList)
        racerHistoryList.setAdapter(adapter)
        racerHistoryList.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val racerDataView = view as RacerDataView? ?: return@OnItemClickListener
            // The adapter records the new state so the row keeps it when redrawn; the view is then
            // animated from its current state.
            adapter.setExpanded(position, !racerDataView.isExpanded)
            if (racerDataView.isExpanded)
                racerDataView.collapse()
            else
                racerDataView.expand()
        })
        racerHistoryList.setOnItemLongClickListener(AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val racerDataItem = adapter.getRacerDataItem(position)
            if (racerDataItem != null) {
                val builder = AlertDialog.Builder(this@BrowerActivity)
                builder.setMessage("Delete run " + racerDataItem.runNumber + " for athlete " + racerDataItem.bibNumber + " " + (racerDataItem.racer?.name ?: "") + " ?")
                builder.setPositiveButton(android.R.string.yes) { dialog, which ->
                    racerDataItem.softDelete()
                    adapter.refresh()
                }
                builder.setNegativeButton(android.R.string.no, null)
                builder.show()
            }
            true
        })
        racerHistoryList.setOnHeaderClickListener { list, header, position, headerId, currentlySticky ->
            val item = adapter.getRacerDataItem(position)!!

            val dialog = SessionEditDialog(this@BrowerActivity, item.sessionNumber, item.timerAddress, adapter.getSortType())
            // Dismissing posts RefreshHeaderEvent, which the handler below turns into an adapter
            // refresh so edited session headers redraw.
            dialog.setOnDismissListener { Bus.post(RefreshHeaderEvent()) }
            dialog.show()
        }

        racerHistoryList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        })

        noHistory = findViewById<View>(R.id.tvNoHistory)!!

        refreshAdapter()
        // Registered after the adapter and views exist, because sticky events are delivered at
        // once and their handlers use them.
        Bus.registerSticky(this)
    }

    internal fun programmaticallyPullToRefresh() {
        // The flag is set before posting so a second call made before the posted block runs does
        // not queue another refresh.
        if (!isPullingToRefresh) {
            isPullingToRefresh = true
            // Posting runs the block later on the UI thread's queue; a swipe shows the spinner
            // itself, but this path has to set isRefreshing.
            swipeRefreshLayout.post {
                isPullingToRefresh = true
                swipeRefreshLayout.isRefreshing = true
                onPullToRefresh()
            }
        }
    }

    internal fun onPullToRefresh() {
        downloadFromServer()

        updateRefreshStatus()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Only the "Show Imported Session" action reloads the list; other new intents are ignored.
        if (intent != null && intent.action != null && intent.action == "Show Imported Session")
            refreshAdapter()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume()")

        // Skip the automatic refresh when returning from another activity
        if (!wasShowingAnotherActivity)
            programmaticallyPullToRefresh()

        // Cleared so that only the one resume after the other activity is skipped.
        wasShowingAnotherActivity = false

        refreshAdapter()
    }

    override fun onStart() {
        super.onStart()

        active = true
        // Posted sticky so subscribers that register later still get the current foreground state.
        Bus.postSticky(UserActivityEvent(true))

        checkPermissions()
    }

    override fun onStop() {
        super.onStop()

        active = false
        Bus.postSticky(UserActivityEvent(false))
    }

    private fun refreshAdapter() {
        adapter.refresh()

        // The empty-history text is shown only when the adapter has no rows.
        noHistory.visibility = if (adapter.count > 0) View.GONE else View.VISIBLE

        updateRefreshStatus()
    }

    override fun onDestroy() {
        super.onDestroy()

        Bus.unregister(this)
    }

    internal fun updateRefreshStatus() {
        // Download count sets the starting value; Bluetooth connecting, connected or manual
        // scanning force it true and take the status text. With one open request and Bluetooth
        // idle, the text reads downloading.
        var refreshing = activeDownloadRequests > 0

        if (BleManager.isBluetoothReady() && BleManager.isConnecting()) {
            refreshing = true
            tvConnectionStatus.setText(R.string.connecting_ble)
        } else if (BleManager.isBluetoothReady() && BleManager.isConnected()) {
            refreshing = true
            tvConnectionStatus.setText(R.string.syncing_ble)
        } else if (BleManager.isScanning() && !Prefs.getAutoConnect()) {
            refreshing = true
            tvConnectionStatus.setText(R.string.scanning_ble)
        } else {
            if (refreshing)
                tvConnectionStatus.setText(R.string.downloading)
            else {
                // The success or failure text wins over upload and scan text until the delayed
                // clear in downloadStopped sets the value back to null.
                if (downloadWasSuccessful != null) {
                    if (downloadWasSuccessful!!)
                        tvConnectionStatus.setText(R.string.download_complete)
                    else
                        tvConnectionStatus.setText(R.string.download_failed)
                } else if (NetworkQueueManager.isUploading)
                    tvConnectionStatus.setText(R.string.uploading)
                else if (BleManager.isScanning() && Prefs.getAutoConnect())
                    tvConnectionStatus.setText(R.string.scanning_ble)
                else if (!BleManager.isBluetoothReady())
                    tvConnectionStatus.setText(R.string.bluetooth_is_off)
                else
                    tvConnectionStatus.setText("")
            }
        }

        // Acts only on changes. When refreshing ends the list is reloaded to show new data;
        // refreshAdapter calls this method again, but both flags are then false, so neither branch
        // runs.
        if (refreshing && !isPullingToRefresh) {
            isPullingToRefresh = true
            swipeRefreshLayout.isRefreshing = true
        } else if (!refreshing && isPullingToRefresh) {
            isPullingToRefresh = false
            swipeRefreshLayout.isRefreshing = false

            refreshAdapter()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_brower, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val disableAutoConnect = menu.findItem(R.id.action_disable_auto_connect)
        val enableAutoConnect = menu.findItem(R.id.action_enable_auto_connect)

        disableAutoConnect.isVisible = Prefs.getAutoConnect()
        // Exactly one of the two auto-connect items is visible, matching the stored setting.
        enableAutoConnect.isVisible = !disableAutoConnect.isVisible

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val menuId = item?.itemId

        if (menuId != null && menuId == R.id.action_start_list) {
            startActivity(Intent(this@BrowerActivity, StartListsActivity::class.java))

            wasShowingAnotherActivity = true

            return true
        }

        if (menuId != null && menuId == R.id.action_scan) {

            startActivity(Intent(this@BrowerActivity, ScanActivity::class.java))

            wasShowingAnotherActivity = true

            return true
        }

        if (menuId != null && menuId == R.id.action_disable_auto_connect || menuId != null && menuId == R.id.action_enable_auto_connect) {
            // A non-null menuId implies item is non-null. The new setting is true only when the
            // enable item was chosen.
            Prefs.setAutoConnect(item!!.itemId == R.id.action_enable_auto_connect)
            // the action bar's menu is prepared again only when invalidated
            invalidateOptionsMenu()

            // Lets the Bluetooth code start or stop auto-connecting under the new setting.
            Bus.post(AutoconnectStartOrStopEvent())

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun onEventMainThread(event: RefreshHeaderEvent) {
        adapter.refresh()
    }

    fun onEventMainThread(event: ConnectionEvent) {
        updateRefreshStatus()
    }

    fun onEventMainThread(event: SyncManager.SyncEvent) {
        updateRefreshStatus()
    }

    fun onEventMainThread(event: ScanStatusEvent) {
        updateRefreshStatus()
    }

    fun onEventMainThread(event: UploadEvent) {
        updateRefreshStatus()
    }

    fun onEventMainThread(event: BLEAdapterStateEvent) {
        updateRefreshStatus()

        // Bluetooth becoming ready while the screen is visible starts a refresh, which does
        // nothing if one is already running.
        if (BleManager.isBluetoothReady() && active)
            programmaticallyPullToRefresh()
    }

    fun onEventMainThread(event: RefreshStartListData) {
        Log.d(TAG, "onEventMainThread: RefreshStartListData Event")
        adapter.refreshRacers()
    }

    internal fun syncFromBluetooth() {
        Log.d(TAG, "syncFromBluetooth()")

        // When Bluetooth is not ready, the only step taken is the unpause post below.
        if (BleManager.isBluetoothReady()) {
            if (Prefs.hasDevice()) {
                val timer = BrowerTimer.getTimerForAddress(Prefs.getSelectedTimerAddress())
                // Requires a stored timer for the selected address whenever a device is set; a
                // null timer throws here.
                timer!!.setNeedsShallowSync()
            }

            BleManager.stopScanning()

            // With auto-connect off, a timed scan and connect is started here; with it on, the
            // unpause event lets the auto-connect logic resume.
            if (!Prefs.getAutoConnect())
                BleManager.scanAndConnectForDefaultDuration()
        }

        Bus.post(AutoconnectPauseEvent(false))
    }

    internal fun downloadStarted() {
        activeDownloadRequests++
        updateRefreshStatus()
    }

    internal fun downloadStopped(successful: Boolean) {
        activeDownloadRequests--
        if (activeDownloadRequests == 0) {
            Bus.post(AutoconnectPauseEvent(false))

            syncFromBluetooth()

            downloadWasSuccessful = successful

            refreshAdapter()

            // Drops a pending clear from an earlier download so the new result stays a full 2000
            // ms.
            downloadStoppedHandler.removeCallbacksAndMessages(null)
            downloadStoppedHandler.postDelayed({
                downloadWasSuccessful = null

                updateRefreshStatus()
            }, 2000)
        }
    }

    internal fun downloadFromServer() {
        Log.d(TAG, "downloadFromServer()")

        val timer = BrowerTimer.getTimerForAddress(Prefs.getSelectedTimerAddress())
        // Needs a selected device whose timer is stored and has a serial number; otherwise it goes
        // straight to the Bluetooth sync.
        if (Prefs.hasDevice() && timer != null && timer.serialNumber != null) {
            downloadStarted()

            // Bluetooth is paused during the network download and resumed by syncFromBluetooth
            // once the count returns to zero.
            this.pauseBluetooth()
            RetroPagination(object : RetroPagination.PageCallable<RemoteSession> {
                override fun getPage(page: Int?, callback: Callback<RetroPagination.PagedObject<RemoteSession>>) {
                    NetworkAdapter.api().getSession(timer.serialNumber, page, callback)
                }
            }, object : RetroPagination.ResultsCallback<RemoteSession> {
                override fun success(results: List<RemoteSession>) {
                    // Sessions are saved before their racer data is requested, and that data is
                    // saved against the session.
                    Session.save(results, timer)

                    for (session in results) {
                        // Each session is counted before the list request is marked finished at
                        // the end of this loop, so the count cannot reach zero while session
                        // downloads are still being started.
                        downloadStarted()
                        RetroPagination(object : RetroPagination.PageCallable<RemoteRacerData> {
                            override fun getPage(page: Int?, callback: Callback<RetroPagination.PagedObject<RemoteRacerData>>) {
                                NetworkAdapter.api().getRacerData(session.id, page, callback)
                            }
                        }, object : RetroPagination.ResultsCallback<RemoteRacerData> {
                            override fun success(results: List<RemoteRacerData>) {
                                RacerData.save(results, timer, session)

                                downloadStopped(true)
                            }

                            override fun failure(error: RetrofitError) {
                                downloadStopped(false)
                            }
                        }).execute()
                    }

                    // An empty session list takes the count from 1 to 0 here and ends the
                    // download.
                    downloadStopped(true)
                }

                override fun failure(error: RetrofitError) {
                    downloadStopped(false)
                }
            }).execute()
        } else
            this.syncFromBluetooth()

        // Updates the spinner and text at once: the download count when a download started, the
        // Bluetooth state otherwise.
        updateRefreshStatus()
    }

    internal fun pauseBluetooth() {
        // Posts the pause first so auto-connect does not restart scanning after the stop and
        // disconnect below.
        Bus.post(AutoconnectPauseEvent(true))
        BleManager.stopScanning()
        BleManager.disconnect()
    }

    private fun checkPermissions() {
        // Collect the needed permissions that have not been granted yet
        val permissionsRequested = ScanActivity.neededPermissions
        // Pairs each permission listed by ScanActivity with its current grant state.
        val permissions = permissionsRequested.map {
            Pair(it, ContextCompat.checkSelfPermission(
                    this,
                    it
            ))
        }
        val permissionsNotGranted = permissions.filter {
            it.second != PackageManager.PERMISSION_GRANTED
        }

        // Check if permissions are allowed
        if (permissionsNotGranted.isNotEmpty()) {
            // Call for permissions
            ActivityCompat.requestPermissions(
                this,
                permissionsRequested,
                BT_PERM_REQUEST_ID
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        const val BT_PERM_REQUEST_ID = 25
        const val TAG = "BrowerActivity"
    }
}
