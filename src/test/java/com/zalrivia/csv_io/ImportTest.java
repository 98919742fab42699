/*
 * Drives DataImportActivity with a CSV that it receives as a text/csv view intent, the way a file
 * manager hands a file over, and checks what it stores and which screen it opens next.
 * exportedSession saves a session with two runs under timer AA:BB and writes it with
 * CsvSerializeKt.writeSession. open serves that text under a new content URI, confirms the intent
 * resolves to the importer, and builds the activity. The import runs off the main thread, so each
 * test waits for the activity to finish or for its error dialog. Imported sessions are stored
 * under the timer address "import", so they sit beside the exported originals. The last test
 * checks CsvReader and readMeta directly.
 */
package com.zalrivia.csv_io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalrivia.Screens;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.athlete_list.RacerHistoryAdapter;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.Racer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;
import com.zalrivia.common.database.StartList;
import com.zalrivia.start_lists.StartListDetailsActivity;
import com.zalrivia.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Test
    public void aSessionCsvIsSavedWithItsRunsAndShownOnTheMainScreen() throws Exception {
        // The main screen is started first so the importer's intent can later be delivered to it
        // with newIntent.
        ActivityController<BrowerActivity> main = Screens.launch();
        // null exports the session without a start list.
        String csv = exportedSession(null);

        DataImportActivity importer = open(csv);
        Screens.waitUntil(importer::isFinishing);
        Intent show = shadowOf(importer).getNextStartedActivity();
        assertEquals("Show Imported Session", show.getAction());
        assertEquals(BrowerActivity.class.getName(), show.getComponent().getClassName());
        // The importer creates a timer with the address "import". Session 3 keeps its number there
        // and brings both of its runs.
        assertNotNull(BrowerTimer.getTimerForAddress("import"));
        assertEquals(2, RacerData.getRacersForSession(Session.getSessionForNumber("import", 3)).size());

        // The intent is handed to the running main screen, and its list is then counted for rows
        // that belong to the imported timer.
        main.newIntent(show);
        RacerHistoryAdapter rows = (RacerHistoryAdapter) ((StickyListHeadersListView) main.get().findViewById(R.id.racerHistoryList)).getAdapter();
        int imported = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getRacerDataItem(i).timerAddress.equals("import")) imported++;
        }
        assertEquals(2, imported);
    }

    @Test
    public void aSessionImportedBeforeIsRefusedAndNothingIsSaved() throws Exception {
        String csv = exportedSession(null);
        Screens.waitUntil(open(csv)::isFinishing);
        // After the first import this count includes the exported runs and the imported copies,
        // two of each.
        long runs = RacerData.count(RacerData.class);

        DataImportActivity again = open(csv);
        // A second import of the same text is expected to fail with a dialog, not finish on its
        // own.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.import_failed_title), shadowOf(error).getTitle().toString());
        // The message names the session number that clashed.
        assertTrue(shadowOf(error).getMessage().toString().endsWith("Session 3 already exists."));
        assertEquals(runs, RacerData.count(RacerData.class));
        // The refused import leaves the stored runs and the single imported session unchanged.
        assertEquals(1, Session.find(Session.class, "TIMER_ADDRESS = ?", "import").size());

        error.dismiss();
        // The importer only finishes once its error dialog is dismissed and the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aSessionCsvWithAStartListBringsTheListWithItsNamedRacersForTheRuns() throws Exception {
        StartList wolves = new StartList();
        wolves.teamName = "Wolves";
        wolves.save();
        // The exported runs are bibs 14 and 15 (10 plus memory locations 4 and 5), so only the run
        // of bib 14 can match a racer.
        Screens.racer(wolves, "Ann Lee", 14);   // the run of bib 15 has no racer
        Screens.waitUntil(open(exportedSession(wolves))::isFinishing);

        Session imported = Session.getSessionForNumber("import", 3);
        assertEquals("Wolves", imported.startList.teamName);
        // The import makes its own copy of the start list and does not reuse the original row.
        assertTrue(imported.startList.getId() != wolves.getId());
        List<Racer> racers = Racer.getAllRacers(imported.startList, true);
        assertEquals(1, racers.size());
        assertEquals("Ann Lee", racers.get(0).name);
        // The copied racer is linked to the run at memory location 4 (bib 14); the run at memory
        // location 5 (bib 15) stays without one.
        assertEquals("Ann Lee", RacerData.getRacerData("import", 3, 4).racer.name);
        assertNull(RacerData.getRacerData("import", 3, 5).racer);
    }

    @Test
    public void aStartListCsvOpensAsANewList() throws Exception {
        StartList wolves = new StartList();
        // The comma and the quotes make the writer quote this field, and the assertion below
        // checks it reads back the same.
        wolves.teamName = "Wolves, \"North\"";
        wolves.startListName = "U14";
        wolves.save();
        Screens.racer(wolves, "Ann Lee", 12);
        // The soft-deleted racer is left out of the imported list, which has one racer.
        Screens.racer(wolves, "Bo Park", 7).softDelete();
        StringWriter csv = new StringWriter();
        CsvSerializeKt.writeStartList(wolves, csv);

        DataImportActivity importer = open(csv.toString());
        Screens.waitUntil(importer::isFinishing);
        Intent details = shadowOf(importer).getNextStartedActivity();
        assertEquals(StartListDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A start-list CSV opens the details screen, marked as an import and given the new list's
        // id.
        assertTrue(details.getBooleanExtra(StartListDetailsActivity.Companion.getEXTRA_IS_IMPORT(), false));
        StartList imported = StartList.getForId(details.getLongExtra(StartListDetailsActivity.Companion.getEXTRA_LIST_ID(), -1));
        assertEquals("Wolves, \"North\"", imported.teamName);
        List<Racer> racers = Racer.getAllRacers(imported, true);
        assertEquals(1, racers.size());
        assertEquals("Ann Lee", racers.get(0).name);
        assertEquals(12, racers.get(0).bibNumber);
    }

    @Test
    public void aFileThatIsNoCsvOfTheAppFailsWithTheDialog() throws Exception {
        // Two lines of text with no type line for readMeta to recognise.
        DataImportActivity importer = open("Hello,world\r\nthis is a note\r\n");
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to import CSV. java.io.IOException: failed to identify file",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is stored and no screen is started when the file type is not recognised.
        assertEquals(0, Session.count(Session.class) + StartList.count(StartList.class));
        assertNull(shadowOf(importer).getNextStartedActivity());
    }

    @Test
    public void theReaderTakesQuotedFieldsTheSeparatorLineAndRefusesAFileWithoutItsType() throws Exception {
        // Quoted fields keep their commas, a doubled quote becomes one quote, and both CRLF and LF
        // end a row. row() returns null once the input is used up.
        CsvReader quoted = new CsvReader(new StringReader("a,\"b,c\",\"d\"\"e\"\r\nf\n"), ',');
        assertEquals(List.of("a", "b,c", "d\"e"), quoted.row());
        assertEquals(List.of("f"), quoted.row());
        assertNull(quoted.row());

        // A leading sep= line replaces the separator passed to the constructor, so with ';' the
        // text "A,B" stays one field. readMeta reads past the sep line and the type line, and the
        // next row() returns the first data line.
        CsvReader semicolons = new CsvReader(new StringReader("sep=;\r\nSTART_LIST\r\nTeam Name;A,B\r\n"), ',');
        assertEquals(CsvType.START_LIST, CsvSerializeKt.readMeta(semicolons));
        assertEquals(List.of("Team Name", "A,B"), semicolons.row());

        // The type line is matched regardless of case: "session" gives CsvType.SESSION.
        assertEquals(CsvType.SESSION, CsvSerializeKt.readMeta(new CsvReader(new StringReader("session\r\n"), ',')));
        try {
            CsvSerializeKt.readMeta(new CsvReader(new StringReader("Team Name,Wolves\r\n"), ','));
            fail("a file without its type line was read");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertEquals("failed to identify file", expected.getMessage());
        }
    }

    /** A session of timer AA:BB, with the given start list or none, as the app exports it. */
    private static String exportedSession(StartList list) {
        // The session is saved first and then saved again after the optional start list is set.
        Session s = new Session();
        s.timerAddress = "AA:BB";
        s.sessionNumber = 3;
        s.hillName = "North Face";
        s.save();
        // Memory locations 4 and 5 give bibs 14 and 15 with finish times of 30,004 and 30,005 ms.
        for (int memLoc : new int[] {4, 5}) {
            RacerData d = new RacerData();
            d.timerAddress = "AA:BB";
            d.sessionNumber = 3;
            d.bibNumber = 10 + memLoc;
            d.memLoc = memLoc;
            d.finishTime = 30_000 + memLoc;
            d.save();
        }
        if (list != null) s.setStartList(list);
        s.save();
        StringWriter csv = new StringWriter();
        // Runs are written in START_ORDER.
        CsvSerializeKt.writeSession(s, RacerData.SortType.START_ORDER, csv);
        return csv.toString();
    }

    /** The app chosen to open the file, as a file manager hands it over. */
    private static DataImportActivity open(String csv) {
        // nanoTime makes each URI unique, so a test that opens several files registers a separate
        // stream for each.
        Uri uri = Uri.parse("content://files/" + System.nanoTime() + ".csv");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv");
        // This checks that the intent filter routes a text/csv view to DataImportActivity, the
        // same path a file manager's request takes.
        assertEquals(DataImportActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        DataImportActivity importer = Robolectric.buildActivity(DataImportActivity.class, view).setup().get();
        // Running the main looper lets the work that the activity posted during setup start before
        // the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
        return importer;
    }
}
