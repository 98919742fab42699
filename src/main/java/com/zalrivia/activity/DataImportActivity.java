/*
 * Imports a file given by the launching intent's data URI. The content is parsed on a background
 * thread and stored as a session with its runs, or as a start list with its racers; the matching
 * screen is then opened. ImportTask carries the result from doInBackground to onPostExecute. For
 * an invalid file or any exception, it cancels itself so that onCancelled shows the error text
 * instead. The progress dialog is dismissed on both paths; the activity finishes after opening the
 * next screen, or when the error dialog closes.
 */
package com.zalrivia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zalrivia.database.BrowerTimer;
import com.zalrivia.database.Racer;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;
import com.zalrivia.database.StartList;
import com.zalrivia.util.ImportObject;

import java.io.InputStream;
import java.util.Map;

import org.joda.time.DateTime;

public class DataImportActivity extends Activity {

    /**
     * Not cancelable, so it stays up until one of the task's outcome callbacks dismisses it.
     */
    ProgressDialog progressDialog;
    ImportTask importTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Importing data...");
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        if (intent == null) {
            Log.e("DEBUG", "intent null");
            // Without an intent no task runs, and dismissing the error dialog finishes the
            // activity.
            showError("Failed to import data");
        } else {
            progressDialog.show();
            importTask = new ImportTask(intent.getData());
            importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void showError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sorry");
        // A null or empty message falls back to a generic one.
        if (error != null && !error.isEmpty()) {
            builder.setMessage(error);
        } else {
            builder.setMessage("Something unexpected happened");
        }
        // Dismissing the dialog finishes the activity, which ends the import flow after a failure.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DataImportActivity.this.finish();
            }
        });
        builder.show();
    }

    class ImportTask extends AsyncTask<Void, Void, Object> {
        Uri     importUri;
        /**
         * Holds the parsed type, header fields, table rows and error; onPostExecute reads its type
         * after the background work is done.
         */
        ImportObject importObject;

        public ImportTask (Uri importUri) {
            this.importUri = importUri;
            importObject = new ImportObject();
        }

        @Override
        protected Object doInBackground(Void... params) {
            InputStream is;

            try {
                is = getContentResolver().openInputStream(importUri);
                importObject.parseInputStream(is);
                if (!importObject.isValid()) {
                    // cancel(false) makes AsyncTask pass this returned error to onCancelled
                    // instead of calling onPostExecute.
                    cancel(false);
                    return importObject.error;
                }
                if (importObject.type == ImportObject.ImportType.SESSION) {
                    Session session;
                    final String sessionNumberString = importObject.dataMap.get("Session #");
                    // A missing or non-numeric session number makes valueOf throw
                    // NumberFormatException, which the catch turns into the generic failure
                    // message.
                    Integer sessionNumber = Integer.valueOf(sessionNumberString);
                    session = new Session();
                    session.timerAddress = "";      //imported sessions use an empty timerAddress
                    session.sessionNumber = sessionNumber;
                    session.createdAt = DateTime.now().toString();

                    // Every imported session uses the timer row for this same address, creating it
                    // on first import. Each import updates its lastConnectTime before saving.
                    BrowerTimer timer = BrowerTimer.getTimerForAddress(session.timerAddress);
                    if (timer == null) {
                        timer = new BrowerTimer();
                        timer.address = session.timerAddress;
                    }
                    timer.lastConnectTime = System.currentTimeMillis();
                    timer.save();

                    if (importObject.dataMap.containsKey("Date")) {
                        session.startDate = importObject.dataMap.get("Date");
                    }
                    if (importObject.dataMap.containsKey("Time")) {
                        session.startDateTime = importObject.dataMap.get("Time");
                    }
                    if (importObject.dataMap.containsKey("Event")) {
                        session.event = importObject.dataMap.get("Event");
                    }
                    if (importObject.dataMap.containsKey("Hill")) {
                        session.hillName = importObject.dataMap.get("Hill");
                    }
                    if (importObject.dataMap.containsKey("Snow conditions")) {
                        // Stored as the index getSnowConditionIndex returns for the text, not as
                        // the text itself.
                        session.snowType = Session.SnowCondition.getSnowConditionIndex(importObject.dataMap.get("Snow conditions"));
                    }
                    if (importObject.dataMap.containsKey("Weather")) {
                        session.weather = importObject.dataMap.get("Weather");
                    }
                    session.save();

                    RacerData runData;
                    for (Map<String, String> runMap : importObject.tableDataList) {
                        // Each table row becomes one RacerData through newOrHashed, keyed by the
                        // timer address and the session number as text, and is saved.
                        runData = RacerData.newOrHashed(session.timerAddress, sessionNumber.toString(), runMap);
                        runData.save();
                    }
                } else if (importObject.type == ImportObject.ImportType.START_LIST) {
                    // Header fields are copied only when present. The list is saved before its
                    // racers so each racer can be created against it.
                    StartList startList = new StartList();
                    if (importObject.dataMap.containsKey("Team Name")) {
                        startList.teamName = importObject.dataMap.get("Team Name");
                    }
                    if (importObject.dataMap.containsKey("Start List Name")) {
                        startList.startListName = importObject.dataMap.get("Start List Name");
                    }
                    if (importObject.dataMap.containsKey("Date")) {
                        startList.creationDate = importObject.dataMap.get("Date");
                    }
                    startList.save();
                    Racer racer;
                    for (Map<String, String> racerMap : importObject.tableDataList) {
                        racer = Racer.createFromMap(startList, racerMap);
                        racer.save();
                    }
                    // The saved list is the task result; onPostExecute reads its id to open the
                    // details screen.
                    return startList;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A failed read or save is reported through onCancelled, like an invalid file.
                cancel(false);
                return "Failed to import data";
            }
            // A session import, or a type that matches neither branch, finishes with a null
            // result.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            progressDialog.dismiss();
            Intent intent;
            // The switch uses the type alone. A failed import is cancelled and never reaches here,
            // so a start-list result is the saved list.
            switch (importObject.type) {
                case SESSION:
                    intent = new Intent(DataImportActivity.this, BrowerActivity.class);
                    intent.setAction("Show Imported Session");
                    // The session number travels as an extra alongside the action that
                    // BrowerActivity checks in onNewIntent.
                    intent.putExtra("Session #", importObject.dataMap.get("Session #"));
                    DataImportActivity.this.startActivity(intent);
                    break;
                case START_LIST:
                    StartList startList = (StartList) result;
                    intent = new Intent(DataImportActivity.this, StartListDetailsActivity.class);
                    // Opens the saved list by its id, with the import extra set to true.
                    intent.putExtra(StartListDetailsActivity.EXTRA_LIST_ID, startList.getId());
                    intent.putExtra(StartListDetailsActivity.EXTRA_IS_IMPORT, true);
                    DataImportActivity.this.startActivity(intent);
                    break;
            }
            // Finishing after starting the next screen keeps this activity out of the back stack.
            DataImportActivity.this.finish();
        }

        @Override
        protected void onCancelled(Object errorObject) {
            // Error strings from invalid files and failed imports reach this dialog. The progress
            // dialog is closed first so it does not stay behind the error.
            progressDialog.dismiss();
            // Only a String result opens the error dialog, whose dismissal then finishes the
            // activity.
            if (errorObject instanceof String) {
                showError((String) errorObject);
            }
        }
    }

}
