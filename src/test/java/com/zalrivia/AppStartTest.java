/*
 * Checks a fresh launch on an empty database. The launcher screen forwards to the main list screen
 * and finishes itself. The main screen then shows its no-history view, and its sort spinner holds
 * five options with the first and last labels fixed.
 */
package com.zalrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.zalrivia.activity.StartActivity;
import com.zalrivia.athlete_list.BrowerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheMainScreenOnAnEmptyDatabase() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BrowerApp);

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(BrowerActivity.class.getName(), next.getComponent().getClassName());
        // The launcher screen closes itself, so back from the main screen leaves the app.
        assertTrue(start.isFinishing());

        // Built from the forwarded intent, so the main screen sees exactly what the launcher sent.
        BrowerActivity main = Robolectric.buildActivity(BrowerActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoHistory).getVisibility());
        Spinner sort = main.findViewById(R.id.spSort);
        assertEquals(5, sort.getAdapter().getCount());
        assertEquals("Start order", sort.getAdapter().getItem(0).toString());
        assertEquals("Bib number", sort.getAdapter().getItem(4).toString());
    }
}
