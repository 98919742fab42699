/*
 * Checks that a pull on the main screen scans, connects and syncs a TimerStandIn, and records the
 * status lines it shows along the way. The first pull stores the timer's serial number, both of
 * its sessions and its three runs, and lists the sessions newest first. A second pull syncs again
 * but adds no sessions or runs. pull calls the layout's own refresh listener. run advances
 * simulated time while the timer advertises and keeps each new status text, so later assertions
 * can check the order of the messages and how many syncs there were.
 */
package com.zalrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;
import com.zalrivia.common.preferences.Prefs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import stubs.TimerStandIn;

/** Pull to refresh syncs the runs of the timer in range into the history, once. */
@RunWith(RobolectricTestRunner.class)
public class TimerSyncTest {

    /**
     * Writes the RaceServer URL into the server setting before the test.
     */
    @Before
    public void uploadsGoToTheRaceServerStandIn() throws Exception {
        Screens.raceServer();
    }

    @Test
    public void pullSyncsTheTimersRunsUnderTheirSessionsAndASecondSyncAddsNone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Prefs.setAutoConnect(false);   // the pull scans by itself
        // Session 7 holds two runs, the second flagged with TimerStandIn.DNF, and session 8 holds
        // one run with two extra values. That makes the 2 sessions and 3 runs asserted below.
        TimerStandIn timer = new TimerStandIn("Brower 1", "C0:FF:EE:00:00:01", "00a1b2c3d4e5", 3 * 3600_000L)
                .session(7, 1_200_000).run(12, 1_265_250, 41_337, 0).run(7, 1_360_000, 0, TimerStandIn.DNF)
                .session(8, 5_400_000).run(3, 5_460_000, 38_002, 0, 12_400, 25_910);

        Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        BrowerActivity screen = Robolectric.buildActivity(BrowerActivity.class, main).setup().get();
        TextView status = screen.findViewById(R.id.tvConnectionStatus);
        // Collects the status text each time it changes and is shared by both pulls, so it holds
        // every message in order.
        List<String> shown = new ArrayList<>();
        pull(screen);
        run(timer, status, shown, 1);

        // The first three messages must come in this order: scan, connect, sync.
        assertEquals(Arrays.asList("Scanning for timers…", "Connecting to timer…", "Syncing with timer…"), shown.subList(0, 3));
        // The fourth message no longer mentions a timer, so the sync has ended.
        assertFalse(shown.get(3).contains("timer"));
        assertEquals("00a1b2c3d4e5", BrowerTimer.getTimerForAddress("C0:FF:EE:00:00:01").serialNumber);
        assertEquals(2, Session.count(Session.class));
        assertEquals(3, RacerData.count(RacerData.class));
        // Session 8 comes before session 7, so the history lists the newer session first.
        assertEquals(Arrays.asList(8, 7), sessionsShown(screen));

        pull(screen);   // the timer now has a serial: a download comes first, then the sync
        run(timer, status, shown, 2);
        // "Syncing with timer…" appears once per sync, so two entries mean the second pull really
        // synced.
        assertEquals(2, Collections.frequency(shown, "Syncing with timer…"));
        // Unchanged counts show that the second sync stored no duplicate runs or sessions.
        assertEquals(3, RacerData.count(RacerData.class));
        assertEquals(2, Session.count(Session.class));
    }

    /**
     * SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
     * mListener and calls onRefresh, as a finished pull gesture would.
     */
    private static void pull(BrowerActivity screen) throws Exception {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Time runs, the timer advertising, until its n-th sync is over; the status lines shown are kept. */
    private static void run(TimerStandIn timer, TextView status, List<String> shown, int syncs) throws Exception {
        // Seeds the list with the current text, so the first comparison in the loop has something
        // to compare against.
        shown.add(status.getText().toString());
        // At most 3000 steps of 100 ms, which is 300 seconds of looper time. If the condition
        // never holds, the loop simply ends and the assertions that follow fail.
        for (int i = 0; i < 3000; i++) {
            timer.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets the app's background threads advance, since idling the looper
            // only runs main-thread work.
            Thread.sleep(5);   // the download's own threads
            String text = status.getText().toString();
            if (!shown.get(shown.size() - 1).equals(text)) shown.add(text);
            // The count covers the whole list, which keeps the first pull's entries, so the second
            // call passes syncs = 2. It returns once that many sync messages have been seen and
            // the current text no longer mentions a timer.
            if (Collections.frequency(shown, "Syncing with timer…") == syncs && !text.contains("timer")) return;
        }
    }

    /**
     * Reads the adapter behind the sticky-header list and keeps each row's session number the
     * first time it appears. For example, rows from sessions 8, 7, 7 give [8, 7].
     */
    private static List<Integer> sessionsShown(BrowerActivity screen) {
        List<Integer> sessions = new ArrayList<>();
        ListAdapter list = ((StickyListHeadersListView)
                screen.findViewById(R.id.racerHistoryList)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            int n = ((RacerData) list.getItem(i)).sessionNumber;
            if (!sessions.contains(n)) sessions.add(n);
        }
        return sessions;
    }
}
