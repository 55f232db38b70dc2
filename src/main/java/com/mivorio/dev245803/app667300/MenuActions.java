package com.mivorio.dev245803.app667300;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The actions of the main menu.
 */
final class MenuActions {
    /** Up and home return to the launcher's list of playlists. */
    static boolean navigateHome(AppCompatActivity activity) {
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    static boolean showAbout(AppCompatActivity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
