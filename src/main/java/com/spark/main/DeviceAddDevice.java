/*
 * Offers three actions. A button resets Device.changeToDeviceControl to 0 and closes the screen,
 * one row starts SmartConnectionActivity, and another starts QRDemoActivity. The static fields
 * getQRDemo and is_AddDeviceSucess are cleared before each launch and read back in onStart
 * whenever the screen becomes visible. A non-empty code is posted to the handler as message 17,
 * and a flag of 1 finishes the screen. The handler checks the code with EnCoded.deCodeData and
 * rejects codes for the current account or ones already listed. It then adds the share through
 * HttpThread and logs in with the decoded values.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaldetia.qrdemo.QRDemoActivity;
import com.mediatek.elian.SmartConnectionActivity;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.http.HttpThread;
import com.spark.java.EnCoded;
import com.spark.smarthome.R;

public class DeviceAddDevice extends Activity{
	public static final String TAG = "DeviceAddDevice";
	private   Button adddeivce_bt1;
	private RelativeLayout newdeivce;
	private RelativeLayout sharedeivce;
	/**
	 * Public static, so code outside this instance can set it; onStart treats any non-empty value
	 * as a pending share code.
	 */
	public static String getQRDemo = "";
	//返回是否添加设备成功
	//0:默认 1:成功
	public static  int is_AddDeviceSucess = 0;
	HttpThread httpThread;
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceadddevice);
		// HttpThread is given han; the handler's HttpLoginOtherSuccess and HttpLoginOtherFail
		// cases report the login started from message 17.
		httpThread = new HttpThread(this,han);
		// Static fields outlive the activity, so this drops values left by an earlier instance.
		getQRDemo = "";
		is_AddDeviceSucess = 0;
		initView();
	}
	private void initView() {
		adddeivce_bt1 = (Button) findViewById(R.id.adddeivce_bt1);
		adddeivce_bt1.setOnClickListener(listener);
		newdeivce = (RelativeLayout) this.findViewById(R.id.newdeivce);
		newdeivce.setOnClickListener(listener);
        sharedeivce = (RelativeLayout) this.findViewById(R.id.sharedeivce);
        sharedeivce.setOnClickListener(listener);
	}
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.adddeivce_bt1:
	        	Device.changeToDeviceControl = 0;
				finish();
				break;
			case R.id.newdeivce:
				// Clearing before the launch means onStart finishes this screen only if the flag
				// is set to 1 afterwards.
				is_AddDeviceSucess = 0;
				Intent intent = new Intent(DeviceAddDevice.this, 
				SmartConnectionActivity.class);
				startActivity(intent);
				break;
			case R.id.sharedeivce:
				getQRDemo = "";
				//设置设备添加未成功
				is_AddDeviceSucess = 0;
				Intent qrIntent = new Intent(DeviceAddDevice.this, 
				QRDemoActivity.class);
				startActivity(qrIntent);
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		// 请求结果
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//扫描得到的二维码
			case 17:
				if (EnCoded.deCodeData(getQRDemo) == false) {
					//不做任何操作
					getQRDemo = "";
					Toast.makeText(getApplicationContext(),
							"二维码无效", Toast.LENGTH_LONG).show();
				} else {
					// After a true decode, the decoded phone is compared with the logged-in
					// account, so a user cannot add their own share.
					if (EnCoded.EnCodedphone.equals(Device.savephone)) {
						Toast.makeText(getApplicationContext(),
								"该分享账户是当前账户", Toast.LENGTH_LONG).show();
					} else {
						// Duplicate check against the known list, done before any server call.
						if (httpThread.haveInListAll(getQRDemo)) {
							//已经添加					
							Toast.makeText(getApplicationContext(),
									"该分享账户已经添加", Toast.LENGTH_LONG).show();
							getQRDemo = "";
						} else {
							// Only a return of 1 leads to doLoginOther; any other value shows the
							// same "already added" toast as the duplicate check.
							int return_value = httpThread.addShareDevice(getQRDemo);
							if(return_value == 1){
							    httpThread.doLoginOther(EnCoded.EnCodedphone,
								EnCoded.EnCodedpwd,EnCoded.EnCodedsn);
							}
							else {
								Toast.makeText(getApplicationContext(),
										"该分享账户已经添加", Toast.LENGTH_LONG).show();
							}
						} 
					}
					//重置字符串
					getQRDemo = "";
				}
				 
				// Every branch leaves getQRDemo empty, so a later onStart does not resend message
				// 17 for the same code.
				break;
			case Define.HttpLoginOtherSuccess:
				// Shows whatever EnCoded.EnCodedsn holds when this message arrives.
				Toast.makeText(getApplicationContext(),
						"分享设备添加成功:"+EnCoded.EnCodedsn , Toast.LENGTH_LONG).show();
				break;
			case Define.HttpLoginOtherFail:
				Toast.makeText(getApplicationContext(),
						"分享设备添加失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onStart() {
		// Runs on first display and on each return from the launched activities, so their results
		// are picked up here.
		super.onStart();
        //处理二维码信息
        if(!getQRDemo.equals("")){
			Log.i(TAG, "扫描到了分享码");
			// Queued to the handler, so it is processed on the main thread after onStart returns,
			// not inline.
			han.sendEmptyMessage(17);
        }
        //添加设备成功
        if(is_AddDeviceSucess == 1){
			finish();
        }
	}
}
