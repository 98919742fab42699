/*
 * Runs the app's server jobs against the local RaceServer from Screens.raceServer(): the download
 * when the main screen starts or the list is pulled, and the uploads made by Session.postToServer
 * and RacerData.postToServer. Data is put on the server directly with post and read back with get
 * over OkHttp. The app is started through StartActivity, and its status text and list rows are
 * read off the screen. HTTP calls and jobs finish on other threads, so await polls while running
 * the main looper. The selected timer in Prefs decides which timer's data is downloaded.
 */
package com.zalrivia.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zalrivia.R;
import com.zalrivia.Screens;
import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;
import com.zalrivia.common.preferences.Prefs;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Instant;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.RaceServer;

/** The download on resume and pull to refresh, and the upload, against the race server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RaceServerJobsTest {
    /**
     * Set up again before each test by Screens.raceServer().
     */
    private static RaceServer server;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        // With UTC as the default zone, the start times shown in the rows read the same as the
        // server's times, for example 9:13 AM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));   // the server takes a date-time without offset as UTC
        server = Screens.raceServer();
    }

    @Test
    public void j4RefreshShowsTheSelectedTimersRunsUnderTheirSessionsAndSaysWhenTheServerIsDown() throws Exception {
        // Only this timer's serial is downloaded, because it is the selected one.
        selectTimer("AA:00:00:00:00:04", "SERIAL000004");
        for (int s = 1; s <= 2; s++) {
            // The keys are unquoted and the strings use single quotes; post parses this loosely
            // with JsonParser and sends it as standard JSON. For s = 2, the session has memory
            // location 20.
            post("/session/", "{timer:'SERIAL000004',start_time:0,started_at:'2026-03-0" + s + "T09:00:00',session_number:" + s + ",memory_location:" + s * 10 + "}");
            for (int r = 1; r <= 3; r++) {
                // For s = 2 and r = 3, this is bib 23 at memory location 23, started at 09:13 with
                // a finish of 33,000 ms, shown as 33.00.
                post("/racer-data/", "{timer:'SERIAL000004',modified_on:'2026-03-0" + s + "T10:00:00Z',started_at:'2026-03-0" + s + "T09:1" + r + ":00',"
                        + "start_time:" + r + ",finish_time:3" + r + "000,bib_number:" + (s * 10 + r) + ",run_number:1,session_number:" + s
                        + ",session_memory_location:" + s * 10 + ",memory_location:" + (s * 10 + r) + ",dual_time:false,did_not_finish:false,disqualified:false,split1:0,split2:0,split3:0}");
            }
        }
        // A session of another timer's serial, which must not appear in the list.
        post("/session/", "{timer:'SERIAL000099',start_time:0,started_at:'2026-03-01T09:00:00Z',session_number:7,memory_location:1}");

        BrowerActivity main = launch();
        await(() -> status(main).equals("Download complete"));
        // The newer session is listed first, and within each session the later start comes first.
        assertEquals(List.of("Session 2: 23 9:13 AM 33.00", "Session 2: 22 9:12 AM 32.00", "Session 2: 21 9:11 AM 31.00",
                "Session 1: 13 9:13 AM 33.00", "Session 1: 12 9:12 AM 32.00", "Session 1: 11 9:11 AM 31.00"), rows(main));

        // The port is kept so the server can be started again on it at the end of the test.
        int port = URI.create(server.url()).getPort();
        server.stop();
        // The earlier status message is given time to clear before the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pull(main);
        await(() -> status(main).equals("Download failed"));
        // The rows already shown stay when the refresh fails.
        assertEquals(6, rows(main).size());
        server.start(port);
    }

    @Test
    public void j8SessionAndRunsFromTheTimerAreUploadedAndComeBackToAFreshInstall() throws Exception {
        BrowerTimer timer = selectTimer("AA:00:00:00:00:08", "SERIAL000008");
        // The timer was powered on an hour ago, and the session and run times below are derived
        // from that moment.
        timer.powerOnDateTimeMillis = System.currentTimeMillis() - 3_600_000;
        BrowerActivity main = launch();
        await(() -> status(main).equals("Download complete"));
        // The first download finishes, and its status message is given time to clear, before the
        // uploads start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // as PacketUtils stores them from the timer's packets during a Bluetooth sync
        Session session = new Session();
        session.timerAddress = timer.address;
        session.sessionNumber = 5;
        session.memLoc = 40;
        session.setStartTime(timer.powerOnDateTimeMillis);
        session.createdAt = Instant.now().toString();
        session.save();
        // Queues the session's upload; the runs below are queued after it and also refer to the
        // session.
        session.postToServer(timer);
        List<String> uploaded = new ArrayList<>();
        for (int r = 1; r <= 3; r++) {
            RacerData run = new RacerData();
            run.timerAddress = timer.address;
            run.sessionNumber = 5;
            run.memLoc = 40 + r;
            run.bibNumber = 80 + r;
            run.runNumber = 1;
            run.startTime = r * 60_000;
            run.finishTime = 40_000 + r * 1000;
            // Fills in the run's date-times from the timer's power-on time.
            run.updateDateTimes(timer.powerOnDateTimeMillis);
            run.save();
            run.postToServer(timer, session);
            // Each row is added at the front because the list shows the latest start first. Run 1
            // finishes at 41,000 ms, shown as 41.00.
            uploaded.add(0, "Session 5: " + run.bibNumber + " " + run.getShortStartTime() + " " + (40 + r) + ".00");
        }
        // Waits until the status says Uploading… and the server holds one session of this serial
        // with three runs under its id.
        await(() -> status(main).equals("Uploading…") && get("/session/?timer=SERIAL000008").get("count").getAsInt() == 1
                && get("/racer-data/?session=" + get("/session/?timer=SERIAL000008").getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsString())
                        .get("count").getAsInt() == 3);

        // a fresh install of the app: nothing stored but the timer it connected to
        Session.deleteAll(Session.class);
        RacerData.deleteAll(RacerData.class);
        BrowerActivity fresh = launch();
        await(() -> status(fresh).equals("Download complete"));
        // The downloaded rows must read exactly like the ones built from the uploaded runs.
        assertEquals(uploaded, rows(fresh));
    }

    private static BrowerTimer selectTimer(String address, String serial) {
        BrowerTimer timer = new BrowerTimer();
        timer.address = address;
        timer.serialNumber = serial;
        timer.save();
        // Marks the timer as the selected one, which the download uses.
        Prefs.setSelectedTimerAddress(address);
        return timer;
    }

    private static BrowerActivity launch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(BrowerActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static void pull(BrowerActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout has no public call to fire its refresh listener, so the private
        // mListener field is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a user's swipe would do, before the listener is
        // called.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static String status(BrowerActivity main) {
        return ((TextView) main.findViewById(R.id.tvConnectionStatus)).getText().toString();
    }

    /** Each row of the list as its session header and the row show it: "Session n: bib start duration". */
    private static List<String> rows(BrowerActivity main) {
        StickyListHeadersListView list = main.findViewById(R.id.racerHistoryList);
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // The header at each position gives the session label, and the row gives the bib, start
        // time and duration.
        for (int i = 0; i < adapter.getCount(); i++) {
            View header = adapter.getHeaderView(i, null, list);
            View row = adapter.getView(i, null, list);
            rows.add(text(header, R.id.tvSession) + ": " + text(row, R.id.tvBibNumber) + " " + text(row, R.id.tvStartTime) + " " + text(row, R.id.tvDuration));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The app's HTTP calls and job queue run on their own threads; their results come through the main looper. */
    private static void await(BooleanSupplier done) throws Exception {
        // Fails with "timed out" after twenty seconds. Between checks it runs the main looper so
        // that results posted there are delivered.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void post(String path, String json) throws Exception {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), JsonParser.parseString(json).toString());
        Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).post(body).build()).execute();
        response.body().close();
        // The server answers a created record with 201.
        assertEquals(201, response.code());
    }

    private static JsonObject get(String path) {
        // Checked exceptions are wrapped because this is called inside the BooleanSupplier given
        // to await.
        try {
            String body = new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).build()).execute().body().string();
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
