/*
 * Shows a plain list of the playlist titles, built in code. On a tap it starts the activity whose
 * simple class name sits at the same position in the classes array, resolved under the app's
 * package name.
 */
package com.mivorio.dev245803.app667300;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlists (activity_000_titles) and opens the chosen one's screen
 * (activity_000_classes).
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // With the standard list id, the framework can save and restore the list's scroll state
        // when the activity is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are matched only by index, so they must list the playlists in the same
        // order.
        String name = getResources().getStringArray(R.array.activity_000_classes)[position];
        startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
    }
}
