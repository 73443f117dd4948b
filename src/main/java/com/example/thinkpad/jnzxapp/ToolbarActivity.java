/*
 * Gives each screen one call that sets its layout, registers it with JlhsApp and sets up the
 * shared toolbar with a title and a <返回 text that closes the screen.
 */
package com.example.thinkpad.jnzxapp;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;

/**
 * A screen with the list screen's toolbar: its title, and <返回, which closes the screen.
 */
public class ToolbarActivity extends AppCompatActivity {

    void setContentViewWithToolbar(int layoutResID, String title) {
        setContentView(layoutResID);
        // Registering lets MyHandler find this screen through JlhsApp.getActivity when a
        // background result arrives.
        JlhsApp.addActivity(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden so only toolbar_title's text shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        TextView textViewReturn = findViewById(R.id.toolbar_back);
        textViewReturn.setText("<返回");
        textViewReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
