/*
 * Edits one session, found by timer address and session number, in a dialog. The constructor wires
 * the click handlers, then loads the session or creates a blank one, and fills the hill, event,
 * snow, date, time and start list views. The date and time pickers only write formatted text into
 * `tvDate` and `tvTime`. Save copies every view back onto the session, relinking racers when the
 * start list changes, and saves it. The trash button soft-deletes after a confirmation, and export
 * runs `SessionExportTask` and shares the resulting file.
 */
package com.zalrivia.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalrivia.R;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;
import com.zalrivia.database.StartList;
import com.zalrivia.util.ExportListener;
import com.zalrivia.util.SessionExportTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SessionEditDialog extends Dialog {

    ProgressDialog progressDialog;
    TextView tvDate;
    TextView tvTime;
    TextView tvExport;
    Spinner event;
    Spinner snowConditions;
    Spinner startListSpinner;
    TextView etHill;
    String timerAddress;
    /**
     * Assigned at the end of the constructor; the handlers only read it once clicked. A session
     * that is not found is replaced by an unsaved one with only `sessionNumber` set.
     */
    Session session;
    int mSessionId;
    /**
     * Holds every StartList, sorted by team name and then list name.
     */
    ArrayAdapter<StartList> startListAdapter;

    public SessionEditDialog(Context context, final int sessionId, String timerAddress, final RacerData.SortType sortType) {
        super(context);
        mSessionId = sessionId;
        this.timerAddress = timerAddress;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_edit_session_data);

        etHill = (TextView) findViewById(R.id.etHill);
        event = (Spinner) findViewById(R.id.eventSpinner);
        snowConditions = (Spinner) findViewById(R.id.snowConditionsSpinner);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvExport = (TextView) findViewById(R.id.tvExport);
        tvTime = (TextView) findViewById(R.id.tvTime);

        tvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog cannot be cancelled and is dismissed only in `onExported`.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Exporting...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                SessionExportTask task = new SessionExportTask(sessionId, timerAddress, sortType, new ExportListener() {
                    @Override
                    public void onExported(Uri uri) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Brower RL Session Results");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The exported file is attached as a stream with an HTML type, and the
                        // user picks the app to send it with.
                        sendIntent.setType("text/html");
                        getContext().startActivity(sendIntent);
                    }
                });
                // The thread pool executor lets this export run alongside other AsyncTasks instead
                // of queueing behind them.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.hillName = etHill.getText().toString();
                session.event = (String) event.getSelectedItem();
                // Stores a spinner position, so its meaning depends on the order of that spinner's
                // entries.
                session.snowType = snowConditions.getSelectedItemPosition();
                // Relinks only when the list is non-empty and the selected id differs from the
                // current list's id. A session with no start list takes the selected item, which
                // is the first one unless the user changed it. Example: current id 4 with id 4
                // selected skips `setStartList`, so no `RacerData` is rewritten.
                if (startListAdapter.getCount() > 0 && (session.startList == null || !session.startList.getId().equals(startListAdapter.getItem(startListSpinner.getSelectedItemPosition()).getId())))
                    session.setStartList(startListAdapter.getItem(startListSpinner.getSelectedItemPosition()));
                // The strings are stored exactly as the pickers formatted them, in `DATE_FORMAT`
                // and `TIME_FORMAT`.
                session.startDate = tvDate.getText().toString();
                session.startDateTime = tvTime.getText().toString();
                session.save();
                dismiss();
            }
        });

        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.ivTrash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Delete session " + sessionId + " ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        session.softDelete();
                        dismiss();
                    }
                });
                builder.setNegativeButton("No", null);
                builder.show();
            }
        });

        findViewById(R.id.llDateLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // An empty or unparseable date leaves the calendar on today; a parse failure is
                // only printed.
                if (session.startDate != null && !session.startDate.isEmpty()) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(Session.DATE_FORMAT, Locale.US);
                        c.setTime(sdf.parse(session.startDate));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DatePickerDialogFix dialog = new DatePickerDialogFix(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar calendar = Calendar.getInstance();
                        // The month is zero-based, as the picker supplies it. The text keeps only
                        // the date part after formatting.
                        calendar.set(year, month, day);
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(Session.DATE_FORMAT, Locale.US);
                            tvDate.setText(sdf.format(calendar.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        findViewById(R.id.llTimeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                if (session.startDateTime != null && !session.startDateTime.isEmpty()) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(Session.TIME_FORMAT, Locale.US);
                        c.setTime(sdf.parse(session.startDateTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                TimePickerDialogFix dialog = new TimePickerDialogFix(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            // Only hour and minute matter, because just `TIME_FORMAT` is printed.
                            // Example: 14 and 5 give "2:05 PM".
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            SimpleDateFormat sdf = new SimpleDateFormat(Session.TIME_FORMAT, Locale.US);
                            tvTime.setText(sdf.format(calendar.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
                dialog.show();
            }
        });

        // Loaded after the listeners are registered. The views are filled only when a row exists.
        session = Session.getSessionForNumber(timerAddress, mSessionId);
        if (session == null) {
            session = new Session();
            session.sessionNumber = mSessionId;
        } else {
            etHill.setText(session.hillName);
            String[] events = getContext().getResources().getStringArray(R.array.Event);
            for (int i = 0; i < events.length; i++) {
                // An exact string match against the Event array. If nothing matches, the spinner
                // keeps its default selection.
                if (session.event.equals(events[i])) {
                    event.setSelection(i);
                }
            }
            snowConditions.setSelection(session.snowType);
            tvDate.setText(session.startDate);
            tvTime.setText(session.startDateTime);
        }

        startListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        startListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startListSpinner = (Spinner) findViewById(R.id.spStartList);
        startListSpinner.setAdapter(startListAdapter);
        // Null where and args select every row, ordered by TEAM_NAME and then START_LIST_NAME.
        startListAdapter.addAll(StartList.find(StartList.class, null, null, null, "TEAM_NAME,START_LIST_NAME", null));
        // Preselects by id and stops at the first match. With no match, or no start list, the
        // first item stays selected.
        if (session.startList != null) {
            for (int i = 0; i < startListAdapter.getCount(); i++) {
                if (startListAdapter.getItem(i).getId().equals(session.startList.getId())) {
                    startListSpinner.setSelection(i);
                    break;
                }
            }
        }
    }
}
