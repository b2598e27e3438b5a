/*
 * Shows the activity_choose_item layout when the activity is created, and holds no other state or
 * behaviour.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.os.Bundle;

public class ChooseItemActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_item);
    }
}
