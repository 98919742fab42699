/*
 * Tests the run-history screen, BrowerActivity, against runs stored straight into the database
 * before each test. The tests cover grouping and sorting, expanding rows, deleting a run by long
 * press, the auto-connect menu items, the session dialog (save, cancel, delete and CSV export),
 * every sort order, and soft deletion. Each screen test opens the app through Screens.launch. rows
 * and memLocs turn the list or a sorted query into "session:memLoc" strings or memLoc numbers, so
 * the expected orders can be written as plain lists.
 */
package com.zalrivia.athlete_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrivia.R;
import com.zalrivia.Screens;
import com.zalrivia.common.ble.service.AutoconnectService;
import com.zalrivia.common.database.Racer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;
import com.zalrivia.common.preferences.Prefs;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Session 1 of timer "AA:BB", set up by storeRuns.
     */
    private Session older;
    /**
     * Session 2 of the same timer, which the soft-delete test deletes.
     */
    private Session newer;

    /** Two sessions of a timer; the newer one holds a run without a racer and a DNF. */
    @Before
    public void storeRuns() {
        // session() gives each session memLoc number * 10, so session 1 gets 10 and session 2 gets
        // 20.
        older = session(1, "2026-12-01T09:00:00Z");
        // A birth year computed from the current year keeps Ann's age, and so her class in the
        // export (SR), the same whenever the tests run.
        Racer ann = racer("Ann Lee", 12, LocalDate.now().getYear() - 30);
        // Ann rides bib 12 in both sessions, memLoc 2 in session 1 and memLoc 12 in session 2.
        run(older, 12, 2, 35_210, ann);
        run(older, 7, 3, 33_000, racer("Bo Park", 7, 2008));
        newer = session(2, "2026-12-02T09:00:00Z");
        run(newer, 12, 12, 34_900, ann);
        // memLoc 13 has no racer and no time. It is flagged as a DNF below and saved a second
        // time.
        RacerData dnf = run(newer, 5, 13, 0, null);
        // memLoc 14 has no racer and is the fastest run of session 2, at 31.5 s.
        run(newer, 9, 14, 31_500, null);
        dnf.didNotFinish = true;
        dnf.save();
    }

    @Test
    public void historyIsGroupedBySessionInTheSpinnersOrder() {
        // In the opening order the newer session comes first, and within each session memLocs run
        // downwards, which matches START_ORDER in eachSortOrderRanksTheRunsOfASession.
        BrowerActivity main = Screens.launch().get();
        assertEquals(View.GONE, main.findViewById(R.id.tvNoHistory).getVisibility());
        assertEquals(List.of("2:14", "2:13", "2:12", "1:3", "1:2"), rows(main));

        ((Spinner) main.findViewById(R.id.spSort)).setSelection(RacerData.SortType.OVERALL.ordinal());
        // Running the looper lets the spinner's selection reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        // OVERALL puts 14 (31.5 s) before 12 (34.9 s) and the DNF run 13 last, and the sessions
        // stay grouped.
        assertEquals(List.of("2:14", "2:12", "2:13", "1:3", "1:2"), rows(main));

        // A StickyListHeadersListView child is a WrapperView holding both the section header and
        // the row, here memLoc 14, which has no racer.
        WrapperView first = (WrapperView) list(main).getListChildAt(0);
        assertEquals("Session 2", ((TextView) first.getHeader().findViewById(R.id.tvSession)).getText().toString());
        assertEquals("Unknown Racer", ((TextView) first.getItem().findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void tappingARunShowsAndHidesItsSecondLine() {
        BrowerActivity main = Screens.launch().get();
        // After launch, row 0 is memLoc 14.
        WrapperView row = (WrapperView) list(main).getListChildAt(0);
        View second = row.getItem().findViewById(R.id.llSecondaryRunDataLayout);
        assertEquals(View.GONE, second.getVisibility());

        // The click goes to the wrapped inner list, which owns the item listeners, and one second
        // of looper time lets the row finish changing.
        list(main).getWrappedList().performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, second.getVisibility());
        // A finish time of 31_500 is shown as "31.50", with two decimals.
        assertEquals("31.50", ((TextView) row.getItem().findViewById(R.id.tvDuration)).getText().toString());

        list(main).getWrappedList().performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, second.getVisibility());

        RacerHistoryAdapter adapter = (RacerHistoryAdapter) list(main).getAdapter();
        // The expected height is WRAP_CONTENT as well as VISIBLE once the collapsed row is bound
        // again.
        adapter.setExpanded(0, true);   // the collapsed row is bound again as an expanded one
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, second.getLayoutParams().height);
    }

    @Test
    public void longPressDeletesARunAfterYes() {
        BrowerActivity main = Screens.launch().get();
        StickyListHeadersListView list = list(main);
        // Calls the long-click listener directly on row 0, which is memLoc 14 with bib 9. The
        // expected message, with its two spaces, is matched exactly.
        list.getWrappedList().getOnItemLongClickListener().onItemLongClick(list.getWrappedList(), list.getListChildAt(0), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete run 1 for athlete 9  ?", shadowOf(ask).getMessage().toString());

        // Answering no leaves all five rows.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(5, rows(main).size());

        list.getWrappedList().getOnItemLongClickListener().onItemLongClick(list.getWrappedList(), list.getListChildAt(0), 0, 0);
        // Answering yes removes row 2:14 from the list, while its database row is only flagged as
        // deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2:13", "2:12", "1:3", "1:2"), rows(main));
        assertTrue(RacerData.getRacerData("AA:BB", 2, 14).deleted);
    }

    @Test
    public void theMenuShowsOneAutoConnectItemAndSwitchesIt() {
        BrowerActivity main = Screens.launch().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Auto-connect is on by default, so only the disable item is visible.
        assertTrue(menu.findItem(R.id.action_disable_auto_connect).isVisible());
        assertFalse(menu.findItem(R.id.action_enable_auto_connect).isVisible());

        shadowOf(main).clickMenuItem(R.id.action_disable_auto_connect);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.getAutoConnect());
        assertFalse(menu.findItem(R.id.action_disable_auto_connect).isVisible());
        assertTrue(menu.findItem(R.id.action_enable_auto_connect).isVisible());

        // Drains the services already started, so the next getNextStartedService returns only the
        // one started by the enable click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        shadowOf(main).clickMenuItem(R.id.action_enable_auto_connect);
        assertTrue(Prefs.getAutoConnect());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Enabling auto-connect starts AutoconnectService.
        assertEquals(AutoconnectService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theSessionDialogSavesItsFieldsAndCancelKeepsThem() {
        BrowerActivity main = Screens.launch().get();
        // Tapping the header of the first row opens the dialog for session 2.
        SessionEditDialog dialog = openSessionDialog(main);
        ((TextView) dialog.findViewById(R.id.etHill)).setText("Rose Hill");
        ((Spinner) dialog.findViewById(R.id.eventSpinner)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.snowConditionsSpinner)).setSelection(Session.SnowCondition.SOFT.ordinal());
        // Event position 3 is expected to save as "Super G".
        dialog.findViewById(R.id.tvSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Session saved = Session.getSessionForNumber("AA:BB", 2);
        assertEquals("Rose Hill", saved.hillName);
        assertEquals("Super G", saved.event);
        assertEquals(Session.SnowCondition.SOFT.ordinal(), saved.snowType);
        View header = ((WrapperView) list(main).getListChildAt(0)).getHeader();
        // The header shows the hill and the event joined by "/".
        assertEquals("Rose Hill/Super G", ((TextView) header.findViewById(R.id.tvHillEvent)).getText().toString());

        dialog = openSessionDialog(main);
        ((TextView) dialog.findViewById(R.id.etHill)).setText("Other");
        // Cancel leaves the saved hill name unchanged although the field was edited.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertEquals("Rose Hill", Session.getSessionForNumber("AA:BB", 2).hillName);
    }

    @Test
    public void theDialogsTrashDeletesTheSessionAndItsRuns() {
        BrowerActivity main = Screens.launch().get();
        SessionEditDialog dialog = openSessionDialog(main);
        // The trash icon asks for confirmation first, and answering yes flags session 2 as
        // deleted, leaving only the rows of session 1.
        dialog.findViewById(R.id.ivTrash).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete session 2 ?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Session.getSessionForNumber("AA:BB", 2).deleted);
        assertEquals(List.of("1:3", "1:2"), rows(main));
    }

    @Test
    public void exportSharesTheSessionCsvInTheListsOrder() throws Exception {
        BrowerActivity main = Screens.launch().get();
        ((Spinner) main.findViewById(R.id.spSort)).setSelection(RacerData.SortType.BIB_NUMBER.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        openSessionDialog(main).findViewById(R.id.tvExport).performClick();

        Intent[] chooser = new Intent[1];
        // The chooser arrives only after background work, so waitUntil keeps running the looper
        // for up to 10 s. The intent is held in a one-element array because the lambda can only
        // capture effectively final locals.
        Screens.waitUntil(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real share intent, which carries the CSV as a content URI in
        // EXTRA_STREAM.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalrivia.provider", uri.getAuthority());

        String[] lines = Screens.read(uri).split("\r\n");
        assertEquals("sep=,", lines[0]);
        assertEquals("SESSION", lines[1]);
        assertEquals("Session #,2", lines[2]);
        assertEquals("", lines[9]);
        assertEquals("Bib#,Name,YOB,Class,Gender,Start Time,Finish Time,Split 1,Split 2,Split 3,Status,SEQ", lines[10]);
        assertEquals("12,Ann Lee," + (LocalDate.now().getYear() - 30) + ",SR,Male,,34.900,0.000,0.000,0.000,,12", lines[11]);
        assertEquals("9,,,,,,31.500,0.000,0.000,0.000,,14", lines[12]);
        assertEquals("5,,,,,,0.000,0.000,0.000,0.000,DNF,13", lines[13]);
        assertEquals(14, lines.length);
    }

    @Test
    public void eachSortOrderRanksTheRunsOfASession() {
        // Session 3: Cy has memLoc 21 (30 s, made run 2 below) and memLoc 24 (29 s), Di has memLoc
        // 22 (31 s), and memLoc 23 is a DNF without a racer. Each racer() call stores a new Racer,
        // so Cy is stored twice.
        Session s = session(3, "2026-12-03T09:00:00Z");
        int year = LocalDate.now().getYear();
        RacerData second = run(s, 4, 21, 30_000, racer("Cy", 4, year - 11));   // U12
        run(s, 4, 24, 29_000, racer("Cy", 4, year - 11));
        run(s, 2, 22, 31_000, racer("Di", 2, year - 30));                     // SR
        RacerData dnf = run(s, 3, 23, 0, null);
        second.runNumber = 2;
        second.save();
        dnf.didNotFinish = true;
        dnf.save();

        // START_ORDER sorts by memLoc descending. OVERALL sorts fastest first (24, 21, 22) with
        // the DNF last. RUNS puts run 2 (21) before the run-1 results. CLASS puts SR (22) before
        // U12 (24, 21), with the classless DNF last. BIB_NUMBER goes 4, 4, 3, 2.
        assertEquals(List.of(24, 23, 22, 21), memLocs(s, RacerData.SortType.START_ORDER));
        assertEquals(List.of(24, 21, 22, 23), memLocs(s, RacerData.SortType.OVERALL));
        assertEquals(List.of(21, 24, 22, 23), memLocs(s, RacerData.SortType.RUNS));
        assertEquals(List.of(22, 24, 21, 23), memLocs(s, RacerData.SortType.CLASS));
        assertEquals(List.of(21, 24, 23, 22), memLocs(s, RacerData.SortType.BIB_NUMBER));
    }

    @Test
    public void softDeletedRunsAndSessionsLeaveTheHistory() {
        // Soft-deleting run 1:3 and session 2 leaves only 1:2 in the sorted query, and the
        // session's runs, such as 2:12, are flagged as deleted too.
        RacerData.getRacerData("AA:BB", 1, 3).softDelete();
        newer.softDelete();
        List<String> left = new ArrayList<>();
        for (RacerData d : RacerData.getSortedRacers(RacerData.SortType.START_ORDER)) left.add(d.sessionNumber + ":" + d.memLoc);
        assertEquals(List.of("1:2"), left);
        assertTrue(RacerData.getRacerData("AA:BB", 2, 12).deleted);
    }

    // ---------------------------------------------------------------- helpers

    private static StickyListHeadersListView list(BrowerActivity main) {
        // The sticky-header list that holds the run history.
        return main.findViewById(R.id.racerHistoryList);
    }

    /** session:memLoc of each row, top to bottom. */
    private static List<String> rows(BrowerActivity main) {
        // Reads the adapter's data by position rather than the views, so rows that are off screen
        // count as well.
        RacerHistoryAdapter adapter = (RacerHistoryAdapter) list(main).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            RacerData d = adapter.getRacerDataItem(i);
            rows.add(d.sessionNumber + ":" + d.memLoc);
        }
        return rows;
    }

    private static SessionEditDialog openSessionDialog(BrowerActivity main) {
        ((WrapperView) list(main).getListChildAt(0)).getHeader().performClick();
        SessionEditDialog dialog = (SessionEditDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * getSortedRacers returns the runs of all sessions, so only those with the session's number
     * are kept, in the sorted order.
     */
    private static List<Integer> memLocs(Session s, RacerData.SortType type) {
        List<Integer> memLocs = new ArrayList<>();
        for (RacerData d : RacerData.getSortedRacers(type)) {
            if (d.sessionNumber == s.sessionNumber) memLocs.add(d.memLoc);
        }
        return memLocs;
    }

    /**
     * The sessions all belong to timer "AA:BB", the address that the tests' lookups use.
     */
    private static Session session(int number, String createdAt) {
        Session s = new Session();
        s.timerAddress = "AA:BB";
        s.sessionNumber = number;
        s.memLoc = number * 10;
        s.createdAt = createdAt;
        s.save();
        return s;
    }

    /**
     * Screens.racer stores the racer without a start list, and the birth year is saved afterwards
     * with a second save.
     */
    private static Racer racer(String name, int bib, int birthYear) {
        Racer r = Screens.racer(null, name, bib);
        r.birthYear = birthYear;
        r.save();
        return r;
    }

    /**
     * Every run starts as run 1, and a null racer stores a run without a racer, which the list
     * shows as "Unknown Racer".
     */
    private static RacerData run(Session s, int bib, int memLoc, long finish, Racer racer) {
        RacerData d = new RacerData();
        d.timerAddress = s.timerAddress;
        d.sessionNumber = s.sessionNumber;
        d.bibNumber = bib;
        d.memLoc = memLoc;
        d.runNumber = 1;
        d.finishTime = finish;
        d.setRacer(racer);
        d.save();
        return d;
    }
}
