/*
 * Shows the activity_live_view layout in a FragmentActivity, so the layout can host
 * support-library fragments; no other logic runs here.
 */
package com.tortetec;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tortetec.DaZhong.R;

public class LiveViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
    }
}
