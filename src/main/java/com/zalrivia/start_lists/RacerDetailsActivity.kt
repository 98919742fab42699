/*
 * Lets the user create or edit one Racer through a form, then saves it and signals start list
 * screens to refresh. onCreate binds the views, loads the racer and start list from optional
 * intent extras, and asks for contacts permission. The birth year is held in birthYear, set either
 * by the year picker or by a picked contact, and showBirthday renders it together with its age
 * class. save checks the name and bib, writes the form into the racer, posts RefreshStartListData
 * and returns the racer id. A contact pick goes through onActivityResult to queryContactInfo,
 * which reads the display name and, when permission is granted, the birthday event.
 */
package com.zalrivia.start_lists

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalrivia.R
import com.zalrivia.common.bus.Bus
import com.zalrivia.common.bus.events.RefreshStartListData
import com.zalrivia.common.database.Racer
import com.zalrivia.common.database.StartList

import org.threeten.bp.LocalDate

class RacerDetailsActivity : AppCompatActivity() {

    internal lateinit var etName: EditText
    internal lateinit var tvClass: TextView
    internal lateinit var tvBibNumber: EditText
    internal lateinit var spGender: Spinner
    internal lateinit var tvBirthday: TextView
    internal lateinit var llClass: LinearLayout
    internal lateinit var tvSave: TextView
    internal lateinit var tvCancel: TextView
    internal lateinit var tvAddFromContacts: TextView

    /**
     * Null only until onCreate ends, when it becomes either the loaded record or a fresh Racer;
     * the later racer!! uses depend on that.
     */
    private var racer: Racer? = null
    /**
     * A value of 0 or less means no year is known, and showBirthday then clears the text and hides
     * the class row.
     */
    internal var birthYear: Int = 0
    internal var startList: StartList? = null
    internal var currentRacers: List<Racer>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The up arrow is handled in onOptionsItemSelected as a back press.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_racer_details)

        etName = findViewById(R.id.etName)
        tvClass = findViewById(R.id.tvClass)
        tvBibNumber = findViewById(R.id.tvBibNumber)
        spGender = findViewById(R.id.spGender)
        tvBirthday = findViewById(R.id.tvBirthday)
        llClass = findViewById(R.id.llClass)
        tvSave = findViewById(R.id.tvSave)
        tvCancel = findViewById(R.id.tvCancel)
        tvAddFromContacts = findViewById(R.id.tvAddFromContacts)

        tvSave.setOnClickListener { save() }
        tvCancel.setOnClickListener({ finish() })
        tvBirthday.setOnClickListener({ editAge() })
        tvAddFromContacts.setOnClickListener({
            val intent = Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI)
            startActivityForResult(intent, REQUEST_CODE_FROM_CONTACTS)
        })

        val adapter = ArrayAdapter.createFromResource(this,
                R.array.genders, R.layout.spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spGender.adapter = adapter

        // Both extras are optional. A racer id switches the form to edit mode and prefills it; a
        // list id picks the list that save assigns the racer to.
        intent.extras?.let {
            if (it.containsKey(KEY_RACER_ID)) {
                title = "Edit Racer"
                racer = Racer.findById(Racer::class.java, it.getLong(KEY_RACER_ID))
                etName.setText(racer!!.name)
                tvBibNumber.setText(racer!!.bibNumber.toString())
                // Gender is stored as the position in R.array.genders, the same index that save
                // reads back from the spinner.
                spGender.setSelection(racer!!.gender)
                birthYear = racer!!.birthYear
                showBirthday()
            }

            if (it.containsKey(StartListDetailsActivity.EXTRA_LIST_ID)) {
                val startListId = it.getLong(StartListDetailsActivity.EXTRA_LIST_ID)
                startList = StartList.getForId(startListId)
            }
        }

        // Reached when there are no extras or no racer id, so a new unsaved Racer backs the form.
        if (racer == null) {
            title = "New Racer"
            racer = Racer()
        }

        // The permission is requested up front. queryContactInfo checks it again at read time, so
        // a denial only drops the birthday from contact picks.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, Array<String>(1, {
                Manifest.permission.READ_CONTACTS
            }), REQUEST_CONTACT_PERM)
        }
    }

    private fun showBirthday() {
        // For example, 1990 shows "1990" plus the name of Racer.getAgeClass(1990), and the class
        // row becomes visible.
        if (birthYear > 0) {
            tvBirthday.text = birthYear.toString()
            tvClass.setText(Racer.getAgeClass(birthYear).name)
            llClass.visibility = View.VISIBLE
        } else {
            tvBirthday.text = ""
            tvClass.text = ""
            llClass.visibility = View.GONE
        }
    }

    fun save() {
        val name = etName.text.toString()
        val bibNumber = tvBibNumber.text.toString()

        // Checks run in order: name, then bib, then whether the bib is taken. Each failure shows a
        // dialog and returns, so nothing is saved and the activity stays open.
        if (name.isEmpty()) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.name_field_required)
                    .setNegativeButton(android.R.string.ok, null)
                    .show()
            return
        }

        if (bibNumber.isEmpty()) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.bib_number_required)
                    .setNegativeButton(android.R.string.ok, null)
                    .show()
            return
        }

        val bibNumbInt = tvBibNumber.text.toString().toInt()

        // Looks up a racer already holding this number in the same start list, which may be null.
        val bibHolder = Racer.getActiveRacer(startList, bibNumbInt)
        if (bibHolder != null) {
            // Editing a racer without changing its number finds the racer itself, so matching ids
            // pass. For example, bib 12 held by id 5 while editing id 5 is accepted, but held by
            // id 7 it shows the dialog.
            if (bibHolder.id != racer!!.id) {
                AlertDialog.Builder(this)
                        .setMessage("Number $bibNumbInt has already been assigned to ${bibHolder.name}")
                        .setPositiveButton("OK", null)
                        .show()
                return
            }
        }

        racer!!.name = etName.text.toString()
        racer!!.bibNumber = bibNumbInt
        racer!!.gender = spGender.selectedItemPosition
        racer!!.birthYear = birthYear
        // Stays null when no list id extra was passed.
        racer!!.startList = startList

        racer!!.save()
        // Posted only after a successful save, so listeners reload with the stored data.
        Bus.postSticky(RefreshStartListData())
        val intent = Intent()
        // Read after save() so the result carries the id of a newly created record as well.
        intent.putExtra(KEY_RACER_ID, racer!!.id)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Overridden so the keyboard is hidden on every exit that goes through finish: save, cancel
     * and back.
     */
    override fun finish() {
        hideSoftKeyboard()
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // Returning true marks the up press as consumed. Other items fall through to the
                // superclass.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun editAge() {
        val dialog = YearPickerDialog(this)
        // birthYear changes only when the dialog's save flag is set, but showBirthday runs on
        // every dismiss, including cancel.
        dialog.setOnDismissListener {
            if (dialog.save) {
                birthYear = dialog.year
            }
            showBirthday()
        }
        dialog.show()
    }

    fun hideSoftKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored. Name and birthday are each applied
        // only if the query returned that key, so fields without data keep their current values.
        if (requestCode == REQUEST_CODE_FROM_CONTACTS && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    val res = queryContactInfo(uri)
                    if (res.containsKey("name")) {
                        etName.setText(res["name"])
                    }
                    if (res.containsKey("birthday")) {
                        // Only the year is kept. LocalDate.parse expects ISO yyyy-MM-dd, so a
                        // stored birthday without a year or in another format is skipped.
                        try {
                            val birthday = LocalDate.parse(res["birthday"])
                            birthYear = birthday.year
                            showBirthday()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "name" and, if found, "birthday". The map is empty when the contact cursor is null
     * or has no rows.
     */
    private fun queryContactInfo(uri: Uri): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // The array is first filled with _ID, then index 1 is overwritten, giving the columns _ID
        // and DISPLAY_NAME.
        val projection = Array<String>(2, {
            ContactsContract.Contacts._ID
        })
        projection.set(1, ContactsContract.Contacts.DISPLAY_NAME)
        val c = contentResolver.query(uri, projection, null, null, null)
        if (c != null && c.moveToFirst()) {
            val id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
            val name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            result.put("name", name)

            // If the permission is granted for contact access, read the birthday event for that contact
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                val projection = Array<String>(3, {
                    ContactsContract.CommonDataKinds.Event.START_DATE
                })
                projection.set(1, ContactsContract.CommonDataKinds.Event.TYPE)
                projection.set(2, ContactsContract.CommonDataKinds.Event.MIMETYPE)

                // Matches only rows of the birthday event type, with the event content item type,
                // that belong to the contact id read above; the first matching row is used.
                var selection =
                        ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY +
                        " and " + ContactsContract.CommonDataKinds.Event.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'" +
                        " and " + ContactsContract.Data.CONTACT_ID + " = " + id

                val event = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        projection,
                        selection,
                        null, null)

                if (event != null && event.moveToFirst()) {
                    try {
                        val birthday = event.getString(event.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE))
                        result.put("birthday", birthday)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Closed whether or not it held a birthday, as the contact cursor is below.
                event?.close()
            }
        }
        // Closed after all reads from it, including the id used in the event query.
        c?.close()
        return result
    }

    companion object {

        /**
         * Used both as the input extra that selects edit mode and as the key of the result intent
         * returned by save.
         */
        const val KEY_RACER_ID = "racer_id"

        const val REQUEST_CODE_FROM_CONTACTS = 101
        /**
         * The request code passed with the permission request in onCreate.
         */
        const val REQUEST_CONTACT_PERM = 102
    }
}
