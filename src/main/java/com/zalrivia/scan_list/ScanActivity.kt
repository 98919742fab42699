/*
 * Lets the user pick a Bluetooth timer from a list of nearby devices and hands the chosen one to
 * BleManager for connection. Creating the screen pauses autoconnect over the Bus, and each start
 * either requests the missing permissions or begins a scan directly. Scan status and discovery
 * events from the Bus update the indicator views and feed the inner adapter's device list, which
 * also keeps the saved timer as a placeholder row. Choosing a row with a live Bluetooth device, or
 * pressing back, runs cleanup, which stops scanning and resumes autoconnect.
 */
package com.zalrivia.scan_list

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalrivia.R
import com.zalrivia.common.ble.BleManager
import com.zalrivia.common.ble.BrowerDevice
import com.zalrivia.common.ble.events.AutoconnectPauseEvent
import com.zalrivia.common.ble.events.DeviceDiscoveredEvent
import com.zalrivia.common.ble.events.ScanStatusEvent
import com.zalrivia.common.bus.Bus
import com.zalrivia.common.preferences.Prefs

class ScanActivity : AppCompatActivity() {

    internal lateinit var scanList: ListView
    internal lateinit var llNoTimers: LinearLayout
    internal lateinit var llScanning: LinearLayout
    internal lateinit var tvScanAgain: TextView

    private lateinit var adapter: ScanAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        scanList = findViewById<ListView>(R.id.scanList)!!
        llNoTimers = findViewById<LinearLayout>(R.id.llNoTimersFound)!!
        llScanning = findViewById<LinearLayout>(R.id.llScanning)!!
        tvScanAgain = findViewById<TextView>(R.id.tvScanAgain)!!

        adapter = ScanAdapter(this)
        scanList.adapter = adapter

        scanList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val device = adapter.getItem(position)!!

                // The saved timer's placeholder built from its stored address has no Bluetooth
                // device until it is discovered, so tapping it does nothing; only discovered rows
                // stop the scan and connect.
                if (device.getBluetoothDevice() != null) {
                    BleManager.stopScanning()
                    device.getBrowerTimer().setNeedsFullSync()
                    BleManager.connectDevice(device)
                    cleanup()
                    finish()
                }
            }
        }

        Bus.registerSticky(this)
        // Autoconnect stays paused while this screen is open; cleanup posts the matching false
        // event.
        Bus.post(AutoconnectPauseEvent(true))
    }

    override fun onStart() {
        super.onStart()

        // Pairs each needed permission with its check result and keeps the ones not granted. If
        // even one is missing, the whole set is requested again.
        val permissionsNotGranted = neededPermissions.map {perm -> Pair(perm, ContextCompat.checkSelfPermission(this, perm))}.filter { r -> r.second != PackageManager.PERMISSION_GRANTED}

        if (permissionsNotGranted.size > 0) {
            ActivityCompat.requestPermissions(this, neededPermissions, BT_PERM_REQUEST_ID)
        } else {
            // onStart runs each time the activity becomes visible, so returning to this screen
            // starts a new scan.
            scan(null)
        }
    }

    override fun onBackPressed() {
        cleanup()
        super.onBackPressed()
    }

    /**
     * Called on back press and after a device is chosen, before the activity finishes.
     */
    internal fun cleanup() {
        BleManager.stopScanning()
        Bus.post(AutoconnectPauseEvent(false))
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.unregister(this)
    }

    fun scan(v: View?) {
        BleManager.askToEnableBLE()
        // Any scan already running is stopped before a new one begins.
        BleManager.stopScanning()

        val success = BleManager.scanAndConnectForDefaultDuration()

        if (success) {
            // A successful start clears earlier results. If a timer is saved, its address is added
            // first as a placeholder, so it shows as "Not in Range" until discovery replaces it.
            adapter.devices = arrayListOf<BrowerDevice>()
            if (Prefs.hasDevice()) {
                adapter.devices.add(BrowerDevice(Prefs.getSelectedTimerAddress()))
            }
            adapter.notifyDataSetChanged()
        } else {
            tvScanAgain.visibility = View.VISIBLE
            llScanning.visibility = View.GONE
            // When the scan cannot start, the scanning indicator is hidden and "no timers" is
            // shown only if the list is empty.
            llNoTimers.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
        }

    }

    /**
     * Statuses other than started and stopped leave the views unchanged.
     */
    fun onEventMainThread(event: ScanStatusEvent) {
        when (event.status) {
            ScanStatusEvent.ScanStatus.SCAN_STARTED -> {
                tvScanAgain.visibility = View.GONE
                llNoTimers.visibility = View.GONE
                llScanning.visibility = View.VISIBLE
            }
            ScanStatusEvent.ScanStatus.SCAN_STOPPED -> {
                tvScanAgain.visibility = View.VISIBLE
                llNoTimers.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
                llScanning.visibility = View.GONE
            }
            else -> {}
        }
    }

    fun onEventMainThread(event: DeviceDiscoveredEvent) {
        // Entries are matched by address, so each device appears once. For example, a placeholder
        // for address A with no device is swapped for the discovered A; a later discovery of A
        // finds a live device there and is ignored.
        adapter.devices.forEachIndexed { i, browerDevice ->
            if (browerDevice.address == event.device.address) {
                // A known entry without a live Bluetooth device is replaced by the discovered one
                if (browerDevice.getBluetoothDevice() == null) {
                    adapter.devices[i] = event.device
                    adapter.notifyDataSetChanged()
                }
                // Returns from the whole handler, not just the loop body, so a matched device is
                // never appended below.
                return@onEventMainThread
            }
        }

        adapter.devices.add(event.device)
        adapter.notifyDataSetChanged()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == BT_PERM_REQUEST_ID) {
            // The scan starts whatever the grant results are.
            scan(null)
        }
    }

    private inner class ScanAdapter(context: Context) : BaseAdapter() {

        internal var devices = mutableListOf<BrowerDevice>()
        internal var inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return devices.size
        }

        /**
         * Returns null for a position past the end of the list instead of throwing.
         */
        override fun getItem(position: Int): BrowerDevice? {
            return if (position >= devices.size) {
                null
            } else devices[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // A recycled row is reused, and a new row is inflated only when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_scan_item, parent, false)
            }


            val tvScanName = convertView!!.findViewById<TextView>(R.id.tvScanName)
            val tvSelectedTimerField = convertView.findViewById<TextView>(R.id.tvSelectedTimerField)

            val item = getItem(position)!!

            // Alpha is reset, on the row and its texts, because recycled rows may carry the dimmed
            // value set for an out-of-range selected timer.
            convertView.alpha = 1f
            tvSelectedTimerField.alpha = 1f
            tvScanName.alpha = 1f

            if (item.address == Prefs.getSelectedTimerAddress()) {
                tvSelectedTimerField.visibility = View.VISIBLE

                val inRange = item.getBluetoothDevice() != null

                tvSelectedTimerField.text = "Selected - " + if (inRange) "In Range" else "Not in Range"
                // The saved timer's placeholder has no timer record, so it is named by its address
                tvScanName.text = if (inRange) item.userVisibleName else item.address
                // An out-of-range selected timer is dimmed to 30% opacity.
                convertView.alpha = if (inRange) 1f else .3f
            } else {
                tvSelectedTimerField.visibility = View.GONE
                tvScanName.text = item.userVisibleName
            }

            return convertView
        }
    }

    companion object {

        private val TAG = "ScanActivity"

        /**
         * These are checked in onStart and requested together when any one is missing.
         */
        val neededPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN)

        /**
         * Request code matched in onRequestPermissionsResult to tell this request apart from
         * others.
         */
        private const val BT_PERM_REQUEST_ID = 26
    }

}
