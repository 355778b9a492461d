/*
 * Fills a list from the home_screen_titles array and, on a tap, starts the activity named at the
 * same position in home_screen_classes, so the two arrays must keep the same length and order.
 */
package com.evvotia.md;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists every Audio screen by its title and opens the one tapped. */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the parallel class-name array; the name is resolved in this app's
        // package, and startActivity throws if no such activity exists.
        String name = getResources().getStringArray(R.array.home_screen_classes)[position];
        startActivity(new Intent().setComponent(new ComponentName(this, name)));
    }
}
