/*
 * Builds the start list from the class names in a string array, labels each with its activity's
 * manifest label, and opens the tapped class by name.
 */
package com.mivorio.dev794332.app945861;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the pages of R.array.activity_000_classes by their titles and opens the one tapped.
 */
public class StartActivity extends ListActivity {

    private String[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[pages.length];
        try {
            for (int i = 0; i < pages.length; i++) {
                // A name with no matching activity in the manifest throws, and the page then fails
                // to open.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, pages[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The titles were built in the same order as pages, so the list position indexes the class
        // names directly.
        startActivity(new Intent().setClassName(this, pages[position]));
    }
}
