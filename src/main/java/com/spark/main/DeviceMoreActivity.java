/*
 * Menu screen with a back button and two rows that open TimerActivity or DeviceShareActivity. The
 * "share" extra received from the launching intent is passed on unchanged to whichever screen is
 * opened.
 */
package com.spark.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.spark.smarthome.R;
import com.spark.timerdo.TimerActivity;

public class DeviceMoreActivity extends Activity {

	private Button more_bt1;
	private RelativeLayout timer_rl,share_rl;
	public static final String TAG = "DeviceMoreActivity";
	String shareText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicemore);
		Log.i(TAG, "onCreate");
		// Null when the launching intent has no "share" extra; the value is forwarded as it is.
		shareText=getIntent().getStringExtra("share");
		initView();
	}

	private void initView() {
		more_bt1 = (Button) findViewById(R.id.more_bt1);
		more_bt1.setOnClickListener(listener);
		timer_rl = (RelativeLayout) findViewById(R.id.timer_rl);
		timer_rl.setOnClickListener(listener);
		share_rl = (RelativeLayout) findViewById(R.id.share_rl);
		share_rl.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener is attached only to the three views in initView, so these ids are the
			// only ones it sees.
			switch (v.getId()) {
			case R.id.more_bt1:
				finish();
				break;
			case R.id.timer_rl:
				Intent intentTimer = new Intent(DeviceMoreActivity.this,
						TimerActivity.class);
				intentTimer.putExtra("share", shareText);
				startActivity(intentTimer);
				break;
			case R.id.share_rl:
				Intent intentShare = new Intent(DeviceMoreActivity.this,
						DeviceShareActivity.class);
				intentShare.putExtra("share", shareText);
				startActivity(intentShare);
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}
}
