/*
 * Login screen that also shows today's date, the current city and PM2.5 data fetched through Aqi.
 * A login click validates and saves the number and password, shows a progress dialog and sends the
 * request through HttpThread. A one-second Timer posting to the handler han resends the request
 * every third tick until a reply arrives, and fills in the city once City reports it. Results
 * arrive on han as Define codes, and on success it opens DeviceMainActivity. onStart reloads the
 * saved credentials and logs in automatically unless Device.loginFlag shows a login already
 * happened; the other buttons open DeviceInputPhoneActivity in forgotten-password or registration
 * mode.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.aqi.Aqi;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.http.HttpHelper;
import com.spark.http.HttpThread;
import com.spark.java.DIYProgressDialog;
import com.spark.java.User;
import com.spark.location.City;
import com.spark.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceLoginActivity extends Activity {
	private Button login_bt3, login_bt2, login_bt1;
	private EditText editloginnum, editloginsec;
	private TextView txtResult, iicity, iidata, logo;
	public static final String TAG = "DeviceLoginActivity";

	HttpThread httpThread;
	Aqi aqi;
	SharedPreferences pres;
	SharedPreferences.Editor editor;
	/**
	 * Becomes 1 once the city has been shown and saved, so the timer tick does that work at most
	 * once.
	 */
	int writeAddrFlag = 0;
	/**
	 * Timer ticks counted since the last login request; loginServer resets it.
	 */
	int loginTime = 0;
	/**
	 * is_LoginFlag means a login request is waiting for a reply; is_LoginIn means
	 * DeviceMainActivity was already started, so later success replies are ignored.
	 */
	boolean is_LoginIn = false, is_LoginFlag = false;
	Timer timer;
	DIYProgressDialog diyDialog;
	User user;
	/**
	 * Static, so the value outlives this instance; onStart finishes the screen while it is true.
	 */
	public static boolean is_quit = false;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicelogin);
		viewInit();
		user = new User();
		pres = getSharedPreferences("spark", MODE_PRIVATE);
		editor = pres.edit();
		httpThread = new HttpThread(this, han);
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日    hh:mm:ss");
		String date = sDateFormat.format(new Date());
		// Keeps only the text before the first space, which is the date part without the time.
		date = date.substring(0, date.indexOf(" "));
		iidata.setText(date);
		aqi = new Aqi(this, han);
		writeAddrFlag = 0;
		// A known location is shown, saved as logincity and used for the PM2.5 request; otherwise
		// the last saved city is used, and a missing or empty value leaves the city blank.
		if (City.getFlag) {
			writeAddrFlag = 1;
			iicity.setText(City.city);
			editor.putString("logincity", City.city);
			editor.commit();
			aqi.getPM25FromServer(City.city);
		} else {
			String tcity = pres.getString("logincity", "NO");
			if (!tcity.equals("NO") && !tcity.equals("")) {
				iicity.setText(tcity);
				aqi.getPM25FromServer(tcity);
			}
		}
		// Cleared on each creation so the next onStart may log in automatically with the saved
		// credentials.
		Device.loginFlag = false;
		is_quit = false;
	}

	private void viewInit() {
		login_bt1 = (Button) findViewById(R.id.login_bt1);
		login_bt2 = (Button) findViewById(R.id.login_bt2);
		login_bt3 = (Button) findViewById(R.id.login_bt3);

		login_bt1.setOnClickListener(listener);
		login_bt2.setOnClickListener(listener);
		login_bt3.setOnClickListener(listener);

		iicity = (TextView) findViewById(R.id.iicity);
		iidata = (TextView) findViewById(R.id.iidata);
		txtResult = (TextView) findViewById(R.id.txtResult);
		editloginnum = (EditText) findViewById(R.id.editloginnum);
		editloginsec = (EditText) findViewById(R.id.editloginsec);
		logo = (TextView) findViewById(R.id.logo);
		logo.setVisibility(View.VISIBLE);

	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_bt1:
				Log.i(TAG, "忘记密码");
				Intent intentForget = new Intent(DeviceLoginActivity.this,
						DeviceInputPhoneActivity.class)
						;
				// This static flag tells DeviceInputPhoneActivity which code request to send, so
				// it is set before that activity starts.
				HttpHelper.whichTurnToSetSec = "ForgetSec";
				startActivity(intentForget);
				break;
			case R.id.login_bt3:
				Log.i(TAG, "注册");
				Intent intentSubmit = new Intent(DeviceLoginActivity.this,
						DeviceInputPhoneActivity.class)
						;
				HttpHelper.whichTurnToSetSec = "Submit";
				startActivity(intentSubmit);
				break;
			case R.id.login_bt2:
				user.phone = editloginnum.getText().toString();
				user.pass = editloginsec.getText().toString();
				// Only lengths are checked: exactly 11 characters for the number and at least 6
				// for the password.
				if (user.phone.length() != 11) 
					txtResult.setText("请输入11位手机号码");
				else if (user.pass.length() < 6) 
					txtResult.setText("请输入至少6位的密码");
				else {
					Log.i(TAG, "登录账户:" + user.phone);
					// Credentials are saved before the request so onStart can refill and resubmit
					// them later.
					editor.putString("login.phone", user.phone);
					editor.putString("login.pass", user.pass);
					editor.commit();
					Device.loginFlag = true;
					diyDialog = new DIYProgressDialog(
							DeviceLoginActivity.this, han);
					diyDialog.startDIYProgressDialog();
					diyDialog.setMessage("正在登录");
					loginServer(user.phone, user.pass);
					is_LoginFlag = true;
				}
				break;
			}
		}
	};

	private void loginServer(String usrphone, String usrpass) {
		httpThread.doLogin(usrphone, usrpass);
		// Each resend from the timer also goes through here, so loginTime restarts at 0 after
		// every request.
		Device.savephone = usrphone;
		Device.savepwd = usrpass;
		loginTime = 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		// When is_quit is true this screen closes instead of showing itself.
		if (is_quit == true)
			finish();
		else {
			String pnum = pres.getString("login.phone", "NO");
			String psec = pres.getString("login.pass", "NO");
			if (!pnum.equals("NO")) {
				editloginnum.setText(pnum);
				editloginsec.setText(psec);
				if (Device.loginFlag || pnum.length() != 11
						|| psec.length() < 6) {
					;// 如果是从Mian返回来，就不会去登录
				} else {
					Device.loginFlag = true;
					// performClick runs the same validation, save and request path as a manual
					// tap.
					login_bt2.performClick();// 保存的账号有效，自动登录
				}
			}
			// Only one timer runs at a time; it is cancelled on login success or in onDestroy and
			// recreated here when the screen is shown again.
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						han.sendEmptyMessage(4660);
					}
				}, 1000, 1000);
			}
			// Resetting is_LoginIn lets a later success open DeviceMainActivity again after the
			// user comes back to this screen.
			is_LoginIn = false;
			is_LoginFlag = false;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4660: // timer tick; leaves the progress dialog alone
				if (City.getFlag == true && writeAddrFlag == 0) {
					writeAddrFlag = 1;
					iicity.setText(City.city);
					editor.putString("logincity", City.city);
					editor.commit();
					aqi.getPM25FromServer(City.city);
				}
				if (is_LoginFlag == true) {
					loginTime++;
					// At one tick per second, a request with no reply is resent after about 3
					// seconds: ticks 1, 2 and 3 reach the limit, the request is resent and
					// counting starts again at 0.
					if (loginTime >= 3) {
						loginTime = 0;
						Log.i(TAG, "没有登录成功 再次登录");
						loginServer(user.phone, user.pass);
					}
				}
				return;
			case Define.HttpLoginSuccess: // login succeeded
				is_LoginFlag = false;
				// Keeps a second success reply, such as one answering a resent request, from
				// opening DeviceMainActivity twice.
				if (is_LoginIn == false) {
					Intent intent = new Intent(DeviceLoginActivity.this,
							DeviceMainActivity.class);
					startActivity(intent);
					is_LoginIn = true;
					if (timer != null) {
						timer.cancel();
						timer = null;
						Log.i(TAG, "timer.cancel()");
					}
				}
				break;
			case Define.HttpLoginNoPerson: // user does not exist
				is_LoginFlag = false;
				Toast.makeText(getApplicationContext(), "该用户不存在",
						Toast.LENGTH_SHORT).show();
				break;
			case Define.HttpLoginSecError: // wrong password
				is_LoginFlag = false;
				Toast.makeText(getApplicationContext(), "密码输入错误",
						Toast.LENGTH_SHORT).show();
				break;
			case Define.HttpLoginFail: // login failed
				is_LoginFlag = false;
				Toast.makeText(getApplicationContext(), "登录失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Reached by every message code except the timer tick, which returns earlier.
			diyDialog.stopDIYProgressDialog();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		if (timer != null) {
			timer.cancel();
			timer = null;
			Log.i(TAG, "timer.cancel()");
		}
	}

	long is_CloseAPPTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The first Back press, or any press more than 5 seconds after the last one, only
			// shows a toast and records the time; a second press within 5000 ms finishes the
			// activity and ends the process.
			if ((System.currentTimeMillis() - is_CloseAPPTime) > 5000) {
				Toast.makeText(getApplicationContext(), "再次点击将退出程序",
						Toast.LENGTH_SHORT).show();
				is_CloseAPPTime = System.currentTimeMillis();
				// Returning without calling super keeps the default Back handling from closing the
				// screen.
				return false;
			} else {
				finish();
				System.exit(0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
