/*
 * Drives the app end to end under Robolectric. The launch intent comes from the package manager,
 * and each activity class is loaded by name and set up with its own intent. The second screen is
 * opened from the intent that a list click records. Host runs the pending service intents and
 * main-looper work before the screen is read. The recycler is laid out at a fixed 1080 by 1920 so
 * that its rows exist when they are printed.
 */
package com.mivorio.dev245803.app667300;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app's launcher activity from the manifest with Robolectric
 * as the host, opens the first playlist from its list, prints what that screen shows and writes
 * it to target/podcast25711.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The launcher activity's intent comes from the manifest, so no activity class is named in
        // the test code.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        System.out.println("Launcher: " + launcher.getTitle() + ", " + list.getCount() + " playlists");
        // Under Robolectric the click only records a started intent; the next line reads it back
        // rather than a second activity appearing by itself.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        // Lets the new screen's service intents and queued main-thread work finish, so the rows
        // show loaded data before they are measured.
        host.run();
        Activity screen = controller.get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out by hand makes the recycler create and bind its visible rows;
        // before this, getChildCount can be zero.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.description) + " | "
                    + text(row, R.id.status));
        }

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor's current size, and native graphics mode makes the draw
        // produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/podcast25711.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/podcast25711.png");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
