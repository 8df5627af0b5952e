/*
 * Builds the launcher list from R.array.activity_000_classes. Each entry's title comes from a
 * string resource named after it, and a tap starts the class of that name in the app's package. It
 * also lets the rate library show its dialog when that library's conditions are met.
 */
package com.mivorio.dev391844.app835828;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

/**
 * The launcher, the "material" parent screen: lists the screens of R.array.activity_000_classes by
 * their titles and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity {
    static final String NAVIGATION_TYPE = "material";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++)
            titles[i] = getString(getResources().getIdentifier(classes[i] + "_activity_title", "string", getPackageName()));

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position])));
        AppRate.showRateDialogIfMeetsConditions(this);
    }
}
