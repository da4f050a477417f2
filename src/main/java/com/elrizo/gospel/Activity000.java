package com.elrizo.gospel;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the six audio screens by title; a tap opens one.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    private static final String[] SCREENS = {
        "com.elrizo.gospel.Audio307953", "com.elrizo.gospel.Audio307954", "com.elrizo.gospel.Audio307955",
        "com.elrizo.gospel.Audio307956", "com.elrizo.gospel.Audio308000", "com.elrizo.gospel.Audio308004"
    };
    private static final int[] TITLES = {
        R.string.Audio307953_activity_title, R.string.Audio307954_activity_title, R.string.Audio307955_activity_title,
        R.string.Audio307956_activity_title, R.string.Audio308000_activity_title, R.string.Audio308004_activity_title
    };

    @Override
    protected void setContentView() {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Start";
    }
}
