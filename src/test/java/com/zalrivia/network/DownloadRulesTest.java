/*
 * Checks two rules the server download depends on. RetroPagination asks for pages one after
 * another, joins their results in order, and fails as a whole if any page fails. BrowerActivity
 * counts running requests and updates its status text and refresh spinner only when the last one
 * ends. The download helper answers the paginator's requests from a fixed array of pages and
 * records which page each request asked for. It then polls, running the main looper, until the
 * results callback has written an outcome. The second test calls the activity's start and stop
 * methods directly.
 */
package com.zalrivia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrivia.R;
import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.util.RetroPagination;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;

/** The rules the download rests on: RetroPagination's paging and BrowerActivity's request counter. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void pagesAreGatheredInOrderUntilOneHasNoNextAndAFailingPageFailsTheWhole() throws Exception {
        // The first request asks for page null. Next values p2 and p3 lead to requests for pages 2
        // and 3, and a page with no next ends the download, with results joined in page order.
        assertEquals("pages [null, 2, 3] success [1, 2, 3, 4]", download(page("p2", 1, 2), page("p3", 3), page(null, 4)));
        // A single page with no next and no results still ends in success, with an empty list.
        assertEquals("pages [null] success []", download(page(null)));
        // When the second request fails, the whole download reports failure and none of the first
        // page's results.
        assertEquals("pages [null, 2] failure", download(page("p2", 1), null));
    }

    @Test
    public void theSpinnerStopsWhenTheLastRequestEndsAndAFailureSaysSo() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The main screen is built from the intent that StartActivity starts, as when the app is
        // launched.
        BrowerActivity main = Robolectric.buildActivity(BrowerActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = main.findViewById(R.id.tvConnectionStatus);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);

        main.downloadStarted$brower();      // the session list
        main.downloadStarted$brower();      // one session's runs
        // Two requests started and one stopped leaves one running, so the status and spinner stay
        // on.
        main.downloadStopped$brower(false);
        assertEquals("Downloading…", status.getText().toString());
        assertTrue(swipe.isRefreshing());
        // The last request stops with false, which shows the failure text and turns the spinner
        // off.
        main.downloadStopped$brower(false);
        assertEquals("Download failed", status.getText().toString());
        assertFalse(swipe.isRefreshing());
        // After two seconds the download message is no longer shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(status.getText().toString().startsWith("Download"));
    }

    private static RetroPagination.PagedObject<Integer> page(String next, Integer... results) {
        RetroPagination.PagedObject<Integer> page = new RetroPagination.PagedObject<>();
        page.results = Arrays.asList(results);
        page.next = next;
        return page;
    }

    /** Runs RetroPagination over the given pages (null: that request fails); tells what it asked for and got. */
    @SafeVarargs
    private static String download(RetroPagination.PagedObject<Integer>... pages) throws Exception {
        // Each request's page argument is recorded in call order.
        List<Integer> asked = new ArrayList<>();
        // A StringBuffer is used because the callback writes from the download's thread while the
        // loop below reads it.
        StringBuffer outcome = new StringBuffer();   // written by the download's thread
        new RetroPagination<Integer>((page, callback) -> {
            asked.add(page);
            // The nth request is answered with the nth element of pages; a null element makes that
            // request fail with a network error.
            RetroPagination.PagedObject<Integer> answer = pages[asked.size() - 1];
            if (answer != null) callback.success(answer, null);
            else callback.failure(RetrofitError.networkError("http://127.0.0.1/", new IOException("down")));
        }, new RetroPagination.ResultsCallback<Integer>() {
            public void success(List<Integer> results) { outcome.append("success ").append(results); }
            public void failure(RetrofitError error) { outcome.append("failure"); }
        }).execute();
        // Waits at most ten seconds, running the main looper in case the callbacks are posted
        // there.
        long end = System.currentTimeMillis() + 10_000;
        while (outcome.length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return "pages " + asked + " " + outcome;
    }
}
