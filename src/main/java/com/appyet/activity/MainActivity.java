package com.appyet.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

/**
 * The launcher activity: the toolbar, the content frame the lists open in and the drawer.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        syncFromServer();
    }

    /**
     * Brings the feeds' new items into the store, unless a sync is running.
     */
    public void syncFromServer() {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        if (app.getSyncState() == 0) {
            app.syncManager.syncModules(false);
        }
    }
}
