/*
 * Covers the start list screens. StartListsActivity orders the lists and opens or creates one.
 * StartListDetailsActivity saves on pause, deletes racers and lists, and exports a list as CSV.
 * RacerDetailsActivity checks its fields and fills them from a picked contact. Before each test
 * there is no default list; Bears and Wolves (U14) are stored, and Ann Lee has bib 12 on Wolves.
 * Screens are built with Robolectric, and the main looper is run where work is posted. Results are
 * checked in the database and in Prefs' default list id.
 */
package com.zalrivia.start_lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrivia.R;
import com.zalrivia.Screens;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.database.Racer;
import com.zalrivia.common.database.StartList;
import com.zalrivia.common.preferences.Prefs;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartListsTest {
    private StartList bears;
    private StartList wolves;
    private Racer ann;

    @Before
    public void storeLists() {
        // -1 stands for no default list; the tests below expect it back after the default is
        // cleared.
        Prefs.setStartlistDefaultId(-1);
        bears = list("Bears", "");
        wolves = list("Wolves", "U14");
        ann = Screens.racer(wolves, "Ann Lee", 12);
    }

    @Test
    public void theListsShowTheDefaultFirstAndOpenOrCreateAList() {
        // A list with an empty team name, to check how a list without a name is shown.
        StartList unnamed = list("", "");
        // The default list id is kept as an int.
        Prefs.setStartlistDefaultId(wolves.getId().intValue());
        BrowerActivity main = Screens.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_start_list);
        StartListsActivity lists = Screens.next(main, StartListsActivity.class).get();

        ListView view = lists.findViewById(R.id.lvStartLists);
        // The default list comes first. The empty team name then sorts before Bears.
        assertEquals(List.of(wolves.getId(), unnamed.getId(), bears.getId()),
                List.of(view.getItemIdAtPosition(0), view.getItemIdAtPosition(1), view.getItemIdAtPosition(2)));
        // Only the default list's row has an icon.
        assertNotNull(((ImageView) view.getChildAt(0).findViewById(R.id.imageView)).getDrawable());
        assertNull(((ImageView) view.getChildAt(2).findViewById(R.id.imageView)).getDrawable());
        // An empty team name is shown as "No name".
        assertEquals("No name", ((TextView) view.getChildAt(1).findViewById(R.id.tvTeamName)).getText().toString());

        // Clicking a row opens its details with that list's id as an extra.
        view.performItemClick(view.getChildAt(2), 2, bears.getId());
        Intent open = shadowOf(lists).getNextStartedActivity();
        assertEquals(bears.getId().longValue(), open.getLongExtra(StartListDetailsActivity.Companion.getEXTRA_LIST_ID(), -1));

        lists.findViewById(R.id.tvCreate).performClick();
        StartListDetailsActivity created = Screens.next(lists, StartListDetailsActivity.class).get();
        // Create saves a new list before opening it, so there are now four.
        assertEquals(4, StartList.count(StartList.class));
        assertNotNull(StartList.getForId(created.getIntent().getLongExtra(StartListDetailsActivity.Companion.getEXTRA_LIST_ID(), -1)));
    }

    @Test
    public void theDetailsAreSavedWhenTheScreenPauses() {
        ActivityController<StartListDetailsActivity> details = open(bears);
        ((EditText) details.get().findViewById(R.id.etStartListName)).setText("U16 Girls");
        ((EditText) details.get().findViewById(R.id.etTeamName)).setText("Bears Club");
        ((CheckBox) details.get().findViewById(R.id.startlistCheckbox)).setChecked(true);
        // Pausing the screen writes the fields, and a ticked checkbox makes this list the default.
        details.pause();

        StartList saved = StartList.getForId(bears.getId());
        assertEquals("U16 Girls", saved.startListName);
        assertEquals("Bears Club", saved.teamName);
        assertEquals(bears.getId().intValue(), Prefs.getStartlistDefaultId());

        // The screen is resumed first so that it can be paused again.
        details.resume();
        ((CheckBox) details.get().findViewById(R.id.startlistCheckbox)).setChecked(false);
        details.pause();
        // Pausing with the box unticked clears the default back to -1.
        assertEquals(-1, Prefs.getStartlistDefaultId());
    }

    @Test
    public void aRacersDeleteButtonSoftDeletesItWithASnackbar() {
        StartListDetailsActivity details = open(wolves).get();
        LinearLayout rows = details.findViewById(R.id.llRacerList);
        // Deletes Ann Lee's row, the only row in the list.
        rows.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        // Runs the work posted by the delete, such as the snackbar.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rows.getChildCount());
        // The racer row is kept but marked deleted.
        assertTrue(Racer.findById(Racer.class, ann.getId()).deleted);
        // The snackbar's text is found by searching the whole view tree.
        assertTrue(hasText(details.getWindow().getDecorView(), "Ann Lee deleted"));
    }

    @Test
    public void deletingTheDefaultListClearsTheDefault() {
        Prefs.setStartlistDefaultId(wolves.getId().intValue());
        StartListDetailsActivity details = open(wolves).get();
        shadowOf(details).clickMenuItem(R.id.action_delete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the delete in the dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(details.isFinishing());
        assertNull(StartList.getForId(wolves.getId()));
        // Deleting the list that was the default also resets the default to -1.
        assertEquals(-1, Prefs.getStartlistDefaultId());
    }

    @Test
    public void exportSharesTheActiveRacersAsCsv() throws Exception {
        // A soft-deleted racer, which must not be exported.
        Screens.racer(wolves, "Bo Park", 7).softDelete();
        Screens.racer(wolves, "Cy Diaz", 3);
        StartListDetailsActivity details = open(wolves).get();
        shadowOf(details).clickMenuItem(R.id.action_export);

        // A one-element array lets the lambda below keep the intent it finds.
        Intent[] chooser = new Intent[1];
        // The export finishes asynchronously, so this waits for the chooser to be started.
        Screens.waitUntil(() -> (chooser[0] = shadowOf(details).getNextStartedActivity()) != null);
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        String[] lines = Screens.read(share.getParcelableExtra(Intent.EXTRA_STREAM)).split("\r\n");
        // The export starts with a separator line, a type line and the list's fields, then the
        // header and the active racers by bib: 3 before 12. These racers export YOB 0, class UNK
        // and gender Male.
        assertEquals(List.of("sep=,", "START_LIST", "Team Name,Wolves", "Start List Name,U14", "Date,",
                "Bib#,Name,YOB,Class,Gender", "3,Cy Diaz,0,UNK,Male", "12,Ann Lee,0,UNK,Male"), List.of(lines));
    }

    @Test
    public void aNewRacerNeedsANameAndAFreeBibAndGetsItsYearFromThePicker() {
        StartListDetailsActivity details = open(wolves).get();
        details.findViewById(R.id.tvAddBibs).performClick();
        RacerDetailsActivity racer = Screens.next(details, RacerDetailsActivity.class).get();

        // Saving checks the name first, then that a bib was given, then whether the bib is free.
        // Each failure shows a dialog.
        racer.findViewById(R.id.tvSave).performClick();
        assertEquals(racer.getString(R.string.name_field_required), message());
        ((EditText) racer.findViewById(R.id.etName)).setText("Bo Park");
        racer.findViewById(R.id.tvSave).performClick();
        assertEquals(racer.getString(R.string.bib_number_required), message());
        ((EditText) racer.findViewById(R.id.tvBibNumber)).setText("12");
        racer.findViewById(R.id.tvSave).performClick();
        // Bib 12 belongs to Ann Lee, who is active on this list.
        assertEquals("Number 12 has already been assigned to Ann Lee", message());

        ((EditText) racer.findViewById(R.id.tvBibNumber)).setText("7");
        racer.findViewById(R.id.tvBirthday).performClick();
        // The year picker opens as the latest dialog.
        YearPickerDialog years = (YearPickerDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) years.findViewById(R.id.numberPicker)).setValue(2008);
        years.findViewById(R.id.tvSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2008", ((TextView) racer.findViewById(R.id.tvBirthday)).getText().toString());
        // The class shown is the one Racer.getAgeClass gives for 2008.
        assertEquals(Racer.getAgeClass(2008).name(), ((TextView) racer.findViewById(R.id.tvClass)).getText().toString());
        racer.findViewById(R.id.tvSave).performClick();

        assertTrue(racer.isFinishing());
        // A valid save returns RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(racer).getResultCode());
        // The new racer is saved on Wolves with bib 7 and year 2008.
        Racer bo = Racer.getActiveRacer(wolves, 7);
        assertEquals("Bo Park", bo.name);
        assertEquals(2008, bo.birthYear);
        assertEquals(wolves.getId(), bo.startList.getId());
    }

    @Test
    public void aBibIsTakenOnlyByAnotherActiveRacer() {
        // Edits Ann Lee while she keeps her own bib 12, which does not count as taken.
        Intent edit = new Intent().putExtra(RacerDetailsActivity.KEY_RACER_ID, ann.getId())
                .putExtra(StartListDetailsActivity.Companion.getEXTRA_LIST_ID(), wolves.getId());
        RacerDetailsActivity same = Robolectric.buildActivity(RacerDetailsActivity.class, edit).setup().get();
        ((EditText) same.findViewById(R.id.etName)).setText("Ann Li");
        same.findViewById(R.id.tvSave).performClick();
        assertTrue(same.isFinishing());
        assertEquals("Ann Li", Racer.getActiveRacer(wolves, 12).name);

        // After the soft delete, bib 12 is free for another racer.
        Racer.getActiveRacer(wolves, 12).softDelete();
        Intent add = new Intent().putExtra(StartListDetailsActivity.Companion.getEXTRA_LIST_ID(), wolves.getId());
        RacerDetailsActivity other = Robolectric.buildActivity(RacerDetailsActivity.class, add).setup().get();
        ((EditText) other.findViewById(R.id.etName)).setText("Eli Fox");
        ((EditText) other.findViewById(R.id.tvBibNumber)).setText("12");
        other.findViewById(R.id.tvSave).performClick();
        assertTrue(other.isFinishing());
        assertEquals("Eli Fox", Racer.getActiveRacer(wolves, 12).name);
    }

    @Test
    public void aPickedContactFillsTheNameAndBirthYear() {
        // ContactsStandIn serves the contacts authority for this test.
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // A contact without a birthday.
        contacts.add("Eli Fox", null);
        Uri dana = contacts.add("Dana Cruz", "2011-06-15");
        // A birthday with no year, written as --MM-DD.
        Uri cy = contacts.add("Cy Diaz", "--03-04");   // a birthday stored without its year
        // Granting the permission lets the contact picker start without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RacerDetailsActivity racer = Robolectric.buildActivity(RacerDetailsActivity.class, new Intent()).setup().get();

        racer.findViewById(R.id.tvAddFromContacts).performClick();
        Intent pick = shadowOf(racer).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns Dana Cruz's contact as the picked result.
        shadowOf(racer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(dana));

        assertEquals("Dana Cruz", ((EditText) racer.findViewById(R.id.etName)).getText().toString());
        assertEquals("2011", ((TextView) racer.findViewById(R.id.tvBirthday)).getText().toString());
        // Once a year is known, the class row is shown.
        assertEquals(View.VISIBLE, racer.findViewById(R.id.llClass).getVisibility());

        racer.findViewById(R.id.tvAddFromContacts).performClick();
        shadowOf(racer).receiveResult(shadowOf(racer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(cy));
        assertEquals("Cy Diaz", ((EditText) racer.findViewById(R.id.etName)).getText().toString());
        // The name changes to Cy Diaz, but the birthday without a year leaves the 2011 from the
        // earlier pick.
        assertEquals("2011", ((TextView) racer.findViewById(R.id.tvBirthday)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static ActivityController<StartListDetailsActivity> open(StartList list) {
        Intent intent = new Intent().putExtra(StartListDetailsActivity.Companion.getEXTRA_LIST_ID(), list.getId());
        ActivityController<StartListDetailsActivity> details = Robolectric.buildActivity(StartListDetailsActivity.class, intent).setup();
        // Runs the work posted during setup, such as filling in the racer rows.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Takes the latest dialog's message and dismisses the dialog before returning the message.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    private static boolean hasText(View v, String text) {
        // Searches the view tree depth first for a TextView showing exactly this text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static StartList list(String team, String name) {
        StartList l = new StartList();
        l.teamName = team;
        l.startListName = name;
        // The list is saved so that it gets the id the screens are opened with.
        l.save();
        return l;
    }
}
