/*
 * Edits a new or existing racer: name, bib number, gender, birth year and the start list the racer
 * belongs to. onCreate binds the views and fills the gender spinner. From intent extras it loads
 * an existing racer by id and a start list; with no racer id it starts a blank racer. The bib,
 * birth-year and contacts controls open pickers whose callbacks write back into the views or into
 * birthYear. save validates the form, copies it into the racer, persists it and returns its id
 * before finishing.
 */
package com.zalrivia.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zalrivia.R;
import com.zalrivia.database.Racer;
import com.zalrivia.database.StartList;
import com.zalrivia.dialog.YearPickerDialog;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RacerDetailsActivity extends ActionBarActivity {
	/**
	 * Read as the extra naming the racer to edit, and written back under the same key as the
	 * result of save.
	 */
	public static final String KEY_RACER_ID = "racer_id";
	private static final int REQUEST_CODE_FROM_CONTACTS = 321;
	private Racer racer;

	@InjectView(R.id.etName) EditText etName;
	@InjectView(R.id.tvClass) TextView tvClass;
	@InjectView(R.id.tvBibNumber) TextView tvBibNumber;
	@InjectView(R.id.spGender) Spinner spGender;
	@InjectView(R.id.tvBirthday) TextView tvBirthday;
	@InjectView(R.id.llClass) LinearLayout llClass;
	List<Racer> currentRacers;
	/**
	 * Birth year chosen so far; 0 or less means none is set.
	 */
	int birthYear;
	StartList startList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_racer_details);
		ButterKnife.inject(this);

		// Gender is stored as the spinner position, so the order of the genders array fixes what
		// each stored value means.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.genders, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spGender.setAdapter(adapter);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey(KEY_RACER_ID)) {
				setTitle("Edit Racer");
				racer = Racer.findById(Racer.class, extras.getLong(KEY_RACER_ID));
				etName.setText(racer.name);
				tvBibNumber.setText(String.valueOf(racer.bibNumber));
				spGender.setSelection(racer.gender);
				birthYear = racer.birthYear;
				showBirthday();
			}
			// The start list is loaded independently of the racer id; it scopes the bib conflict
			// check and is assigned to the racer on save.
			if(extras.containsKey(StartListDetailsActivity.EXTRA_LIST_ID)) {
				startList = StartList.getForId(extras.getLong(StartListDetailsActivity.EXTRA_LIST_ID));
			}
		}
		if(racer == null) {
			setTitle("New Racer");
			racer = new Racer();
		}

	}

	/**
	 * Redraws the birth year and its age class from birthYear; with 0 or less both texts are
	 * blanked and the class row is hidden.
	 */
	private void showBirthday(){
		if(birthYear > 0) {
			tvBirthday.setText(Integer.toString(birthYear));
			tvClass.setText(Racer.getAgeClass(birthYear).name());
			llClass.setVisibility(View.VISIBLE);
		} else {
			tvBirthday.setText("");
			tvClass.setText("");
			llClass.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.tvSave)
	public void save(View v) {
		// Name is checked first, then bib; only the first failing check is reported and nothing is
		// saved.
		if(StringUtils.isBlank(etName.getText().toString())) {
			new AlertDialog.Builder(this)
					.setMessage("Name cannot be blank.")
					.setNegativeButton("OK", null)
					.show();
		} else if(StringUtils.isBlank(tvBibNumber.getText().toString())) {
			new AlertDialog.Builder(this)
					.setMessage("You must assign a Bib Number")
					.setNegativeButton("OK", null)
					.show();
		} else {
			racer.name = etName.getText().toString();
			// The bib text is only ever written from an int (the loaded racer or the picker), so
			// it parses once the blank check passes.
			racer.bibNumber = Integer.parseInt(tvBibNumber.getText().toString());
			racer.gender = spGender.getSelectedItemPosition();
			racer.birthYear = this.birthYear;
			// startList is the list loaded in onCreate, or null when no list id was passed.
			racer.startList = this.startList;
			racer.save();
			Intent resultIntent = new Intent();
			// The id is read after racer.save(); SelectRacerActivity selects the racer with this
			// id when it launched this screen.
			resultIntent.putExtra(KEY_RACER_ID, racer.getId());
			setResult(RESULT_OK, resultIntent);
			cancel(null);
		}
	}

	@OnClick(R.id.tvCancel)
	public void cancel(View v) {
		finish();
	}

	/**
	 * save and cancel both end here, so the soft keyboard is hidden before the activity closes.
	 */
	@Override
	public void finish() {
		hideSoftKeyboard();
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@OnClick(R.id.tvBirthday)
	public void editAge(View v) {
		final YearPickerDialog dialog = new YearPickerDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				// Dismissing without saving keeps the previous year; showBirthday still runs, so
				// the views are redrawn either way.
				if(dialog.save) {
					birthYear = dialog.getYear();
				}
				showBirthday();
			}
		});
		dialog.show();
	}

	@OnClick(R.id.tvBibNumber)
	public void editBibNumber(View v) {
		// The picker accepts whole numbers from 0 to 499, with the decimal and sign buttons
		// hidden.
		new NumberPickerBuilder()
				.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandler() {
					@Override
					public void onDialogNumberSet(int reference, int number, double decimalNumber, boolean isNegative, double fullNumber) {
						// A number already held by an active racer in this start list is rejected
						// with a message, and the bib text is left unchanged.
						Racer conflict = Racer.getActiveRacer(startList, number);
						if(conflict != null) {
							new AlertDialog.Builder(RacerDetailsActivity.this)
									.setMessage("Number " + number + " has already been assigned to " + conflict.name)
									.setPositiveButton("OK", null)
									.show();
						} else {
							tvBibNumber.setText(String.valueOf(number));
						}
					}
				})
				.setDecimalVisibility(View.GONE)
				.setPlusMinusVisibility(View.GONE)
				.setLabelText(" Bib Number")
				.setMinNumber(0)
				.setMaxNumber(499)
				.setFragmentManager(getSupportFragmentManager())
				.setStyleResId(R.style.BetterPickersDialogFragment_Light)
				.show();
	}

	@OnClick(R.id.tvAddFromContacts)
	public void addRacers(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The chosen contact comes back in onActivityResult under this request code.
		startActivityForResult(intent, REQUEST_CODE_FROM_CONTACTS);
	}

	public void hideSoftKeyboard() {	    
	    // Without a focused view there is no window token to hide the keyboard from, so nothing is
	    // done.
	    if(getCurrentFocus()!=null) {
	        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_FROM_CONTACTS && resultCode == RESULT_OK) {
			setContactDetails(data);
		}
	}

	private void setContactDetails(Intent data){
		ContentResolver cr = getContentResolver();
		String [] projection = new String[]{ContactsContract.Contacts._ID,  ContactsContract.Contacts.DISPLAY_NAME};
		// The picked contact's id is the last path segment of the returned URI; only its id and
		// display name are fetched.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "=?",
				new String[]{data.getData().getLastPathSegment()}, null);

		if (cur.moveToFirst()) {
			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			etName.setText(name);
			String [] eventProjection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE,
					ContactsContract.CommonDataKinds.Event.TYPE,
					ContactsContract.CommonDataKinds.Event.MIMETYPE};
			// Selects birthday event rows that belong to this contact in the generic contacts data
			// table.
			String eventWhere = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
					+ " and " + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'"
					+ " and " + ContactsContract.Data.CONTACT_ID + " = " + id;
			Cursor curBirthday = cr.query(ContactsContract.Data.CONTENT_URI, eventProjection, eventWhere, null, null);

			if(curBirthday.moveToFirst()) {
				// Only the first birthday row is read; for example, a start date of 1990-04-12
				// gives birthYear 1990.
				DateTimeFormatter dtf = DateTimeFormat.forPattern("YYYY-MM-dd");
				try {
					String bdString = curBirthday.getString(curBirthday.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
					DateTime date = dtf.parseDateTime(bdString);
					birthYear = date.getYear();
					showBirthday();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			curBirthday.close();
		}

		cur.close();
	}
}
