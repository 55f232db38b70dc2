package com.mivorio.dev245803.app667300;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens. onCreate sets the subclass's content view and its action bar (Up
 * when the parent is reachable), then hands the toolbar colour to onToolbarSwatchReady. The main
 * menu adds About; Up and About go through ActivityIndexHelper.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether Up leads to a parent screen under the given theme; it does under every theme
     * of this app.
     */
    public static class NavigationHelper {
        public boolean isReachable(Activity activity, String theme) {
            return true;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's background colour and the colour for text on it; -1 means none,
     * so the subclass keeps or derives its own.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        TypedValue primary = new TypedValue();
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        onToolbarSwatchReady(found ? primary.data : -1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the main menu (About) when asked to.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean createMainMenu) {
        if (createMainMenu) {
            inflater.inflate(R.menu.main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityIndexHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
