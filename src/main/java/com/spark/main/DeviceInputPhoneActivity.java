/*
 * Collects a phone number, asks the server through HttpThread for a verification code, then checks
 * the code the user types and opens DeviceSetSecActivity with both values. The static
 * HttpHelper.whichTurnToSetSec, set before this screen opens, picks between the forgotten-password
 * and the registration code request. Replies arrive as messages on the handler han. It reveals the
 * code field and check button, runs a 120-second countdown driven by a Timer posting to the same
 * handler, and reacts to the check result. Two TextWatchers enable each button only when its field
 * has the expected length.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.http.HttpHelper;
import com.spark.http.HttpThread;
import com.spark.java.ActivityList;
import com.spark.smarthome.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceInputPhoneActivity extends Activity {
	private Button forget_bt1, forget_bt3, getcode;
	private TextView txtResult;
	private EditText forget_Et1, forget_Et2;
	public static final String TAG = "DeviceInputPhoneActivity";
	HttpThread httpThread;
	int timeTick;
	Timer timer;
	SharedPreferences pres;
	View line2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceinputphone);
		ActivityList.list.add(this);
		Log.i(TAG, "onCreate");
		viewInit();
		// HttpThread gets the handler so its results arrive as messages on the main thread; han is
		// a field initializer, so it already exists here.
		httpThread = new HttpThread(this, han);
		pres = getSharedPreferences("spark", MODE_PRIVATE);
		// Prefills the number saved by the login screen; "NO" marks that nothing was saved.
		String pnum = pres.getString("login.phone", "NO");
		if (!pnum.equals("NO"))
			forget_Et1.setText(pnum);
		txtResult.setText(" ");
	}

	private void viewInit() {
		forget_bt1 = (Button) findViewById(R.id.forget_bt1);
		getcode = (Button) findViewById(R.id.getcode);
		forget_bt3 = (Button) findViewById(R.id.forget_bt3);

		forget_bt1.setOnClickListener(listener);
		getcode.setOnClickListener(listener);
		forget_bt3.setOnClickListener(listener);
		txtResult = (TextView) findViewById(R.id.txtResult);
		txtResult.setText("");
		forget_Et1 = (EditText) findViewById(R.id.forget_Et1);
		forget_Et1.addTextChangedListener(mTextWatcher1);
		forget_Et2 = (EditText) findViewById(R.id.forget_Et2);
		forget_Et2.addTextChangedListener(mTextWatcher2);
		// Must come after setOnClickListener, which makes a view clickable again; the button stays
		// disabled until mTextWatcher1 sees 11 characters.
		getcode.setClickable(false);
		getcode.setBackgroundColor(Color.parseColor("#44000000"));

		// The code field, check button and divider stay hidden until the server reports that a
		// code was sent.
		forget_Et2.setVisibility(View.GONE);
		forget_bt3.setVisibility(View.GONE);

		line2 = (View) findViewById(R.id.line2);
		line2.setVisibility(View.GONE);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			switch (btn.getId()) {
			case R.id.forget_bt1:
				Log.i(TAG, "返回");
				finish();
				break;
			case R.id.getcode:
				// Deleting every digit leaves an empty string only when the input is all digits;
				// for example "1380013800a" leaves "a" and is rejected.
				if (forget_Et1.getText().toString()
						.replaceAll("[0-9]", "").length() != 0)
					txtResult.setText("请输入有效电话号码");
				else {
					// Any value other than "ForgetSec" falls through to the registration request.
					if (HttpHelper.whichTurnToSetSec.equals("ForgetSec"))
						httpThread.doForgetSecGetCode(forget_Et1.getText()
								.toString());
					else
						httpThread.doSubmitGetCode(forget_Et1.getText()
								.toString());
				}
				break;
			case R.id.forget_bt3:
				Log.i(TAG, "校验Code");
				if (forget_Et2.getText().toString()
						.replaceAll("[0-9]", "").length() != 0)
					txtResult.setText("请输入有效验证码");
				else
					httpThread.doCheckCode(forget_Et1.getText().toString(),
							forget_Et2.getText().toString());
				break;
			}
		}
	};

	TextWatcher mTextWatcher1 = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// temp holds the same text that afterTextChanged receives; exactly 11 characters
			// enables the button, and any other length greys it out again.
			if (temp.length() == 11) {
				getcode.setClickable(true);
				getcode.setBackgroundColor(Color.parseColor("#039df5"));
			} else {
				getcode.setClickable(false);
				getcode.setBackgroundColor(Color.parseColor("#44000000"));
			}
		}
	};

	TextWatcher mTextWatcher2 = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same rule as for the phone field, but the code must be exactly 4 characters.
			if (temp.length() == 4) {
				forget_bt3.setClickable(true);
				forget_bt3.setBackgroundColor(Color.parseColor("#039df5"));
			} else {
				forget_bt3.setClickable(false);
				forget_bt3.setBackgroundColor(Color.parseColor("#44000000"));
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 38809: // verification code sent
				Toast.makeText(getApplicationContext(), "获取验证码成功",
						Toast.LENGTH_SHORT).show();
				forget_Et2.setVisibility(View.VISIBLE);
				forget_bt3.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				forget_bt3.setClickable(false);
				forget_bt3.setBackgroundColor(Color.parseColor("#44000000"));
				// The timer starts with no delay, so the first tick already shows 119秒 and the
				// 120th tick reaches 0.
				timeTick = 120;
				txtResult.setText(" ");
				forget_Et2.setText("");
				// Cancelling any running countdown makes a second successful request restart from
				// 120 instead of leaving two timers that would each decrement timeTick.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's own thread; sending a message moves the view update
						// onto the handler's thread.
						han.sendEmptyMessage(34952);
					}
				}, 0, 1000);
				break;

			case 38808: // getting the code failed
				Toast.makeText(getApplicationContext(), httpThread.deviceMsg,
						Toast.LENGTH_SHORT).show();
				break;

			case 34952: // countdown tick
				timeTick--;
				getcode.setText(String.valueOf(timeTick) + "秒");
				// At 0 the code input is hidden and the timer stopped, so the user must request a
				// new code.
				if (timeTick == 0) {
					getcode.setText("获取验证码");
					txtResult.setText("输入验证码超时，请重新获取");
					forget_Et2.setVisibility(View.GONE);
					forget_bt3.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
				break;

			case 4660: // code check succeeded
				Intent intent = new Intent(DeviceInputPhoneActivity.this,
						DeviceSetSecActivity.class);
				// The next screen receives the number and the code exactly as typed.
				intent.putExtra("phonenum", forget_Et1.getText().toString());
				intent.putExtra("phonecode", forget_Et2.getText().toString());
				startActivity(intent);
				break;

			case 0: // code check failed
				txtResult.setText("验证失败");
				Toast.makeText(getApplicationContext(), "验证失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so it no longer posts ticks that touch this destroyed activity's views.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
