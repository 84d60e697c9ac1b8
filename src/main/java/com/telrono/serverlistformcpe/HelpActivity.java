package com.telrono.serverlistformcpe;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Explains the list, the filter, the status dialog and adding a server to the game.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setSupportActionBar((Toolbar) findViewById(R.id.help_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
