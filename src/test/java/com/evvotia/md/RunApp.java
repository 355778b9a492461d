/*
 * Launches the app under Robolectric on a 360x640 dp screen and, when -Dscreen is set, opens that
 * home entry before reading anything. It then prints the title, one line per direct child of the
 * recycler list (or of home_list when there is no recycler), and the track line when track_title
 * exists. Native graphics mode lets the final decor-view draw produce real pixels for the PNG.
 */
package com.evvotia.md;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The run example (the host's part, no more): starts the app from its launcher, taps the home entry named by
 * -Dscreen if given, prints what the screen shows and writes a PNG of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        AppLauncher.Host host = new AppLauncher.Host();
        Activity activity = AppLauncher.launch();
        // An empty default means no entry is tapped, so the launched activity itself is read.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            activity = AppLauncher.open(activity, screen);
            // This is called only after a screen is opened; without -Dscreen the host is built but
            // never asked to run services.
            host.runStartedServices();
        }
        System.out.println("Title: " + activity.getTitle());
        View rows = activity.findViewById(R.id.recycler);
        // If neither id is found, list is null and the loop throws a NullPointerException, so the
        // screen read must show one of the two lists.
        if (rows == null) {
            rows = activity.findViewById(R.id.home_list);
        }
        ViewGroup list = (ViewGroup) rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        View controls = activity.findViewById(R.id.track_title);
        // The time views are not checked: texts(null) returns "", so a missing time view prints as
        // an empty piece.
        if (controls != null) {
            System.out.println("Track: " + texts(activity.findViewById(R.id.track_title)) + "  "
                    + texts(activity.findViewById(R.id.time_current)) + " / " + texts(activity.findViewById(R.id.time_total)));
        }
        View window = activity.getWindow().getDecorView();
        // This needs the decor view to be laid out already; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }

    /**
     * Collects text depth-first. For example, a row holding TextView "Song" and a group with
     * "3:00" and an empty TextView gives "Song | 3:00". Views that are neither TextView nor
     * ViewGroup, and null, give "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    // The separator goes only between non-empty pieces, so empty views leave no
                    // stray " | ".
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
