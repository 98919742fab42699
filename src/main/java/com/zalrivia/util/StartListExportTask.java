/*
 * Writes a start list's racers to a CSV file in the external cache directory on a background
 * thread and passes the file's Uri to the ExportListener. The file holds a sep directive, a
 * START_LIST type line, and team name, list name and creation date as key>value lines. A
 * five-column header follows, then one row per racer in bib order, which ImportObject reads as a
 * start list with a table. On any failure the listener gets null.
 */
package com.zalrivia.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.zalrivia.BrowerApp;
import com.zalrivia.database.Racer;
import com.zalrivia.database.StartList;

import java.io.File;
import java.io.FileWriter;

public class StartListExportTask extends AsyncTask<Void, Void, Uri> {

    public StartList startList;
    protected ExportListener listener;

    public StartListExportTask(StartList startList, ExportListener listener) {
        this.startList = startList;
        this.listener = listener;
    }

    @Override
    protected Uri doInBackground(Void... params) {

        Uri fileToShare = null;
        FileWriter file = null;
        try {
            // The file name is built from team and list names, with path separators replaced so the
            // file stays in the cache directory; the same pair overwrites an earlier export.
            File fileOut = new File(BrowerApp.getContext().getExternalCacheDir(), (startList.teamName + "_" + startList.startListName + "_" + "StartList.csv").replace(File.separatorChar, '_'));
            // For example, team "Ski" and list "U12/U14" give "Ski_U12_U14_StartList.csv".
            file = new FileWriter(fileOut);
            file.write("sep" + "=" + CSVStringStuff.SEPARATOR + CSVStringStuff.LINE_BREAK);
            file.write(ImportObject.ImportType.START_LIST.name() + CSVStringStuff.LINE_BREAK);
            file.write(ImportObject.KEY_TEAM_NAME + CSVStringStuff.SEPARATOR + startList.teamName + CSVStringStuff.LINE_BREAK);
            file.write(ImportObject.KEY_START_LIST_NAME + CSVStringStuff.SEPARATOR + startList.startListName + CSVStringStuff.LINE_BREAK);
            file.write(ImportObject.KEY_DATE + CSVStringStuff.SEPARATOR + startList.creationDate + CSVStringStuff.LINE_BREAK);
            // No blank line precedes this header; the importer needs none, because the header is
            // the first line with three or more fields.
            file.write(Racer.KEY_BIB_NUMBER + CSVStringStuff.SEPARATOR +
                    Racer.KEY_NAME + CSVStringStuff.SEPARATOR +
                    Racer.KEY_YOB + CSVStringStuff.SEPARATOR +
                    Racer.KEY_CLASS + CSVStringStuff.SEPARATOR +
                    Racer.KEY_GENDER + CSVStringStuff.LINE_BREAK);

            for(Racer racer : Racer.sortRacerByBib(startList)) {
                // As in session exports, the stored gender int is read as an ordinal of
                // Racer.Gender.
                file.write(Integer.toString(racer.bibNumber) + CSVStringStuff.SEPARATOR +
                        racer.name + CSVStringStuff.SEPARATOR +
                        Integer.toString(racer.birthYear) + CSVStringStuff.SEPARATOR +
                        racer.getAgeClass().name() + CSVStringStuff.SEPARATOR +
                        Racer.Gender.values()[racer.gender].name() + CSVStringStuff.LINE_BREAK);
            }
            // Assigned only after all rows are written, so a failure leaves the Uri null.
            fileToShare = Uri.fromFile(fileOut);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                file.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return fileToShare;
    }

    @Override
    protected void onPostExecute(Uri fileToShare) {
        listener.onExported(fileToShare);
    }

}
