package com.mivorio.dev245803.app667300;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the podcast screens as a user would, with the Host delivering what they start.
 */
final class Screens {
    static <T extends Activity> ActivityController<T> open(Host host, Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        host.run();
        return controller;
    }

    /** Lays the list out so its rows exist, and returns it. */
    static RecyclerView list(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps a row and returns the intent of the screen it starts. */
    static Intent tapRow(Host host, Activity activity, int position) {
        list(activity).getChildAt(position).performClick();
        host.run();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }
}
