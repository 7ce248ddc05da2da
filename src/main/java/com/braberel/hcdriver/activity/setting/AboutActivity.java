/*
 * Shows a read-only about screen: onCreate inflates the layout and calls initScreen, which sets up
 * the back button and title. It then fills a list through CommonContentAdapter with two title and
 * content rows: the app name from string resources and the version string.
 */
package com.braberel.hcdriver.activity.setting;

import android.os.Bundle;
import android.widget.ListView;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.adapter.CommonContentAdapter;

public class AboutActivity extends SuperActivity {

    private void initList() {
        ListView listView = (ListView) findViewById(R.id.listViewAbout);
        String[] titles = {"软件名称", "软件版本"};
        // Titles and contents are paired by index, so both arrays need the same length and order.
        // The version row shows HDApplication.versionName.
        String[] contents = {resources.getString(R.string.app_name), HDApplication.versionName};
        listView.setAdapter(new CommonContentAdapter(this, titles, contents));
    }

    private void initTitle() {
        setupBackButton();
        setTitle("关于软件");
    }

    /**
     * initList looks up listViewAbout, so this must run after setContentView in onCreate.
     */
    protected void initScreen() {
        initTitle();
        initList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initScreen();
    }
}
