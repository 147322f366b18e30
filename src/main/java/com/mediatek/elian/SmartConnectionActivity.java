/*
 * Provisions a new device onto the phone's Wi-Fi. Tapping the start row hands the SSID and
 * password to ElianNative, points the Udp receiver at this activity's handler, and starts a loop
 * on message 4660 that broadcasts a configuration packet once a second. The loop ends after 60
 * sends with no reply, or when message 34952 brings a serial that fits deviceId. That serial
 * becomes a DeviceType, is added to Device.listItemUser in case 153, and is sent to the server
 * through HttpThread. Messages 38144 and 38145 then close the progress dialog with success or
 * failure.
 */
package com.mediatek.elian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.data.DeviceType;
import com.spark.device.Device;
import com.spark.http.HttpThread;
import com.spark.java.DIYProgressDialog;
import com.spark.main.DeviceAddDevice;
import com.spark.main.DeviceAddNewDevice;
import com.spark.smarthome.R;
import com.spark.udp.DataCache;
import com.spark.udp.MT7681Data;
import com.spark.udp.Udp;

import java.util.HashMap;
import java.util.Map;

/**
 * 智能配网：把WiFi名称和密码发给新设备，再每秒广播配置包，直到设备回复它的SN，然后把设备加入用户的设备列表
 */
public class SmartConnectionActivity extends Activity {
	public static final String TAG = "SmartConnectionActivity";
	//设备多久不回复就停止配置（秒）
	public static final int SMARTLINK_TIMEOUT = 60;
	private Button adddevice_bt1;
	private EditText mEditSSID;
	private EditText mEditPassword;
	private CheckBox PwdCheck;
	private LinearLayout addll1;
	private LinearLayout addll2;
	private TextView txtResult1;
	//要配置的设备序列号，"NO"或null表示不限
	private String deviceId;
	/**
	 * True from a start tap until stopSmartLink runs; both send and reply cases test it, so a late
	 * 4660 tick or a reply after timeout or success is ignored.
	 */
	private boolean is_Sending = false;
	/**
	 * Packets sent in the current run; it is reset on each start, and at one per second it
	 * reaching SMARTLINK_TIMEOUT means about a minute has passed.
	 */
	private int sendTimes = 0;
	/**
	 * Built with han, so server results arrive on the same handler that runs the send loop.
	 */
	HttpThread httpThread;
	/**
	 * Filled by doCmdAfterRecSucess before message 153 is sent; cases 153, 38144 and 38145 all
	 * read it.
	 */
	DeviceType deviceType;
	/**
	 * Created in case 153 and stopped by 38144 or 38145.
	 */
	DIYProgressDialog diyDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartlink);
		// Null when the intent has no "id" extra.
		deviceId = getIntent().getStringExtra("id");
		initView();
		httpThread = new HttpThread(SmartConnectionActivity.this, han);
		//显示当前连接的WiFi名称
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = mWifiManager.getConnectionInfo().getSSID();
		// getSSID wraps a readable name in double quotes, so a quoted MyNet becomes MyNet; the
		// length check keeps a lone quote character from reaching substring(1, 0), which would
		// throw.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		// The platform reports "<unknown ssid>" when the name is not available; the field is then
		// left for the user to type.
		if (ssid != null && !ssid.equals("<unknown ssid>"))
			mEditSSID.setText(ssid);
	}

	private void initView() {
		adddevice_bt1 = (Button) findViewById(R.id.adddevice_bt1);
		adddevice_bt1.setOnClickListener(listener);
		mEditSSID = (EditText) findViewById(R.id.mEditSSID);
		mEditPassword = (EditText) findViewById(R.id.mEditPassword);
		PwdCheck = (CheckBox) findViewById(R.id.PwdCheck);
		PwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//显示或隐藏密码
				if (isChecked)
					mEditPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					mEditPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
		addll1 = (LinearLayout) findViewById(R.id.addll1);
		addll1.setOnClickListener(listener);
		addll2 = (LinearLayout) findViewById(R.id.addll2);
		txtResult1 = (TextView) findViewById(R.id.txtResult1);
	}

	/**
	 * Shared by the back button and the start row; an empty SSID shows a toast and sends nothing,
	 * while an empty password is allowed.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.adddevice_bt1:
				SmartConnectionActivity.this.finish();
				break;
			case R.id.addll1://开始配置
				String ssid = mEditSSID.getText().toString();
				if (ssid.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入Wi-Fi名称", Toast.LENGTH_SHORT).show();
					break;
				}
				ElianNative.StartSmartConn(ssid, mEditPassword.getText().toString());
				// Udp is a shared instance, and tHandler is set before StartUdpRec so reception
				// from its start is tied to this activity's han.
				Udp.getUdp().tHandler = han;
				Udp.getUdp().StartUdpRec();
				// Counter and flag are reset before the first tick, so a run restarted after a
				// timeout gets the full 60 sends.
				sendTimes = 0;
				is_Sending = true;
				addll1.setVisibility(View.GONE);
				addll2.setVisibility(View.VISIBLE);
				txtResult1.setText("");
				// The first packet goes out at once; each later one is queued 1000 ms after the
				// one before.
				han.sendEmptyMessage(4660);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 停止发送WiFi信息和配置包
	 */
	private void stopSmartLink() {
		// Clearing the flag covers a 4660 tick already being handled, and removeMessages drops the
		// queued one; the layouts swap back so the start row can be tapped again.
		is_Sending = false;
		han.removeMessages(4660);
		ElianNative.StopSmartConnection();
		addll2.setVisibility(View.GONE);
		addll1.setVisibility(View.VISIBLE);
	}

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4660://每秒发一次配置包
				if (!is_Sending)
					break;
				// Checked before counting: sends 1 to 60 go out, and the 61st tick, about 60
				// seconds after the first, fails the run.
				if (sendTimes >= SMARTLINK_TIMEOUT) {
					stopSmartLink();
					txtResult1.setText("设备没有响应，配置失败");
					Toast.makeText(getApplicationContext(), "设备没有响应，配置失败", Toast.LENGTH_SHORT).show();
					break;
				}
				sendTimes++;
				// The target address comes from WiFi.broadCastIP, which WiFiInfo.GetWiFiInfomation
				// sets.
				Udp.getUdp().sendUdpData("", MT7681Data.Smarklink(), "Byte", WiFi.broadCastIP, DataCache.LanPort);
				txtResult1.setText("正在配置..." + sendTimes);
				han.sendEmptyMessageDelayed(4660, 1000);
				break;
			case 34952://设备回复了配置包，Device.DeviceSn已是它的SN
				if (!is_Sending)
					break;
				// A reply from a different device while a specific serial is wanted leaves the
				// loop running, so the wanted device can still answer before the timeout.
				if (deviceId != null && !deviceId.equals("NO") && !deviceId.equals(Device.DeviceSn)) {
					Log.i(TAG, "不是要配置的设备:" + Device.DeviceSn);
					break;
				}
				// Stopping first makes any later reply in the queue fail the is_Sending check, so
				// the device is not added twice.
				stopSmartLink();
				txtResult1.setText(Device.DeviceSn + ":配置成功");
				Log.i(TAG, "配置成功->" + Device.DeviceSn + " IP:" + WiFi.deviceIP);
				doCmdAfterRecSucess();
				break;
			case 153://将配置好的设备添加到用户设备列表中
				// Row map for the user device list: keys tvSn, tvPname and tvptype, the last an
				// icon chosen from checkDeviceType's result; 2 and any value not listed take the
				// default icon.
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("tvSn", deviceType.devicesn);
				listItem.put("tvPname", deviceType.devicename);
				switch (httpThread.checkDeviceType(deviceType.devicesn)) {
				case 0:
					listItem.put("tvptype", R.drawable.iconfont_host_039df5);
					break;
				case 1:
					listItem.put("tvptype", R.drawable.iconfont_jinghuaqi_039df5);
					break;
				case 3:
					listItem.put("tvptype", R.drawable.iconfont_cup_039df5);
					break;
				case 4:
					listItem.put("tvptype", R.drawable.iconfront_socket_039df5);
					break;
				default:
					listItem.put("tvptype", R.drawable.iconfont_dengpao_039df5);
					break;
				}
				// The row is added locally before the server call, and case 38145 does not remove
				// it.
				Device.listItemUser.add(listItem);
				httpThread.doChangeDeviceList(Device.savephone, Device.savepwd);
				diyDialog = new DIYProgressDialog(SmartConnectionActivity.this, han);
				diyDialog.startDIYProgressDialog();
				diyDialog.setMessage("正在添加设备到服务器");
				// A serial that is also in the shared list is removed from it, as the user now
				// holds the device as its own.
				if (httpThread.checkOtherHaveSn(deviceType.devicesn)) {
					httpThread.removeOneOtherDevice(deviceType.devicesn);
					Log.i(TAG, "成为User,删除share");
				}
				break;
			case 38144:
				// Closes the dialog opened in case 153 and finishes through addSucess.
				diyDialog.stopDIYProgressDialog();
				Toast.makeText(getApplicationContext(), deviceType.devicesn + ":添加成功", Toast.LENGTH_SHORT).show();
				addSucess();
				break;
			case 38145:
				diyDialog.stopDIYProgressDialog();
				Toast.makeText(getApplicationContext(), deviceType.devicesn + ":添加失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 添加完成：通知添加设备的界面一起关闭
	 */
	private void addSucess() {
		// Both static flags are set before finish, so they are already in place when the
		// add-device screens resume.
		DeviceAddNewDevice.smartlink = true;
		DeviceAddDevice.is_AddDeviceSucess = 1;
		finish();
	}

	/**
	 * Builds deviceType from Device.DeviceSn. A serial already in the user list ends the run as a
	 * success with no server call. Otherwise the name is a type label plus the last four
	 * characters. For example, serial ABCDEF0031234 has 003 at index 6 to 8 and becomes the kettle
	 * label plus 1234. Both 001 and 101 map to the purifier label, and an unmatched code keeps the
	 * generic label. The serial needs at least 9 characters, or substring throws.
	 */
	private void doCmdAfterRecSucess() {
		deviceType = new DeviceType();
		deviceType.devicesn = Device.DeviceSn;
		if (Device.snHaveInUserList(Device.DeviceSn)) {
			Toast.makeText(SmartConnectionActivity.this, Device.DeviceSn + ":已经存在", Toast.LENGTH_SHORT).show();
			addSucess();
			return;
		}
		String num = Device.DeviceSn.substring(Device.DeviceSn.length() - 4, Device.DeviceSn.length());
		String typ = deviceType.devicesn.substring(6, 9);
		deviceType.devicetype = "智能设备";
		deviceType.devicename = "智能设备" + num;
		if (typ.equals("000")) {
			deviceType.devicetype = "主机";
			deviceType.devicename = "主机" + num;
		}
		if (typ.equals("001") || typ.equals("101")) {
			deviceType.devicetype = "净化器";
			deviceType.devicename = "净化器" + num;
		}
		if (typ.equals("002")) {
			deviceType.devicetype = "面板";
			deviceType.devicename = "面板" + num;
		}
		if (typ.equals("003")) {
			deviceType.devicetype = "水壶";
			deviceType.devicename = "水壶" + num;
		}
		if (typ.equals("004")) {
			deviceType.devicetype = "插座";
			deviceType.devicename = "插座" + num;
		}
		Log.i(TAG, "添加->" + deviceType.devicename + ";SN:" + deviceType.devicesn);
		// Adding the row and contacting the server continue in case 153 on the handler.
		han.sendEmptyMessage(153);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending an unfinished run here stops 4660 ticks from firing after the activity is gone;
		// receiving is stopped only if the shared Udp instance exists.
		if (is_Sending)
			stopSmartLink();
		if (Udp.tUdp != null)
			Udp.tUdp.StopUdpRec();
	}
}
