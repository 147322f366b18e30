/*
 * Adds a device shared by another account from a share code, which is entered by hand or scanned
 * through the QR activity into the static getQRDemo. A scan only fills the text field, via onStart
 * and handler code 1. Pressing confirm copies the field back into getQRDemo and posts code 17.
 * Code 17 decodes the share code with EnCoded, rejects the current account and codes already
 * listed, registers the code through httpThread and logs in as the sharing account. The login
 * result arrives as a Define message, and success closes the activity.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldetia.qrdemo.QRDemoActivity;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.http.HttpThread;
import com.spark.java.EnCoded;
import com.spark.smarthome.R;

public class DeviceAddShareDevice extends Activity{
	public static final String TAG = "DeviceAddNewDevice"; 
	private Button adddeivce_bt1;
	private Button sureconnect;
	private TextView code;
	private TextView code1;
	HttpThread httpThread;
	private EditText notice_tx1;
	public static int is_AddDeviceSucess=0;
	/**
	 * Pending share code shared with the QR activity; it is cleared at the end of each code 17
	 * run.
	 */
	public static String getQRDemo ="";
	
	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceaddsharedevice);
		initView();
		httpThread = new HttpThread(DeviceAddShareDevice.this,han);
		getQRDemo="";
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
    	notice_tx1=(EditText)findViewById(R.id.notice_tx1);		
	}
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.adddeivce_bt1:
				DeviceAddShareDevice.this.finish();
				break;			
			case R.id.code://打开二维码识别
				getQRDemo="";
				is_AddDeviceSucess=0;
				Intent intent1 = new Intent();
				intent1.setClass(DeviceAddShareDevice.this, QRDemoActivity.class);
				startActivity(intent1);
				break;			
			case R.id.code1://打开二维码识别
				getQRDemo="";
				is_AddDeviceSucess=0;
				Intent intent3 = new Intent();
				intent3.setClass(DeviceAddShareDevice.this, QRDemoActivity.class);
				startActivity(intent3);
				break;			
			case R.id.sureconnect://提交输入的分享码
				getQRDemo=notice_tx1.getText().toString();
				// The case has no break, but default only breaks, so nothing further runs.
				han.sendEmptyMessage(17);
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "请正确输入设备序列号", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				notice_tx1.setText(getQRDemo);
				break;
			case 17:				
				// deCodeData fills the EnCoded static phone, password and serial read below;
				// comparing that phone to Device.savephone stops a user adding their own account.
				if(EnCoded.deCodeData(getQRDemo)==true){
					if(EnCoded.EnCodedphone.equals(Device.savephone)){
						Toast.makeText(getApplicationContext(), "该分享账户是当前账户", Toast.LENGTH_LONG).show();
					}else{
						if(httpThread.haveInListAll(getQRDemo)==false){
							// A result other than 1 is reported as already added; on 1 the login
							// result comes back later as HttpLoginOtherSuccess or
							// HttpLoginOtherFail.
							if(httpThread.addShareDevice(getQRDemo)==1){
								httpThread.doLoginOther(EnCoded.EnCodedphone, EnCoded.EnCodedpwd, EnCoded.EnCodedsn);
							}else{
								Toast.makeText(getApplicationContext(), "该分享账户已经添加", Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(getApplicationContext(), "该分享账户已经添加", Toast.LENGTH_LONG).show();
							getQRDemo="";
						}
					}
				}else{
					getQRDemo="";
					Toast.makeText(getApplicationContext(), "二维码无效", Toast.LENGTH_LONG).show();
				}
				// Cleared on every path so that onStart does not pick up and resubmit the same
				// code.
				getQRDemo="";
				break;
			case Define.HttpLoginOtherFail:
				Toast.makeText(getApplicationContext(), "分享设备添加失败", Toast.LENGTH_LONG).show();
				break;
			case Define.HttpLoginOtherSuccess:
				Toast.makeText(getApplicationContext(), "分享设备添加成功:"+EnCoded.EnCodedsn, Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// A scanned code is only shown in the field here; the user must still press confirm to
		// submit it.
		if (getQRDemo.equals("") == false) {
			Log.i(TAG, "扫描到了分享码");
			han.sendEmptyMessage(1);
		}		
	}	
}
