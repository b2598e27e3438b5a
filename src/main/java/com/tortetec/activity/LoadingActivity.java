/*
 * A splash screen that shows its layout for one second, then opens ConnectionActivity and
 * finishes.
 */
package com.tortetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tortetec.DaZhong.R;

public class LoadingActivity extends Activity {

	/**
	 * Any message opens ConnectionActivity and closes the splash; the message code is not checked.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Intent connectionIntent = new Intent();
			connectionIntent.setClass(getApplicationContext(), ConnectionActivity.class);
			LoadingActivity.this.startActivity(connectionIntent);
			LoadingActivity.this.finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity closes before
		// setting a layout or queuing the delayed message.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		setContentView(R.layout.activity_loading);

		mHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// Removing queued messages keeps the delayed message from opening ConnectionActivity
			// after the splash has been destroyed.
			mHandler.removeCallbacksAndMessages(null);
		}
	}
}
