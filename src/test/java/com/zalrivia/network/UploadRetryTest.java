/*
 * Checks that a session upload which the race server refuses is sent again. A local HttpServer on
 * a free port answers the first request under /api/ with 503 and every later one with 201,
 * recording each status it sends. The app's "server" preference is pointed at it before
 * Session.postToServer runs. The test polls for up to ten seconds, running the main looper, until
 * two answers are recorded.
 */
package com.zalrivia.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.Session;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An upload that the race server answers with an error status is not lost, it runs again. */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    @Test
    public void anUploadTheServerRefusesRunsAgain() throws Exception {
        // Synchronized because the server's handler thread adds to it while the test thread reads
        // it.
        List<Integer> answers = Collections.synchronizedList(new ArrayList<>());
        HttpServer refusingOnce = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusingOnce.createContext("/api/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            // The first request gets 503 and every later one gets 201.
            answers.add(answers.isEmpty() ? 503 : 201);
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(answers.get(answers.size() - 1), -1);
            exchange.close();
        });
        refusingOnce.start();
        // commit writes the setting at once, so the upload below already uses this server's
        // address.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("server", "http://127.0.0.1:" + refusingOnce.getAddress().getPort() + "/api").commit();
        BrowerTimer timer = new BrowerTimer();
        timer.address = "AA:00:00:00:00:09";
        timer.serialNumber = "SERIAL000009";
        timer.save();
        Session session = new Session();
        session.timerAddress = timer.address;
        session.sessionNumber = 1;
        session.save();

        session.postToServer(timer);
        long end = System.currentTimeMillis() + 10_000;
        while (answers.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one refusal followed by one success: the retry happened, and only once.
        assertEquals(List.of(503, 201), answers);
        refusingOnce.stop(0);
    }
}
