/*
 * Shows one screen inflated from activity_main and does no other setup of its own.
 */
package com.bralerix.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.ikeyboard.theme.cool.smoke.skull.R;

/** The app's start: inflating the layout sets the install view going. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
