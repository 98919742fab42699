/*
 * Edits one start list: onCreate loads the list named by the id extra, or creates and saves a new
 * one, and onResume fills the name fields and rebuilds the racer rows from the database. Each row
 * offers a soft delete with an undo snackbar and an edit button that opens RacerDetailsActivity;
 * the add-bibs control opens the same editor for a new racer. onPause and export both call save,
 * which copies the text fields into the list and makes the default-list preference follow the
 * checkbox. shouldSave is cleared only on a confirmed delete, so a deleted list is not written
 * back.
 */
package com.zalrivia.activity;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zalrivia.R;
import com.zalrivia.database.Racer;
import com.zalrivia.database.StartList;
import com.zalrivia.preferences.Prefs;
import com.zalrivia.util.ExportListener;
import com.zalrivia.util.StartListExportTask;
import com.talravan.snackbar.SnackBarItem;

import java.util.List;

public class StartListDetailsActivity extends ActionBarActivity {
    public static final String TAG = "StartListDetailsActivity";

    /**
     * Intent keys: the list id as a long, where absent or negative means create a new list, and a
     * flag marking a launch from an import, which changes up navigation.
     */
    public static String EXTRA_LIST_ID = "start_list_id";
    public static String EXTRA_IS_IMPORT = "is_import";

    /**
     * The list being edited; set by the end of onCreate and read by onResume, save and every
     * handler.
     */
    StartList startList;

    /**
     * Request code for the add-racer editor; the rows are rebuilt in onResume once that editor
     * closes.
     */
    int requestCode = 87;

    @InjectView(R.id.etStartListName)
    EditText etStartListName;

    @InjectView(R.id.etTeamName)
    EditText etTeamName;

    @InjectView(R.id.llRacerList)
    LinearLayout llRacerList;

    @InjectView(R.id.startlistCheckbox)
    CheckBox defaultListCheckBox;

    /**
     * Shown while an export runs and cleared by the export callback.
     */
    ProgressDialog progressDialog;

    /**
     * Cleared once deletion is confirmed so the save in onPause does not write the deleted list
     * back.
     */
    boolean shouldSave = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_start_list_details);
        // Injection needs the content view set first, because every bound view is required.
        ButterKnife.inject(this);
        setTitle("Start List");

        Intent intent = getIntent();

        if (intent != null) {
            // -1 is the fallback for a missing extra, so only ids of 0 or more are looked up.
            long listId = intent.getLongExtra(EXTRA_LIST_ID, -1);
            if (listId > -1) {
                startList = StartList.getForId(listId);
            }
        }

        // Covers no intent, no id, and an id that matches no stored list; saving at once gives the
        // new list an id.
        if (startList == null) {
            startList = new StartList();
            startList.save();

            if (intent != null) {
                // Writes the new id into the launch intent so later reads of that intent see the
                // saved list instead of an empty id.
                intent.putExtra(EXTRA_LIST_ID, startList.getId());
            }
        }

        //add/remove racer animation
        LayoutTransition lt = new LayoutTransition();
        // Zero delays make new rows and the closing-up after a removal start immediately instead
        // of after the default delays.
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        lt.setStartDelay(LayoutTransition.APPEARING, 0);
        llRacerList.setLayoutTransition(lt);

        // Only the checkbox's starting state comes from the preference; save writes it back.
        if (startList != null && startList.getId() == Prefs.getStartlistDefaultId()) {
            defaultListCheckBox.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        // Fields are refilled from the stored list on every resume, after the save done in
        // onPause.
        etStartListName.setText(startList.startListName);
        etTeamName.setText(startList.teamName);
        updateRacers();
        super.onResume();
    }

    private void updateRacers() {
        // Rows are rebuilt from the database each time, so racers added or edited in
        // RacerDetailsActivity show here on return.
        llRacerList.removeAllViews();
        List<Racer> racers = Racer.getAllRacers(startList, false);
        LayoutInflater inflater = LayoutInflater.from(this);
        for(final Racer r : racers) {
            final View v = inflater.inflate(R.layout.view_racer_list_item, llRacerList, false);
            ((TextView)v.findViewById(R.id.tvRacerName)).setText(r.name);
            ((TextView)v.findViewById(R.id.tvRacerClass)).setText(r.getAgeClass().name());
            TextView tvBib = ((TextView)v.findViewById(R.id.tvRacerBib));
            // A negative bib means no valid number; it is shown as "?" on the invalid background.
            if (r.bibNumber >= 0) {
                tvBib.setText(String.valueOf(r.bibNumber));
            } else {
                tvBib.setText("?");
                tvBib.setBackgroundResource(R.drawable.racer_bib_number_background_invalid);
            }
            // The row carries its racer as a tag so the delete and edit handlers read it back from
            // the view.
            v.setTag(r);
            //Delete
            v.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // The row disappears at once while the racer is only soft-deleted, so UNDO can
                    // restore it.
                    llRacerList.removeView(v);
                    final Racer r = (Racer)v.getTag(); //soft-delete to allow UNDO
                    r.softDelete();

                    SnackBarItem item = new SnackBarItem.Builder()
                            .setMessage(String.format("Deleted Racer '%s'", r.name))
                            .setActionMessage("UNDO")
                            .setActionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    r.undoSoftDelete();
                                    // Rebuilding from the database brings the restored racer's row
                                    // back.
                                    updateRacers();
                                }
                            })
                            .setDuration(4000L)
                            .build();
                    item.show(StartListDetailsActivity.this, null);
                }
            });

            //Edit
            v.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    Intent intent = new Intent(StartListDetailsActivity.this, RacerDetailsActivity.class);
                    // The editor gets both the racer id and the list id, so it opens an existing
                    // racer of this list.
                    intent.putExtra("racer_id", ((Racer) v.getTag()).getId());
                    intent.putExtra(EXTRA_LIST_ID, startList.getId());
                    startActivity(intent);
                }
            });

            llRacerList.addView(v);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start_list_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true; //unhandled items are passed to super's handler

        switch(id) {
            case R.id.action_delete:
                new AlertDialog.Builder(this)
                        .setTitle("Delete Start List?")
                        .setMessage("Are you sure you want to delete this start list?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before finish so the save triggered by onPause skips this
                                // list.
                                shouldSave = false;
                                if (startList != null) {
                                    // Clears the default preference if it pointed at this list, so
                                    // no stale default id remains.
                                    if (startList.getId() == Prefs.getStartlistDefaultId())
                                        Prefs.setStartlistDefaultId(-1);
                                    startList.delete();
                                }
                                finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                break;
            case R.id.action_export:
                // Saves first so the export task sees the current names and default flag.
                save();
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Exporting...");
                // Not cancelable: the dialog stays until the export callback dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The task runs on the shared thread pool; onExported closes the progress dialog
                // and hands the file Uri to an ACTION_SEND intent as an HTML attachment.
                new StartListExportTask(startList, new ExportListener() {
                    @Override
                    public void onExported(Uri fileUri) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Brower RL Start List");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        sendIntent.setType("text/html");
                        startActivity(sendIntent);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // The import flag chosen by the launcher decides between the two up-navigation
                // paths below.
                if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_IS_IMPORT, false)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();

                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @OnClick(R.id.tvAddBibs)
    public void addRacers(View v) {
        Intent intent = new Intent(this, RacerDetailsActivity.class);
        // Only the list id is sent, with no racer id, unlike the edit button.
        intent.putExtra(EXTRA_LIST_ID, startList.getId());
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause covers leaving by back, up, home, or by opening the racer editor.
        save();
    }

    /**
     * Copies both text fields into the list and saves it, then syncs the default preference:
     * checked sets this list as default; unchecked clears the default only when it was this list.
     * Example: list 5 is default and the box is unchecked, so the preference becomes -1; if list 7
     * is default instead, it stays 7.
     */
    protected void save(){
        //Save
        if (shouldSave) {
            startList.teamName = etTeamName.getText().toString();
            startList.startListName = etStartListName.getText().toString();
            startList.save();

            if (defaultListCheckBox.isChecked()) Prefs.setStartlistDefaultId(startList.getId().intValue());
            else if (Prefs.getStartlistDefaultId() == startList.getId().intValue())
                Prefs.setStartlistDefaultId(-1);
        }
    }
}
