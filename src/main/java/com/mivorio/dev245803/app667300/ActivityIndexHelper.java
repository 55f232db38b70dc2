/*
 * Maps an activity to its position in a string array of activity class names, looks up the title
 * at the same position in a title array, and routes toolbar menu clicks. getActivityTitle counts
 * titles the same way the find methods count classes, so an index from one matches the other only
 * while both arrays keep the same order.
 */
package com.mivorio.dev245803.app667300;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityIndexHelper {
    static int findActivityIndex(Context context) {
        int i = 0;
        int result = -1;
        final int[] arrays = new int[] { R.array.activity_000_classes };
        final String className = context.getClass().getName();
        // Entries are stored without the package, so each one is prefixed with the package name
        // and a dot: entry X matches only the class named package.X. The counter i keeps running
        // across arrays, and -1 is returned when nothing matches.
        for (int arrayResId : arrays) {
            final String[] classes = context.getResources().getStringArray(arrayResId);
            final String prefix = context.getPackageName() + ".";
            for (String c : classes) {
                if (className.equals(prefix + c)) {
                    return i;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Does the same scan as findActivityIndex, but matches a given fully qualified name instead of
     * the context's own class.
     */
    static int findActivityIndexByName(Context context, String name) {
        int i = 0;
        int result = -1;
        final int[] arrays = new int[] { R.array.activity_000_classes };
        for (int arrayResId : arrays) {
            final String[] classes = context.getResources().getStringArray(arrayResId);
            final String prefix = context.getPackageName() + ".";
            for (String c : classes) {
                if (name.equals(prefix + c)) {
                    return i;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Returns the title at a zero-based index, or an empty string when the index is negative or
     * past the end.
     */
    static String getActivityTitle(Context context, int index) {
        String result = "";
        final int[] arrays = new int[] { R.array.activity_000_titles };
        int i = 0;
        for (int arrayResId : arrays) {
            final String[] titles = context.getResources().getStringArray(arrayResId);
            for (String t : titles) {
                if (i == index) {
                    return t;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Home goes to MenuActions.navigateHome and about goes to showAbout; any other id returns
     * false and is left unhandled.
     */
    static boolean handleMenuItem(AppCompatActivity activity, MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = MenuActions.navigateHome(activity);
                break;
            case R.id.about:
                result = MenuActions.showAbout(activity);
                break;
        }
        return result;
    }
}
