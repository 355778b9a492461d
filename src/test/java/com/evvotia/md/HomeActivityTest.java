/*
 * Launches the app through AppLauncher and checks that the first screen is HomeActivity. It then
 * reads the title of every item in home_list, in order, and taps the eighth item to check that the
 * Audio600070 activity is started.
 */
package com.evvotia.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsEveryScreenAndOpensTheTappedOne() {
        Activity home = AppLauncher.launch();
        assertEquals(HomeActivity.class, home.getClass());

        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // Items are compared through String.valueOf, so each item's toString must equal the
            // expected title.
            titles[i] = String.valueOf(list.getItemAtPosition(i));
        }
        assertArrayEquals(new String[]{"Audio 548430", "Audio 548431", "Audio 548432", "Audio 548433", "Audio 548434",
                "Audio 548435", "Audio 548436", "Audio 600070", "Player"}, titles);

        // Position and id 7 select "Audio 600070", the eighth title; no row view is passed.
        list.performItemClick(null, 7, 7);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.evvotia.md.Audio600070", started.getComponent().getClassName());
    }
}
