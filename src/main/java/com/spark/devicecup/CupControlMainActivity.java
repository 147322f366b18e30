/*
 * Shows and controls one cup device over a TCP link to a server. onCreate copies the device id and
 * name from the Intent into Device statics, points Tcp's handler at han, and starts a 500 ms timer
 * whose ticks post message 1 to han on the main thread. On each tick the handler retries login,
 * sends heartbeats, sends any pending cup command through checkSendCmd, and restarts the link when
 * too many ticks pass. A button press changes DeviceObj.cupState and redraws at once, while the
 * command itself goes out one or two ticks later. Replies from Tcp mark the screen as logged in
 * and redraw through updataUi.
 */
package com.spark.devicecup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.java.DIYProgressDialog;
import com.spark.java.EnCoded;
import com.spark.java.SysValue;
import com.spark.java.VibratorUtil;
import com.spark.java.VoicePlay;
import com.spark.main.DeviceShareActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

import java.util.Timer;
import java.util.TimerTask;

public class CupControlMainActivity extends Activity {
	public static final String TAG="CupControlMainActivity";
	
	/**
	 * Set true by device data, the login reply or the offline message, and reset to false in
	 * onStart; while it is false, ticks count toward a reconnect.
	 */
	boolean is_LoginServer=false;      //是否登录服务器
	/**
	 * Counts 500 ms ticks spent waiting for login; 10 ticks (about 5 s) trigger a restart of the
	 * TCP link.
	 */
	int is_LoginServerTimer=0;
	int is_HeartTimeNum=0;
	
	DIYProgressDialog diyDialog;
	Timer timer;
	VoicePlay voicePlay;
	byte []byt;
	
	SharedPreferences pres;
	SharedPreferences.Editor editor;
	
	/**
	 * "YES" marks a shared device, which hides the share button and blocks sharing; onCreate calls
	 * equals on the Intent extra, so the launching Intent must supply it.
	 */
	String is_shareDevice="NO";
	
	
	private TextView deviceName;
	private TextView tempvalue;
	private TextView info;
	private Button cup_bt1;
	private Button cup_share;
	
	private Button zufei;
	private Button baowen;
	private Button stop;
	private RelativeLayout longjin;
	private RelativeLayout puer;
	private RelativeLayout user;
	private RelativeLayout more;
	private Context mContext;
	
	
	@SuppressLint("HandlerLeak")
	Handler han=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			
				case Define.ConnectServerOKReturn: //需要登录
					sendLoginCmd();
				   	break;
				   	
				// Posted by the timer every 500 ms.
				case 1: //定时器
					 if (is_LoginServer==false) 
					 {
						    is_LoginServerTimer++;
						    if (is_LoginServerTimer>=10) 
						    {
						    	Log.i(TAG, "重新链接-------------");
						    	is_LoginServerTimer=0;
								Tcp.getTcp().stopTcp();
								Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
							}
					 }
					 else 
					 {
						is_LoginServerTimer=0;
						// Counts only while logged in, so heartbeats go out every 30 ticks (about
						// 15 s); the login reply and each button press zero it, which pushes the
						// next heartbeat back.
						Tcp.heartTimeTick++;
						if (Tcp.heartTimeTick>=30) 
						{
							Tcp.heartTimeTick=0;
							sendHeartCmd();
						}
				     }
					 
					  // Runs on every tick, whether or not login has finished.
					  checkSendCmd();
					  
					  // Counts every tick; once it passes 100 (about 50 s), the link restarts the
					  // same way as a failed login.
					  Tcp.recSocketTimeTick++;
					  if (Tcp.recSocketTimeTick>100) {
						Tcp.recSocketTimeTick=0;
						Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
				    	is_LoginServerTimer=0;
						Tcp.getTcp().stopTcp();
						Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
					  }
					  
					  // The buttons set the flag to 1 and zero this counter, so the flag drops
					  // back to 0 about 5 s after the last press.
					  Tcp.heartRecTimeTick++;
					  if (Tcp.heartRecTimeTick>=10) {
						   Tcp.heartRecFlag=0;
					}
				       
					break;	

				case Define.UsedBackData: //收到设备数据
				   	Log.i(TAG, "---------UsedBackData 更新界面--------");
				   	updataUi();
				   	is_LoginServer=true;
				   	break;
				   	
				// Zeroing the heartbeat counter puts the next heartbeat a full 15 s away; closing
				// the progress dialog ends the initial wait.
				case Define.LoginServerOKReturn: //收到心跳回复
					is_LoginServer=true;
					Tcp.heartTimeTick=0;
					updataUi();
					diyDialog.stopDIYProgressDialog();
					break;
					
				 case Define.TCPControlOk: //控制回复
					 // The toast appears only when the stored setting is exactly "true".
					 if (SysValue.is_ControlBack.equals("true")) {
						 Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
					}
					 
					 break;	
					 

				case Define.DeviceOutLine: //设备离线

					Log.i(TAG, "离线啦");
					DeviceObj.is_OutLine=true;
					// Treating offline as logged in stops the login retry loop, and the UI
					// switches to its offline view.
					is_LoginServer=true;
					updataUi();
					diyDialog.stopDIYProgressDialog();
					break;

				// Posted by the share button when the device is itself a shared one.
				case 18: //分享设备不能再分享
					 Toast.makeText(getApplicationContext(), "该设备为分享设备,不能分享", Toast.LENGTH_SHORT).show();
					break;
					
				
					

			 default:
				break;
			}
		}
	};
	/**
	 * SZtimetick counts ticks since the last press, SZpressFlag 1 means a cup command is waiting
	 * to be sent, and cmdNum counts sends for the log.
	 */
	private int SZtimetick=0;
	private int SZpressFlag=0;
	private int cmdNum=0;
	
	
	private  View.OnClickListener listener=new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
				switch (v.getId()) 
				{
				
				case R.id.cup_bt1:
					// Clears the Device switch flag and closes this screen.
					Device.changeToDeviceControl=0;
					finish();
					break;
					 
				case R.id.cup_share:
					 {
						   if (is_shareDevice.equals("YES")) {
							han.sendEmptyMessage(18);
						    }else {
							    // Encodes the saved phone, password and device serial into one
							    // string, which is passed to the share screen as the "share"
							    // extra.
							    String st=EnCoded.enCodedData(Device.savephone,Device.savepwd,Device.DeviceSn);
							    Intent intent=new Intent(CupControlMainActivity.this, DeviceShareActivity.class);
							    intent.putExtra("share", st);
							    CupControlMainActivity.this.startActivity(intent);
						      }
							break;
					    }
					
				// Redraws right away and leaves sending to checkSendCmd; a second press before the
				// send zeroes SZtimetick again, so only the last choice goes out.
				case R.id.zufei:
					Tcp.heartRecTimeTick=0;
					Tcp.heartRecFlag=1;
					Tcp.heartTimeTick=0;
					SZpressFlag=1;
					SZtimetick=0;
					DeviceObj.cupState=DeviceObj.CUP_IS_HEART;
					updataUi();
					
					 if (SysValue.is_HaveVoice.equals("true")) {
				       voicePlay.play();
					 }
					 
					  if (SysValue.is_HaveVibrate.equals("true")) {
						  VibratorUtil.Vibrate(CupControlMainActivity.this, 100);
					 }
					   
					 
					break;	
					
				// Same steps as heating, but requests the idle state.
				case R.id.stop:
					Tcp.heartRecTimeTick=0;
					Tcp.heartRecFlag=1;
					Tcp.heartTimeTick=0;
					SZpressFlag=1;
					SZtimetick=0;
					DeviceObj.cupState=DeviceObj.CUP_IS_IDLE;
					updataUi();
					if (SysValue.is_HaveVoice.equals("true")) {
					      voicePlay.play();
						 }
						 
					  if (SysValue.is_HaveVibrate.equals("true")) {
						   VibratorUtil.Vibrate(CupControlMainActivity.this, 100);
						 }
						   
					break;	
					
				// Same steps as heating, but requests the warm state.
				case R.id.baowen:
					Tcp.heartRecTimeTick=0;
					Tcp.heartRecFlag=1;
					Tcp.heartTimeTick=0;
					SZpressFlag=1;
					SZtimetick=0;
					DeviceObj.cupState=DeviceObj.CUP_IS_WARM;
					updataUi();
					if (SysValue.is_HaveVoice.equals("true")) {
				       voicePlay.play();
					 }
					 
					 if (SysValue.is_HaveVibrate.equals("true")) {
						  VibratorUtil.Vibrate(CupControlMainActivity.this, 100);
					  }
					break;	
					

				 default:
					break;
				}
		}
	};
	

	/**
	 * When offline, shows temperature 0 and hides all three buttons; when online, idle shows heat
	 * and warm, and any other cupState shows only stop with the heating text; every online pass
	 * sets all three visibilities, which restores them after an offline period.
	 */
	private void updataUi() 
	{   
		    if (DeviceObj.is_OutLine) {
			     zufei.setVisibility(View.GONE);
			     baowen.setVisibility(View.GONE);
			     stop.setVisibility(View.GONE);
			     tempvalue.setText("0");
			     info.setText("离线");
		    }
		    else {
		    	 tempvalue.setText(String.valueOf(DeviceObj.temperature));
		    	  if (DeviceObj.cupState==DeviceObj.CUP_IS_IDLE) {
		    	   info.setText("空闲中");
		    	    baowen.setVisibility(View.VISIBLE);
			  		zufei.setVisibility(View.VISIBLE);
			  		stop.setVisibility(View.GONE);
					}else {
					  stop.setVisibility(View.VISIBLE);
					  baowen.setVisibility(View.GONE);
					  zufei.setVisibility(View.GONE);
				      info.setText("加热中");
					   }
		    }
		   
	}
	
	private void sendHeartCmd() 
	{
		Log.i(TAG, "---------发送心跳命令--------");
		byt=MT7681Data.HeardBeat(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
	}

	private void sendLoginCmd() 
	{
		Log.i(TAG, "---------发送登录命令--------");
		// Restarts the 5 s retry window after each login attempt.
		is_LoginServerTimer=0;
		Tcp.getTcp().sendDataToMTK7681(MT7681Data.Login(Device.DeviceSn));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cupcontrolmain);
		Log.i(TAG, "onCreate");
		Intent intent=getIntent();
		is_shareDevice=intent.getStringExtra("share");
		 Device.DeviceSn=intent.getStringExtra("id");
		 Device.DevicePname=intent.getStringExtra("name");
		
		
		 Log.i(TAG, "Device.DeviceSn:"+Device.DeviceSn+"----------Device.DevicePname:"+Device.DevicePname);
		
		
		// Tcp posts its results to han; onStart sets this again so messages come back here each
		// time the screen returns to the foreground.
		Tcp.getTcp().tHandler=han;
		Tcp.getTcp().fristRecDate=1;
		
		// Cleared before the first draw so the controls show until an offline message says
		// otherwise.
		DeviceObj.is_OutLine=false;
		initView();					
		// The guard keeps it to one timer; the first tick comes after 500 ms, then one every 500
		// ms on the Timer's own thread, which is why it only posts a message.
		if(timer==null)   //使用定时器之前要注意先初始化timer
		{
		  timer = new Timer();
		  timer.schedule(
					new TimerTask() 
					{  
					public void run() 
					{
						han.sendEmptyMessage(1);	
					}
					},1000/2,1000/2);  
		}
	
		// Closed by the login reply or the offline message.
		diyDialog=new DIYProgressDialog(CupControlMainActivity.this,han);
		diyDialog.startDIYProgressDialog();
		diyDialog.setMessage("正在获取数据");
		
		//按键提示音
		voicePlay=new VoicePlay(CupControlMainActivity.this);
		if (is_shareDevice.equals("YES")) {
			 cup_share.setVisibility(View.GONE);
	    }
		
		getSysSet();
	}
	/**
	 * 获取设置信息
	 */
	private void getSysSet() {
		// Reads from the private "spark" preferences; each key ends in a colon, and "NO" is the
		// default.
		pres=getSharedPreferences("spark", Context.MODE_PRIVATE);
		editor=pres.edit();
		
		SysValue.is_HaveVoice=pres.getString("SysValue.is_HaveVoice:","NO");
		SysValue.is_HaveVibrate=pres.getString("SysValue.is_HaveVibrate:","NO");
		SysValue.is_LangChinese=pres.getString("SysValue.is_LangChinese:","NO");
		SysValue.is_ControlBack=pres.getString("SysValue.is_ControlBack:","NO");
		
		// A value shorter than 3 characters, such as the default "NO" (2), is replaced by the
		// fallback in SysValue; a stored "false" (5) is kept and turns the feature off.
		if (SysValue.is_HaveVoice.length()<3) {
			SysValue.is_HaveVoice=SysValue.is_BackHaveVoice;
		}
		
		if (SysValue.is_HaveVibrate.length()<3) {
			SysValue.is_HaveVibrate=SysValue.is_BackHaveVibrate;
		}
		
		if (SysValue.is_LangChinese.length()<3) {
			SysValue.is_LangChinese=SysValue.is_BackLangChinese;
		}
		
		if (SysValue.is_ControlBack.length()<3) {
			SysValue.is_ControlBack=SysValue.is_BackControlBack;
		}
		
		 Log.i(TAG, "SysValue.is_HaveVoice:"+SysValue.is_HaveVoice);
		 Log.i(TAG, "SysValue.is_HaveVibrate:"+SysValue.is_HaveVibrate);
		 Log.i(TAG, "SysValue.is_LangChinese:"+SysValue.is_LangChinese);
		 Log.i(TAG, "SysValue.is_ControlBack:"+SysValue.is_ControlBack);
	}

	private void initView() {
		zufei=(Button) findViewById(R.id.zufei);
		zufei.setOnClickListener(listener);
		
		stop=(Button) findViewById(R.id.stop);
		stop.setOnClickListener(listener);
		
		baowen=(Button) findViewById(R.id.baowen);
		baowen.setOnClickListener(listener);
		
		cup_bt1=(Button) findViewById(R.id.cup_bt1);
		cup_bt1.setOnClickListener(listener);
		
		cup_share=(Button) findViewById(R.id.cup_share);
		cup_share.setOnClickListener(listener);
		
		longjin=(RelativeLayout) findViewById(R.id.longjin);
		longjin.setOnClickListener(listener);
		
		puer=(RelativeLayout) findViewById(R.id.puer);
		puer.setOnClickListener(listener);
		
		user=(RelativeLayout) findViewById(R.id.user);
		user.setOnClickListener(listener);
		
		more=(RelativeLayout) findViewById(R.id.more);
		more.setOnClickListener(listener);
		
		deviceName=(TextView) findViewById(R.id.cupname);
		deviceName.setText(Device.DevicePname);
		
		tempvalue=(TextView) findViewById(R.id.tempvalue);
		info=(TextView) findViewById(R.id.info);
		
		
		
	}
	/**
	 * Fires once SZtimetick reaches 2, so a press at tick 0 is sent at the second tick after it
	 * (0.5 to 1 s later); the record is {3, OBJ_cupState, cupState}, for example {3, 0x6E, 2} for
	 * warm, where the leading 3 matches the record's own size.
	 */
	private void checkSendCmd() 
	{
		 if (SZpressFlag==1) {
			 SZtimetick++;
			 if (SZtimetick>=2) {
				 SZpressFlag=0; 
				 is_HeartTimeNum=0;
				 
				 byte[] cmds = new byte[3];
				 int cmdlen = 0;
				 cmds[cmdlen++] = 3;
				 cmds[cmdlen++] = DeviceObj.OBJ_cupState;
				 cmds[cmdlen++] = (byte)DeviceObj.cupState;
				 SZtimetick=0;
				 cmdNum++;
				 Log.i(TAG, "发送数据-------次数-->"+cmdNum);
				 byt=MT7681Data.ControlMore(Device.DeviceSn,cmds);
				 Tcp.getTcp().sendDataToMTK7681(byt);
			}
			
		 }else {
			// Holds the counter at 0 while no command is waiting.
			SZtimetick=0;
			 
		 }
		
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		Tcp.getTcp().tHandler=han;
		// Each return to the foreground sends login at once; if no reply arrives within 10 ticks,
		// the handler restarts the link.
		is_LoginServer=false;
    	sendLoginCmd();
		is_LoginServerTimer=0;
		Tcp.heartRecTimeTick=0;
		Tcp.heartRecFlag=0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		 // Cancelling stops further ticks, and setting it to null lets a later onCreate start a
		 // new timer.
		 if(timer!=null)
		 {
		   timer.cancel();
		   timer=null;
		   Log.i(TAG, "timer.cancel()");
		 }
		
	  }
	

}
