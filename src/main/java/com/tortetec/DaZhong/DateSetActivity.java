/*
 * Shows the activity_data_set layout when the activity is created; the screen has no logic of its
 * own here.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.os.Bundle;

public class DateSetActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_set);
    }
}
