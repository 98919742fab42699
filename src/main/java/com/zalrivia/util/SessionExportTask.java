/*
 * Writes one session and its racers to a CSV file in the app's external cache directory in the
 * background, then passes the file's Uri to the ExportListener. The file holds a sep directive, a
 * SESSION type line, key>value lines for the session fields and a blank line. A twelve-column
 * header follows, then one row per racer in the order of the chosen sort type; ImportObject parses
 * this layout back. The Uri is null when no session matches the number and timer address or when
 * any write fails, and the listener receives that null too.
 */
package com.zalrivia.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.zalrivia.BrowerApp;
import com.zalrivia.R;
import com.zalrivia.database.Racer;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

public class SessionExportTask extends AsyncTask<Void, Void, Uri> {

    /**
     * Session number and timer address select the session through Session.getSessionForTimer;
     * sortType picks the racer comparator.
     */
    protected int sessionNumber;
    protected String timerAddress;
    protected ExportListener listener;
    protected RacerData.SortType sortType;

    public SessionExportTask(int sessionNumber, String timerAddress, RacerData.SortType sortType, ExportListener listener) {
        this.sessionNumber = sessionNumber;
        this.timerAddress = timerAddress;
        this.listener = listener;
        this.sortType = sortType;
    }

    @Override
    protected Uri doInBackground(Void... params) {

        Uri fileToShare = null;
        Session session = Session.getSessionForTimer(sessionNumber, timerAddress);
        if (session != null) {
            FileWriter file = null;
            try {
                String fileName = "";

                // The team name starts the file name, with path separators replaced so the file
                // stays in the cache directory; "No_Team" is used otherwise.
                if (session.startList != null && !session.startList.teamName.isEmpty()) {
                    fileName += session.startList.teamName.replace(File.separatorChar, '_');
                } else {
                    fileName += "No_Team";
                }

                // For example, team "A/B" and session 7 give "A_B_7_results.csv"; exporting the
                // same pair again overwrites that file.
                fileName += "_" + Integer.toString(sessionNumber) + "_results";
                fileName += CSVStringStuff.FILE_EXTENSION;

                File fileOut = new File(BrowerApp.getContext().getExternalCacheDir(), fileName);
                file = new FileWriter(fileOut);
                // Under the default separator the importer stores this "sep=>" line as a "sep="
                // key/value pair rather than as a directive.
                file.write("sep" + "=" + CSVStringStuff.SEPARATOR + CSVStringStuff.LINE_BREAK);
                file.write(ImportObject.ImportType.SESSION.name() + CSVStringStuff.LINE_BREAK);
                if (session.startList != null) {
                    // Without a start list these two lines are left out, so the importer finds no
                    // Team Name key, which session validation does not need.
                    file.write(ImportObject.KEY_TEAM_NAME + CSVStringStuff.SEPARATOR + session.startList.teamName + CSVStringStuff.LINE_BREAK);
                    file.write(ImportObject.KEY_START_LIST_NAME + CSVStringStuff.SEPARATOR + session.startList.startListName + CSVStringStuff.LINE_BREAK);
                }
                file.write(ImportObject.KEY_SESSION_NUMBER + CSVStringStuff.SEPARATOR + Integer.toString(session.sessionNumber) + CSVStringStuff.LINE_BREAK);
                // A null date or time is written as an empty value, so the line still splits into
                // two fields.
                file.write(ImportObject.KEY_DATE + CSVStringStuff.SEPARATOR + (session.startDate == null ? "" : session.startDate) + CSVStringStuff.LINE_BREAK);
                file.write(ImportObject.KEY_TIME + CSVStringStuff.SEPARATOR + (session.startDateTime == null ? "" : session.startDateTime) + CSVStringStuff.LINE_BREAK);
                file.write(ImportObject.KEY_EVENT + CSVStringStuff.SEPARATOR + session.event + CSVStringStuff.LINE_BREAK);
                file.write(ImportObject.KEY_HILL + CSVStringStuff.SEPARATOR + session.hillName + CSVStringStuff.LINE_BREAK);
                file.write(ImportObject.KEY_SNOW_CONDITIONS + CSVStringStuff.SEPARATOR);
                // A snowType of -1 or lower leaves the value empty; otherwise it indexes the
                // SnowConditions string array.
                if (session.snowType > -1) {
                    file.write(BrowerApp.getContext().getResources().getStringArray(R.array.SnowConditions)[session.snowType]);
                }
                file.write(CSVStringStuff.LINE_BREAK);
                file.write(ImportObject.KEY_WEATHER + CSVStringStuff.SEPARATOR + session.weather + CSVStringStuff.LINE_BREAK);
                // The blank line is skipped on import and only separates the header fields from
                // the table.
                file.write(CSVStringStuff.LINE_BREAK);
                file.write(RacerData.KEY_BIB_NUMBER + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_NAME + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_YEAR_OF_BIRTH + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_CLASS + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_GENDER + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_START_DATE_TIME + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_FINISH_TIME + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_SPLIT_ONE + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_SPLIT_TWO + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_SPLIT_THREE + CSVStringStuff.SEPARATOR +
                        RacerData.KEY_FINISH_STATUS + CSVStringStuff.SEPARATOR +
                        ImportObject.KEY_MEM_LOC + CSVStringStuff.LINE_BREAK);

                // Sorted in place with the comparator for sortType before any row is written.
                ArrayList<RacerData> dataList = RacerData.getRacersForSession(session);
                Collections.sort(dataList, RacerData.comparatorForSortType(sortType));
                for (RacerData data : dataList) {
                    file.write(Integer.toString(data.bibNumber) + CSVStringStuff.SEPARATOR);
                    if (data.racer != null) {
                        if (data.racer.name != null) {
                            file.write(data.racer.name);
                        }
                        file.write(CSVStringStuff.SEPARATOR);
                        file.write(Integer.toString(data.racer.birthYear) + CSVStringStuff.SEPARATOR);
                        file.write(data.getAgeClass().name() + CSVStringStuff.SEPARATOR);
                        // The stored gender int is used as an ordinal of Racer.Gender.
                        file.write(Racer.Gender.values()[data.racer.gender].name() + CSVStringStuff.SEPARATOR);
                    } else {
                        // Every row has twelve fields, so a row without a racer writes four bare
                        // separators for name, birth year, class and gender to keep later columns
                        // in place.
                        file.write(CSVStringStuff.SEPARATOR + CSVStringStuff.SEPARATOR + CSVStringStuff.SEPARATOR + CSVStringStuff.SEPARATOR);
                    }
                    file.write((data.startDateTime == null ? "" : data.startDateTime) + CSVStringStuff.SEPARATOR);
                    // Times are stored in milliseconds: 61234 becomes "61.234" and 0 becomes
                    // "0.000".
                    file.write(NumberStuff.raceTimeExtendedFormat.format(data.finishTime / 1000f) + CSVStringStuff.SEPARATOR);
                    file.write(NumberStuff.raceTimeExtendedFormat.format(data.split1 / 1000f) + CSVStringStuff.SEPARATOR);
                    file.write(NumberStuff.raceTimeExtendedFormat.format(data.split2 / 1000f) + CSVStringStuff.SEPARATOR);
                    file.write(NumberStuff.raceTimeExtendedFormat.format(data.split3 / 1000f) + CSVStringStuff.SEPARATOR);
                    // Disqualified wins over did-not-finish; a racer with neither gets an empty
                    // status field.
                    if (data.disqualified) {
                        file.write("DQ");
                    } else if (data.didNotFinish) {
                        file.write("DNF");
                    }
                    file.write(CSVStringStuff.SEPARATOR);
                    file.write(Integer.toString(data.memLoc));
                    file.write(CSVStringStuff.LINE_BREAK);
                }
                // Set only after every row is written, so any exception leaves the result null,
                // though a partial file may remain on disk.
                fileToShare = Uri.fromFile(fileOut);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Closing flushes the writer's buffered output to the file.
                    file.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        return fileToShare;
    }

    @Override
    protected void onPostExecute(Uri fileToShare) {
        // Runs on the main thread with the Uri, which may be null.
        listener.onExported(fileToShare);
    }

}
