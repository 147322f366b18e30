/*
 * Lets the user register a device by its 15-character serial number. The serial can be typed,
 * restored from preferences or scanned through the QR activity. It is then either handed to the
 * smart-connection activity for Wi-Fi setup or, through a manual-entry dialog, added straight to
 * the user's device list. Every entry path applies the same check: exactly 15 characters, all
 * ASCII letters or digits. The click listener, onStart and the dialog callbacks post codes to the
 * handler han, which shows errors, fills the field from a scan, and on code 153 appends the new
 * device and calls the server through httpThread. The static fields getQRDemo and smartlink carry
 * state across the QR and smart-connection activities and are read back in onStart.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldetia.qrdemo.QRDemoActivity;
import com.mediatek.elian.SmartConnectionActivity;
import com.mediatek.elian.WiFiInfo;
import com.spark.data.DeviceType;
import com.spark.device.Device;
import com.spark.http.HttpThread;
import com.spark.java.DIYProgressDialog;
import com.spark.smarthome.R;

import java.util.HashMap;
import java.util.Map;

public class DeviceAddNewDevice extends Activity{
	WiFiInfo wifiinfo;
	public static final String TAG = "DeviceAddNewDevice"; 
	private Button adddeivce_bt1;
	private Button sureconnect;
	private TextView code;
	private TextView code1;
	private TextView goTo;
	HttpThread httpThread;
	private EditText notice_tx1;
	/**
	 * Reset to 0 before each scan; it is not read anywhere in this class.
	 */
	public static int is_AddDeviceSucess=0;
	/**
	 * Scan result shared with the QR activity; it is cleared before each scan and after handler
	 * code 17 consumes it, so onStart only reacts to a fresh value.
	 */
	public static String getQRDemo ="";
	private String temp;
	private EditText dialogedit;
	private String SnStringInput;
	SharedPreferences.Editor editor;	
	SharedPreferences pres;
	DeviceType deviceType;
	AlertDialog alert;
	/**
	 * Read in onStart: when it is true on return, this activity closes; it is reset to false
	 * whenever smart connection is launched from here.
	 */
	public static boolean smartlink=false;
	DIYProgressDialog diyDialog;
	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceaddnewdevice);
		initView();
		getQRDemo="";
		pres = this.getSharedPreferences("spark", MODE_PRIVATE);
		editor = pres.edit();
		String sn = pres.getString("deviceAddNewDeviceSn", "NO");
		// The default "NO" has length 2, so only a previously committed 15-character serial is
		// restored into the field.
		if(sn.length()==15)
			notice_tx1.setText(sn);
		smartlink=false;
		// han is a field initialised before onCreate runs, so the thread receives the live
		// handler.
		httpThread = new HttpThread(DeviceAddNewDevice.this,han);
	}
	
	private void initView() {
		adddeivce_bt1=(Button)findViewById(R.id.adddeivce_bt1);
    	adddeivce_bt1.setOnClickListener(listener);
    	sureconnect=(Button)findViewById(R.id.sureconnect);
    	sureconnect.setOnClickListener(listener);    	
    	code=(TextView)findViewById(R.id.code);
    	code.setOnClickListener(listener);  	
    	code1=(TextView)findViewById(R.id.code1);
    	code1.setOnClickListener(listener);   	
    	goTo=(TextView)findViewById(R.id.goTo);
    	goTo.setOnClickListener(listener);  
    	// The direct smart-connection link starts hidden, and nothing in this class makes it
    	// visible.
    	goTo.setVisibility(View.GONE);
    	notice_tx1=(EditText)findViewById(R.id.notice_tx1);	
	}
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.adddeivce_bt1:
				DeviceAddNewDevice.this.finish();
				break;
			case R.id.code://打开二维码识别
				getQRDemo="";
				is_AddDeviceSucess=0;
				Intent intent1 = new Intent();
				intent1.setClass(DeviceAddNewDevice.this, QRDemoActivity.class);
				startActivity(intent1);
				break;			
			case R.id.code1://打开二维码识别
				getQRDemo="";
				is_AddDeviceSucess=0;
				Intent intent3 = new Intent();
				intent3.setClass(DeviceAddNewDevice.this, QRDemoActivity.class);
				startActivity(intent3);
				break;
			case R.id.goTo://跳转到智能配网
				// Launches setup with id "NO" instead of a serial, and only when WiFiInfo reports
				// a connected router network.
				wifiinfo=new WiFiInfo(DeviceAddNewDevice.this);
				if(wifiinfo.GetWiFiInfomation()){
					Intent intent = new Intent();
					intent.setClass(DeviceAddNewDevice.this, SmartConnectionActivity.class);
					intent.putExtra("id", "NO");
					startActivity(intent);
					smartlink=false;
				}
				else{
					Toast.makeText(getApplicationContext(), "配置设备需先连接路由器Wi-Fi", Toast.LENGTH_SHORT).show();		
				}
				break;
			case R.id.sureconnect://校验序列号后进入智能配网
				String str=notice_tx1.getText().toString();
				// This literal opens dialog 1 for manual entry instead of taking the
				// smart-connection path.
				if(str.equals("sn_input_code")){
					DeviceAddNewDevice.this.showDialog(1);
				}else{
				// Strip ASCII letters and digits; an empty remainder means all 15 characters were
				// alphanumeric, e.g. "ABCDEF001XY1234" passes while "ABCDEF-01XY1234" leaves "-"
				// and posts code 0.
				if(str.length()==15){
					str=str.replaceAll("[a-z]","");
					str=str.replaceAll("[A-Z]","");
					str=str.replaceAll("[0-9]","");
					if(str.length()==0){
						// str now holds the stripped remainder, so the original text is read again
						// before saving it.
						str=notice_tx1.getText().toString();
						editor.putString("deviceAddNewDeviceSn", str);
						editor.commit();
						wifiinfo=new WiFiInfo(DeviceAddNewDevice.this);
						if(wifiinfo.GetWiFiInfomation()){
							// Device.DeviceSn is set only after the Wi-Fi check passes, so a
							// failed check leaves the previous value in place.
							Device.DeviceSn=str;
							Intent intent = new Intent();
							intent.setClass(DeviceAddNewDevice.this, SmartConnectionActivity.class);
							intent.putExtra("id", str);
							startActivity(intent);
							smartlink=false;
						}
						else{
							Toast.makeText(getApplicationContext(), "配置设备需先连接路由器Wi-Fi", Toast.LENGTH_SHORT).show();		
						}
					}else{
						han.sendEmptyMessage(0);
					}
				}else{
					han.sendEmptyMessage(0);
				}
			}	
			break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			Map<String, Object> listItem;
			switch (msg.what) {					
			// Both outcome codes stop the progress dialog started by code 153 and report using the
			// serial held in Device.DeviceSn.
			case 38144:
				diyDialog.stopDIYProgressDialog();
				Toast.makeText(getApplicationContext(), Device.DeviceSn+":添加成功", Toast.LENGTH_SHORT).show();				
				break;
			case 38145:
				diyDialog.stopDIYProgressDialog();
				Toast.makeText(getApplicationContext(), Device.DeviceSn+":添加失败", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(getApplicationContext(), "请正确输入设备序列号", Toast.LENGTH_SHORT).show();
				break;
			// Posted from onStart after a scan; applies the same 15-character alphanumeric rule
			// and only then copies the code into the field, otherwise shows code 0's toast; either
			// way the scan is cleared so it is not reused.
			case 17:
				String str=getQRDemo;
				if(str.length()==15){
					str=str.replaceAll("[a-z]","");
					str=str.replaceAll("[A-Z]","");
					str=str.replaceAll("[0-9]","");
					if(str.length()==0){
						notice_tx1.setText(getQRDemo);
					}else{
						han.sendEmptyMessage(0);
					}
				}else{
					han.sendEmptyMessage(0);
				}
				getQRDemo="";
				break;				
			case 153://将生成的设备添加到用户设备列表中
				// Uses the deviceType filled by doCmdAfterRecSucess; the icon starts as the bulb
				// drawable and is replaced according to the index from checkDeviceType, with any
				// index outside 0 to 4 falling back to the bulb.
				listItem = new HashMap<String, Object>();				
				listItem.put("tvSn", deviceType.devicesn);
				listItem.put("tvPname", deviceType.devicename);
				listItem.put("tvptype",  R.drawable.iconfont_dengpao_039df5);		
				switch(httpThread.checkDeviceType(deviceType.devicesn)){
				case 0:
					listItem.put("tvptype",  R.drawable.iconfont_host_039df5);
					break;
				case 1:
					listItem.put("tvptype", R.drawable.iconfont_jinghuaqi_039df5);
					break;
				case 2:
					listItem.put("tvptype", R.drawable.iconfont_dengpao_039df5);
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
				// The entry is appended locally before the server list update is requested with
				// the saved phone and password.
				Device.listItemUser.add(listItem);
				httpThread.doChangeDeviceList(Device.savephone,
						Device.savepwd);
				if(diyDialog!=null)
					diyDialog=null;
               diyDialog = new DIYProgressDialog(DeviceAddNewDevice.this,han);
               diyDialog.startDIYProgressDialog();
        	   diyDialog.setMessage("正在添加设备到服务器");
				// A serial that was in the other-account list is removed from it once added here
				// as a user device.
				if(httpThread.checkOtherHaveSn(deviceType.devicesn)){
					httpThread.removeOneOtherDevice(deviceType.devicesn);
					Log.i(TAG,"成为User,删除share");
				}
				break;			
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds deviceType from Device.DeviceSn and posts code 153, unless the serial is already in
	 * the user list, which only shows a toast. The name is the type label plus the last four
	 * characters, and the type comes from characters 6 to 8, e.g. "ABCDEF001XY1234" gives "001",
	 * so the label and name become 净化器 and 净化器1234. Unmatched codes keep the 智能设备 label, and the
	 * 15-character check upstream guarantees both substrings are in range.
	 */
	private void doCmdAfterRecSucess() {
		deviceType = new DeviceType();
		if (!Device.snHaveInUserList(Device.DeviceSn)){
			String num=Device.DeviceSn.substring(Device.DeviceSn.length()-4, Device.DeviceSn.length());
			deviceType.devicesn = Device.DeviceSn;	
			String typ=deviceType.devicesn.substring(6,9);
			deviceType.devicetype = "智能设备";
			deviceType.devicename = "智能设备"+num;
			if(typ.equals("000")){
				deviceType.devicetype = "主机";
				deviceType.devicename = "主机"+num;
			}
			if(typ.equals("001")||typ.equals("101")){
				deviceType.devicetype = "净化器";
				deviceType.devicename = "净化器"+num;
			}
			if(typ.equals("002")){
				deviceType.devicetype = "面板";
				deviceType.devicename = "面板"+num;
			}					
			if(typ.equals("003")){
				deviceType.devicetype = "水壶";
				deviceType.devicename = "水壶"+num;
			}
			if(typ.equals("004")){
				deviceType.devicetype = "插座";
				deviceType.devicename = "插座"+num;
			}
			Log.i(TAG, "添加->" + deviceType.devicename + ";SN:"+ deviceType.devicesn);
			han.sendEmptyMessage(153);		
		} else {
			Toast.makeText(DeviceAddNewDevice.this,Device.DeviceSn + ":已经存在",Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Id 1 is the manual serial entry opened from the confirm button, and id 2 is a single-choice
	 * picker over items.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog1 = null;
		switch (id) {
		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View textEntryView = inflater.inflate(R.layout.dialog, null);
			builder.setTitle("SN输入对话框");
			builder.setView(textEntryView);			
			dialogedit = (EditText) textEntryView.findViewById(R.id.Et1);
			/* 对话框显示的初始内容 */		
			dialogedit.setText(SnStringInput);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SnStringInput = dialogedit.getText().toString();
							Log.i(TAG, "SN:" + SnStringInput);	
							if(SnStringInput.length()==15){
								SnStringInput=SnStringInput.replaceAll("[a-z]","");
								SnStringInput=SnStringInput.replaceAll("[A-Z]","");
								SnStringInput=SnStringInput.replaceAll("[0-9]","");
								if(SnStringInput.length()==0){
									// Read again from the edit box because SnStringInput now holds
									// only the stripped remainder.
									Device.DeviceSn = dialogedit.getText().toString();
									doCmdAfterRecSucess();	
								}else{
									han.sendEmptyMessage(0);
								}
							}
							else{								
								han.sendEmptyMessage(0);
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							Log.i(TAG, "取消输入");
						}
					});
			dialog1 = builder.create();
		}
			break;
		
		case 2: {
			// The picker stores the chosen entry of items in temp; its positive button only logs
			// the choice and dismisses alert.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选中一种一项");			
			builder.setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// A negative index sets temp to an empty string rather than leaving it
							// null.
							if (item < 0) {
								Log.i(TAG, "选择的数据是空");
								temp = "";
								return;
							} else {
								temp = items[item];
								Log.i(TAG, "选择的数据是:" + temp);
							}							
						}
					});

			builder.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (temp == null){
								Log.i(TAG, "未输入任何信息");								
							}else{
								Log.i(TAG, "选择的优先级是:" + temp);
								
							}							
							if (alert != null) {                
				                    alert.dismiss();                                        
				            }
							
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							Log.i(TAG, "取消输入");
						}
					});
			 alert = builder.create();        
			 dialog1 = alert;
	            
		}
			break;
				}
		return dialog1;
	}
	/**
	 * Labels for dialog 2; the index passed to the choice callback maps directly into this array.
	 */
	public String[] items = { "房产", "珠宝", "车" };
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		// Runs on return from the QR activity: a non-empty getQRDemo is handed to handler code 17
		// for validation.
		if (getQRDemo.equals("") == false) {
			Log.i(TAG, "扫描到了二维码");
			han.sendEmptyMessage(17);
		}
		if(smartlink==true){
			finish();
			Log.i(TAG, "smartlink ok");
		}
		
	}	
}
