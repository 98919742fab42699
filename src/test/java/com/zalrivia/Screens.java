package com.zalrivia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;
import com.zalrivia.common.database.Racer;
import com.zalrivia.common.database.StartList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.RaceServer;

/** Test helpers: the app's screens started as Android starts them. */
public final class Screens {
    private Screens() {}

    /** The launcher, then the main screen it opens. */
    public static ActivityController<BrowerActivity> launch() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return next(start, BrowerActivity.class);
    }

    /** The screen that the given one asked for last. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        // The intent's text is the failure message, showing which screen was started instead.
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(cls.getName()));
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        // Idling once finishes work posted during setup before the caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Runs the main looper, and lets the app's background threads work, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 second deadline is wall-clock time because the background threads run in real
        // time, not on the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 20 ms pause leaves the background threads time to work between looper runs.
            Thread.sleep(20);
        }
    }

    private static RaceServer server;   // one for the JVM: NetworkAdapter reads the setting once

    /** Points the app's server setting at the race server stand-in, started on this machine. */
    public static RaceServer raceServer() throws IOException {
        // Port 0 lets the system pick a free port. The server is started once per JVM, but the
        // setting is written on every call because each test gets fresh preferences.
        if (server == null) server = new RaceServer().start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("server", server.url()).commit();
        return server;
    }

    /** A racer of the list, stored as the racer screen stores it. */
    public static Racer racer(StartList list, String name, int bib) {
        Racer r = new Racer();
        r.name = name;
        r.bibNumber = bib;
        r.startList = list;
        r.save();
        return r;
    }

    /** What a share target reads through the shared URI. */
    public static String read(Uri uri) throws Exception {
        // The try closes the stream even when reading fails; the whole content is read as UTF-8.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
