/*
 * Shows a dialog for editing one timing session, found by timer address and session number; if
 * none is stored, it builds a new session that is not saved yet. The init block binds the views
 * and sets up the click handlers, then loads the session into the shared session field and fills
 * the inputs from it, and last fills the start list spinner. Save copies the inputs back into that
 * session and persists it, and the trash icon soft-deletes it after a confirmation. Export writes
 * the stored session to CSV on a background task and offers the result to a share chooser.
 */
package com.zalrivia.athlete_list

import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.zalrivia.R
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session
import com.zalrivia.common.database.StartList
import com.zalrivia.csv_io.SessionExportTask
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SessionEditDialog(context: Context, var sessionNumber: Int, var timerAddress: String, sortType: RacerData.SortType) : Dialog(context) {

    /**
     * Set only near the end of init; the handlers use it with !! because they can only run after
     * init has finished.
     */
    internal var session: Session?

    internal lateinit var etHill: TextView
    internal lateinit var event: Spinner
    internal lateinit var snowConditions: Spinner
    internal lateinit var tvDate: TextView
    internal lateinit var tvExport: TextView
    internal lateinit var tvTime: TextView
    internal lateinit var startListAdapter: ArrayAdapter<StartList>
    internal lateinit var startListSpinner: Spinner

    init {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_edit_session_data)


        etHill = findViewById(R.id.etHill)
        event = findViewById(R.id.eventSpinner)
        snowConditions = findViewById(R.id.snowConditionsSpinner)
        tvDate = findViewById(R.id.tvDate)
        tvExport = findViewById(R.id.tvExport)
        tvTime = findViewById(R.id.tvTime)

        // The button stays disabled while the task runs, so it cannot start twice. It is enabled
        // again in the callback even when the uri is null.
        tvExport.setOnClickListener {
            tvExport.isEnabled = false
            // This looks up the stored session on its own instead of using the dialog's session
            // field, so the export leaves out unsaved edits.
            val session = Session.getSessionForTimer(sessionNumber, timerAddress)
            SessionExportTask({ uri ->

                tvExport.isEnabled = true
                if (uri != null) {

                    val i = Intent(Intent.ACTION_SEND)
                    // Lets the chosen app read the file behind the uri.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    i.putExtra(Intent.EXTRA_SUBJECT, "Timing Session")
                    i.putExtra(Intent.EXTRA_STREAM, uri)
                    i.type = "text/csv"
                    this.context.startActivity(Intent.createChooser(i, "Select An App"))


                }
            }, sortType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair(this.context, session))
        }

        findViewById<View>(R.id.tvSave).setOnClickListener {
            session!!.hillName = etHill.text.toString()
            session!!.event = event.selectedItem as String
            session!!.snowType = snowConditions.selectedItemPosition
            // With no start lists the session keeps its current one. Otherwise the start list is
            // replaced only when the session has none or the ids differ.
            if (startListAdapter.count > 0) {
                if (session!!.startList == null || session!!.startList!!.id != startListAdapter.getItem(startListSpinner.selectedItemPosition)!!.id) {
                    session!!.setStartList(startListAdapter.getItem(startListSpinner.selectedItemPosition))
                }
            }
            // Date and time are stored as the text shown, which the pickers write in
            // Session.DATE_FORMAT and Session.TIME_FORMAT.
            session!!.startDate = tvDate.text.toString()
            session!!.startDateTime = tvTime.text.toString()
            session!!.save()
            dismiss()
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.ivTrash).setOnClickListener {
            // On "yes" the session is only soft-deleted. "No" just closes the alert and leaves the
            // edit dialog open.
            val alert = AlertDialog.Builder(this.context)
            alert.setMessage("Delete session $sessionNumber ?")
            alert.setPositiveButton(android.R.string.yes
            ) { dialog, which ->
                session!!.softDelete()
                dismiss()
            }




            alert.setNegativeButton(android.R.string.no, null)
            alert.show()
        }

        findViewById<View>(R.id.llDateLayout).setOnClickListener {
            val c = Calendar.getInstance()
            // Opens the picker on the stored date. If the date is missing or fails to parse, it
            // opens on today.
            if (session!!.startDate != null && !session!!.startDate.isEmpty()) {
                try {
                    val sdf = SimpleDateFormat(Session.DATE_FORMAT, Locale.US)
                    c.time = sdf.parse(session!!.startDate)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            DatePickerDialogFix(this.context, { view, year, month, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // The picker's month is zero-based, like Calendar's, so it passes straight
                // through.
                calendar.set(year, month, dayOfMonth)
                try {
                    val sdf = SimpleDateFormat(Session.DATE_FORMAT, Locale.US)

                    tvDate.text = sdf.format(calendar.time)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show()
        }

        findViewById<View>(R.id.llTimeLayout).setOnClickListener {
            val c = Calendar.getInstance()
            // Same as the date handler: opens on the stored time, or on now if there is none or it
            // fails to parse.
            if (session!!.startDateTime != null && !session!!.startDateTime.isEmpty()) {
                try {
                    val sdf = SimpleDateFormat(Session.TIME_FORMAT, Locale.US)
                    c.time = sdf.parse(session!!.startDateTime)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // The last argument, false, asks for a 12-hour clock.
            TimePickerDialogFix(this.context, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                try {
                    val calendar = Calendar.getInstance()
                    // Only hour and minute are changed. The date part stays today but is dropped
                    // by the time-only format.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    calendar.set(Calendar.MINUTE, minute)
                    val sdf = SimpleDateFormat(Session.TIME_FORMAT, Locale.US)
                    tvTime.text = sdf.format(calendar.time)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show()
        }

        session = Session.getSessionForNumber(timerAddress, sessionNumber)
        if (session == null) {
            // With no stored session a blank one numbered sessionNumber is built; it is only persisted
            // if Save is pressed.
            session = Session()
            session!!.sessionNumber = sessionNumber
            session!!.timerAddress = timerAddress
        } else {
            etHill.text = session!!.hillName
            // The event is selected by an exact string match against R.array.Event. With no match,
            // the spinner keeps its default entry.
            val items = this.context.resources.getStringArray(R.array.Event)

            for (i in items.indices) {
                if (session!!.event == items[i])
                    event.setSelection(i)
            }
            // snowType is stored as the spinner's position index, both here and on Save.
            snowConditions.setSelection(session!!.snowType)
            tvDate.text = session!!.startDate
            tvTime.text = session!!.startDateTime

        }

        startListAdapter = ArrayAdapter(this.context, android.R.layout.simple_spinner_item)
        startListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        startListSpinner = findViewById(R.id.spStartList)
        startListSpinner.setAdapter(startListAdapter)
        // Loads every StartList with no filter, sorted by team name and then by start list name.
        startListAdapter.addAll(StartList.find(StartList::class.java, null, null as Array<String>?, null, "TEAM_NAME,START_LIST_NAME", null))

        if (session!!.startList != null) {
            // If no id matches, the spinner stays on item 0, and Save would then set that item as
            // the start list.
            for (i in 0..startListAdapter.count - 1) {
                if (startListAdapter.getItem(i)!!.id == session!!.startList!!.id) {
                    startListSpinner.setSelection(i)
                    break
                }
            }
        }
    }

}
