/*
 * Edits a single start list. onCreate loads the list whose id comes in the launching intent, or
 * creates and saves a new one if there is none. onResume fills the name fields and rebuilds one
 * row per racer, and onPause writes the fields and the default-list choice back through save. The
 * startList field is set in onCreate, and later steps rely on it with !!. The menu can export the
 * list to a CSV file on a background executor and offer it through a share chooser, delete the
 * list after a confirmation, or navigate up.
 */
package com.zalrivia.start_lists

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder

import com.zalrivia.R
import com.zalrivia.common.database.Racer
import com.zalrivia.common.database.StartList
import com.zalrivia.common.preferences.Prefs
import com.zalrivia.csv_io.StartListExportTask
import com.google.android.material.snackbar.Snackbar

class StartListDetailsActivity : AppCompatActivity() {
    internal lateinit var etStartListName: EditText
    internal lateinit var etTeamName: EditText
    internal lateinit var llRacerList: LinearLayout
    internal lateinit var defaultListCheckBox: CheckBox

    internal var progressDialog: ProgressDialog? = null

    internal var startList: StartList? = null
    internal lateinit var tvAddBibs: TextView
    /**
     * Request code passed when opening the racer screen from the add-bibs view.
     */
    internal var requestCode = 87

    /**
     * Cleared only by the delete confirmation, so that save, which onPause always calls, does
     * nothing once the list is deleted.
     */
    internal var shouldSave = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_start_list_details)

        etStartListName = findViewById<EditText>(R.id.etStartListName)
        etTeamName = findViewById<EditText>(R.id.etTeamName)
        llRacerList = findViewById<LinearLayout>(R.id.llRacerList)
        defaultListCheckBox = findViewById<CheckBox>(R.id.startlistCheckbox)

        tvAddBibs = findViewById<TextView>(R.id.tvAddBibs)
        tvAddBibs.setOnClickListener {
            val intent = Intent(this@StartListDetailsActivity, RacerDetailsActivity::class.java)
            // startList is assigned later in onCreate, before any click can arrive, so the !! here
            // relies on that order; the racer screen receives this list's id.
            intent.putExtra(EXTRA_LIST_ID, startList!!.id)
            startActivityForResult(intent, requestCode)
        }

        title = "Start List"

        val intent = intent
        if (intent != null)
        {
            // -1 is the fallback when the extra is absent, so only ids of zero or more are looked
            // up. A missing extra, or an id that getForId does not find, falls through to creating
            // a new list.
            val listId = intent.getLongExtra(EXTRA_LIST_ID,-1)
            if (listId > -1)
            {
                startList = StartList.getForId(listId)
            }
        }
        if (startList == null)
        {
            // The new list is saved immediately so it has an id, and that id is written back into
            // this activity's intent extras.
            val newList = StartList()
            newList.save()

            if (intent != null) {
                intent.putExtra(EXTRA_LIST_ID, newList.id)
            }
            startList = newList
        }

        // Zero start delays make racer rows appear and disappear without the default pause before
        // the animation.
        val transition = LayoutTransition()
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING,0L)
        transition.setStartDelay(LayoutTransition.APPEARING,0L)
        llRacerList.layoutTransition = transition

        startList?.let{
            // The preference stores the default id as an Int, so the Long id is narrowed with
            // toInt before the comparison.
            if (it.id.toInt() == Prefs.getStartlistDefaultId()){
                defaultListCheckBox.isChecked = true
            }
        }
    }

    override fun onResume() {
        // The fields are reloaded from startList on every resume, including each return from the
        // racer screen.
        etStartListName.setText(startList!!.startListName)
        etTeamName.setText(startList!!.teamName)
        updateRacers()
        super.onResume()
    }

    private fun updateRacers()
    {
        // Rows are rebuilt from scratch, so racers changed on the racer screen show their current
        // values.
        llRacerList.removeAllViews()
        val racers = Racer.getAllRacers(startList,false)
        val inflater = LayoutInflater.from(this)

        for (r in racers)
        {
            val v = inflater.inflate(R.layout.view_racer_list_item,llRacerList,false)
            v.findViewById<TextView>(R.id.tvRacerName).text = r.name
            v.findViewById<TextView>(R.id.tvRacerClass).text = r.ageClass.name
            val tvBib = v.findViewById<TextView>(R.id.tvRacerBib)
            // A negative bib number means the racer has no bib to show. For example, -1 displays
            // "?" on the invalid background, while 0 displays "0".
            if (r.bibNumber >= 0) {
                tvBib.text = "${r.bibNumber}"
            }
            else{
                tvBib.text = "?"
                tvBib.setBackgroundResource(R.drawable.racer_bib_number_background_invalid)
            }
            // The tag carries the racer, so both button handlers act on this row's own racer.
            v.tag = r

            v.findViewById<View>(R.id.btnDelete).setOnClickListener {
                // The row is removed from the layout first, then the racer is soft-deleted and its
                // name is filled into the delete_racer_snack format string.
                llRacerList.removeView(v)

                val r = v.tag as Racer
                r.softDelete()

                val snackString = getString(R.string.delete_racer_snack)
                val str = String.format(snackString,r.name)
                Snackbar.make(llRacerList,str, Snackbar.LENGTH_SHORT)
                        .show()
            }

            v.findViewById<View>(R.id.btnEdit).setOnClickListener {
                val i = Intent(this@StartListDetailsActivity, RacerDetailsActivity::class.java)
                val racer = v.tag as Racer
                i.putExtra(RacerDetailsActivity.KEY_RACER_ID,racer.id)
                i.putExtra(EXTRA_LIST_ID,startList!!.id)
                startActivity(i)
            }
            llRacerList.addView(v)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_start_list_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_export -> {
                // Saving first makes the export see the current text of the name and team fields.
                save()

                progressDialog = ProgressDialog(this)
                progressDialog!!.setMessage("Exporting...")
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()

                // Runs when the export finishes: it dismisses the progress dialog, then shares the
                // URI as text/csv with read permission granted to the receiving app.
                val task = StartListExportTask(fun(uri: Uri?) {
                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                        progressDialog = null
                    }
                    // A failed export has no file to share
                    if (uri == null) {
                        Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val share = Intent(Intent.ACTION_SEND)
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    share.putExtra(Intent.EXTRA_SUBJECT,"Brower RL Start List")
                    share.putExtra(Intent.EXTRA_STREAM, uri)
                    share.type = "text/csv"
                    startActivity(Intent.createChooser(share, "Export Start List"))
                })
                // The task receives this activity and the list together as a Pair and runs on the
                // shared thread pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair(this, startList!!))
                return true
            }

            R.id.action_delete -> {
                AlertDialog.Builder(this)
                        .setTitle(R.string.delete_start_list)
                        .setMessage(R.string.delete_start_list_message)
                        .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ ->
                            shouldSave = false
                            // shouldSave was cleared just above, so the onPause after finish skips
                            // saving. If this list is the stored default, the default id is reset
                            // to -1 before the list is deleted.
                            startList?.let {
                                if (it.id.toInt() == Prefs.getStartlistDefaultId()){
                                    Prefs.setStartlistDefaultId(-1)
                                }
                                it.delete()
                            }
                            finish()
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show()
                        return true
            }

            android.R.id.home -> {
                val upIntent = NavUtils.getParentActivityIntent(this)

                // A list opened with the import flag gets a new back stack built from its parent
                // chain; otherwise navigateUpTo returns to the existing parent.
                if (intent != null && intent.getBooleanExtra(EXTRA_IS_IMPORT, false)) {
                    val taskBuilder = TaskStackBuilder.create(this)
                    taskBuilder.addNextIntentWithParentStack(upIntent!!).startActivities()
                } else {
                    NavUtils.navigateUpTo(this, upIntent!!)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }


    override fun onPause() {
        super.onPause()
        // Every pause persists the edits, unless the list was deleted.
        save()
    }

    companion object {

        val TAG = "StartListDetailsActivity"
        val EXTRA_LIST_ID = "start_list_id"
        val EXTRA_IS_IMPORT = "is_import"
    }

    /**
     * Copies both text fields into startList and saves it, then keeps the default-list preference
     * in step with the checkbox. When the box is checked, this list's id is stored. When it is
     * unchecked, the preference is cleared only if it points at this list. For example, with the
     * default at 5 and this list at 7, unchecking leaves the default at 5.
     */
    protected fun save() {
        if (!shouldSave) {
            return
        }

        startList!!.teamName = etTeamName.getText().toString()
        startList!!.startListName = etStartListName.getText().toString()
        startList!!.save()

        if (defaultListCheckBox.isChecked){
            Prefs.setStartlistDefaultId(startList!!.id.toInt())
        }
        else if (Prefs.getStartlistDefaultId() == startList!!.id.toInt()){
            Prefs.setStartlistDefaultId(-1)
        }

    }

}
