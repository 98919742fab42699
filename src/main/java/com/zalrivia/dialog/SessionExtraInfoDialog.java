/*
 * Shows a session's weather and snow condition in a read-only dialog, and offers the same export
 * and share action as SessionEditDialog. The condition text comes from the SnowConditions array at
 * index `snowType`, and its color is picked by matching that label.
 */
package com.zalrivia.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;
import com.zalrivia.util.ExportListener;
import com.zalrivia.util.SessionExportTask;

@Deprecated
public class SessionExtraInfoDialog extends Dialog {

    ProgressDialog progressDialog;
    String[] snowConditionList;
    TextView tvSnowConditions;
    TextView tvWeather;
    TextView tvExport;

    public SessionExtraInfoDialog(Context context, long sessionId, String timerAddress, final RacerData.SortType sortType) {
        super(context);
        setContentView(R.layout.dialog_session_extra_info);

        tvWeather = (TextView) findViewById(R.id.tvWeather);
        tvSnowConditions = (TextView) findViewById(R.id.tvSnowConditions);
        tvExport = (TextView) findViewById(R.id.tvExport);

        tvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Exporting...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The long id is narrowed to int for the export task, so values beyond the int
                // range wrap.
                SessionExportTask task = new SessionExportTask((int) sessionId, timerAddress, sortType, new ExportListener() {
                    @Override
                    public void onExported(Uri uri) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Brower RL Session Results");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sendIntent.setType("text/html");
                        getContext().startActivity(sendIntent);
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        snowConditionList = getContext().getResources().getStringArray(R.array.SnowConditions);
        // The view setup below expects a stored session for this timer and number; this lookup
        // returns null when there is none.
        Session session = Session.getSessionForNumber(timerAddress, (int) sessionId);

        tvWeather.setText(session.weather);
        // -1 leaves the condition view untouched. Otherwise `snowType` indexes the array, and only
        // the labels "Hard", "Medium" and "Soft" get red, yellow and light gray; any other label
        // keeps the default color.
        if (session.snowType != -1) {
            switch (snowConditionList[session.snowType]) {
                case "Hard":
                    tvSnowConditions.setTextColor(Color.RED);
                    break;
                case "Medium":
                    tvSnowConditions.setTextColor(Color.YELLOW);
                    break;
                case "Soft":
                    tvSnowConditions.setTextColor(Color.LTGRAY);
                    break;
                default:
                    break;
            }
            // The label is shown even when no color case matched.
            tvSnowConditions.setText(snowConditionList[session.snowType]);
        }
    }
}
