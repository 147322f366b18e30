/*
 * Shows and switches two outputs and a WiFi LED of one device, reaching it through a TCP server
 * link or, when the server marks the device offline, by UDP broadcast on the local network. A
 * Timer posts message 1 every 500 ms, and on each tick the handler retries the UDP login, resends
 * or sends UDP heartbeats, reconnects or heartbeats the TCP link, and flushes pending button
 * presses through checkSendCmd. The Tcp and Udp singletons post status messages to the same
 * handler, so all state changes run on the main thread. State is shared through static fields of
 * DeviceObj, Tcp and SysValue.
 */
package com.spark.devicemb;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.mediatek.elian.WiFi;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.java.DIYProgressDialog;
import com.spark.java.EnCoded;
import com.spark.java.SysValue;
import com.spark.java.VibratorUtil;
import com.spark.java.VoicePlay;
import com.spark.main.DeviceMoreActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.DataCache;
import com.spark.udp.MT7681Data;
import com.spark.udp.Udp;

import java.util.Timer;
import java.util.TimerTask;

public class MbControlTwoActivity extends Activity {
	 
	DIYProgressDialog diyDialog;
	
	String is_shareDevice="NO";
	
	VoicePlay voicePlay;
	
	SharedPreferences pres;
	SharedPreferences.Editor editor;
	
	/**
	 * Counts ticks spent waiting for the TCP login to succeed; at 10 (5 s) the tick reconnects,
	 * and each sendLoginCmd call restarts it.
	 */
	int is_LoginServerTimer=0;
	int is_HeartTimeNum=0;
	/**
	 * Set by any server reply or by the offline notice; while false, each tick counts toward a TCP
	 * reconnect instead of sending heartbeats.
	 */
	boolean is_LoginServer=false;
	
	public static final String TAG = "MbControlSecondActivity";
	
	Timer timer;
	private Button mb_bt1, mb_share;
	private TextView dian1,dian2,mb,state1,state2,neiwang,wifipic;
	private RelativeLayout lled1,lled2,wifiled;

	boolean is_UdpOutLine=true;//UDP设备是否离线 默认离线
	
	/**
	 * Ticks since the last UDP login, heartbeat or resend; clicks reset it, so a press delays the
	 * next UDP heartbeat.
	 */
	int is_UdpHeartNumTick=0;
	
	byte[] cmdBuf = new byte[100];// control cmd byte
	int cmdsendNum = 0; // control cmd send num
	int cmdBufLegth;
	boolean is_UdpLoginSuccess = false; // udp login
	
	
	/**
	 * Handles both the timer's tick (what == 1) and the status codes posted by Tcp and Udp, so
	 * every field below is read and written on the main thread only.
	 */
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted by the click handlers when neither the server link nor the UDP link is up.
			case 801:
				Toast.makeText(getApplicationContext(), "设备离线", Toast.LENGTH_SHORT).show();				
				break;
				
			case Define.UDPLoginServerOKReturn:// login success status
				
				// Counts as fresh contact: the TCP heartbeat wait restarts, UDP is marked online,
				// and the tick switches from login retries to heartbeats.
				Tcp.heartTimeTick = 0;
				is_UdpOutLine = false;
				updataUi();//refresh UI interface status
				cmdsendNum = 0;//clear control cmd number
				is_UdpLoginSuccess=true;
				//关闭系统提示
				diyDialog.stopDIYProgressDialog();
				break;
			case Define.UDPControlOk:// control cmd answered
				// Zeroing the buffered length stops the tick from resending the last UDP command.
				cmdBufLegth = 0;
				if(SysValue.is_ControlBack.equals("true"))
				{
					Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
				}
				cmdsendNum = 0;// clear control cmd number
				break;
			case Define.UDPUsedBackData:
				is_UdpOutLine = false;
				updataUi();//refresh UI interface status
				// Any UDP data proves the device answers, so the count of unanswered heartbeats or
				// resends starts over.
				cmdsendNum = 0;//clear control cmd number
				break;
			case Define.TCPControlOk:
				if(SysValue.is_ControlBack.equals("true"))
				{
					Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
				}
				break;
			case Define.UsedBackData:// device do some change		
				Log.i(TAG, "---------UsedBackData 更新界面--------");
				updataUi();
				// Data from the server proves the TCP session is up, so the tick stops its
				// reconnect countdown.
				is_LoginServer=true;
				break;

			case Define.LoginServerOKReturn:// tcp 重连返回登录成功
				is_LoginServer=true;
				Tcp.heartTimeTick = 0;
				updataUi();
				//关闭系统提示
				diyDialog.stopDIYProgressDialog();
				break;
				
			case Define.ConnectServerOKReturn://重新登录标志
				// The socket has reconnected, so the device login is sent again over TCP and UDP.
				sendLoginCmd();	
				break;
				
			case Define.DeviceOutLine:// device outline
				Log.i(TAG, "离线啦");
				// From here the UDP branch of the tick runs and control commands go by UDP;
				// setting is_LoginServer stops the TCP reconnect loop.
				DeviceObj.is_OutLine=true;
				is_LoginServer=true;
				updataUi();
				//关闭系统提示
				diyDialog.stopDIYProgressDialog();
				break;
			case 1:// timer 500ms 
					
				//---------------------------------UDP里面的处理---------------------------------
				if (DeviceObj.is_OutLine) {// wifi Device outline
					
					// UDP work runs only while the server reports the device offline.
					is_UdpHeartNumTick++;
					if (is_UdpLoginSuccess==false) {
						// need send udp login
						if (is_UdpHeartNumTick >= 6) {
						is_UdpHeartNumTick = 0; 
						is_LoginServerTimer=0;
						byte[] byt = MT7681Data.Login(Device.DeviceSn);
						Log.i(TAG, "---------发送udp登录命令--------");
						Udp.getUdp().sendUdpData("", byt, "Byte",
								WiFi.broadCastIP, DataCache.LanPort);
						}
						
					} else {
						// A non-zero cmdBufLegth means the last UDP control command has had no
						// answer (message 34675 clears it). It is resent every 3 ticks, i.e. 1.5
						// s, until it is answered; the third resend with no answer marks the
						// device UDP-offline and drops the command.
						if(cmdBufLegth != 0) {// udp have cmd no back ,resend cmd
							
							if(is_UdpHeartNumTick >= 3){
								// udp resend cmd
								is_UdpHeartNumTick = 0;
								Udp.udpHeartRecFlag = 0;
								UdpSendBufData();
								cmdsendNum++;
								if (cmdsendNum > 2) {
									cmdsendNum = 0;
									cmdBufLegth = 0;
									is_UdpOutLine = true;
									updataUi();
								}
							}
						} else {

							// With no command pending, a UDP heartbeat goes out every 10 ticks (5
							// s); cmdsendNum is shared with resends, so the third heartbeat with
							// no clearing message in between marks the device UDP-offline.
							if (is_UdpHeartNumTick >= 10) {
								// need send udp heartbeat
								is_UdpHeartNumTick = 0;
								Udp.udpHeartRecFlag = 0;

								sendHeartCmd(1);
								cmdsendNum++;
								if (cmdsendNum > 2) {
									cmdsendNum = 0;
									cmdBufLegth = 0;
									is_UdpOutLine = true;// set UDP outLine
									updataUi();
								}
							}
						}
					}
				}
				
				
				
				//---------------------------------TCP里面的处理---------------------------------
				if(!is_LoginServer)
				{
					// After 10 ticks (5 s) without a login reply the socket is closed and
					// reopened; a ConnectServerOKReturn then triggers a new login.
					is_LoginServerTimer++;
					if(is_LoginServerTimer>=10)
					{
						Log.i(TAG, "重新链接-------------");
						is_LoginServerTimer=0;
						//第一步关闭连接
						Tcp.getTcp().stopTcp();
						//第二步 重新链接
						Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
					}
				}else {
					is_LoginServerTimer=0;
					// Clicks and login replies reset this count, so the TCP heartbeat goes out 30
					// ticks (15 s) after the last such event.
					Tcp.heartTimeTick++;
					if(Tcp.heartTimeTick>=30)
					{//15S 发送一次tcp心跳
						Tcp.heartTimeTick=0;
						sendHeartCmd(0);
					}
				}
				
				// Runs every tick so pending button presses are sent about one second after the
				// last press.
				checkSendCmd();
				
				//等待断开链接
				Tcp.recSocketTimeTick++;
				if(Tcp.recSocketTimeTick>100)
				{//超过50S没有收到回复，重新链接
					Tcp.recSocketTimeTick=0;
					Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
					is_LoginServerTimer=0;
					//第一步关闭连接
					Tcp.getTcp().stopTcp();
					//第二步 重新链接
					Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);	
				}
				// An even count means a whole second has passed, so the log line appears once per
				// second.
				if(Tcp.recSocketTimeTick%2==0)
				{
					Log.i(TAG, "当前时间:"+Tcp.recSocketTimeTick/2+"秒，心跳时间:"+Tcp.heartTimeTick/2+"秒");
				}
				
				break;
			}
		}
	};

	/**
	 * Press counters per output; only their parity matters: an odd count means the output was
	 * toggled and must be sent, an even count means it was toggled back.
	 */
	private int SZled1num=0;
	private int SZled2num=0;
	private int SZled3num=0;
	private int SZwifilednum=0;
	private int SZtimetick=0;
	private int SZpressFlag=0;
	
	private int sendDataOnce=0;//一次发送的数据
	private int cmdNum=0;
	/**
	 * Offline only when both the server and UDP links are down; otherwise the "neiwang" label
	 * shows while UDP is in use, road1 drives the first state and road3 the second.
	 */
	private void updataUi() {
		if((DeviceObj.is_OutLine)&&(is_UdpOutLine))
		{
			state1.setText("离线");
			state2.setText("离线");
			wifiled.setVisibility(View.GONE);
			dian1.setVisibility(View.GONE);
			dian2.setVisibility(View.GONE);
			lled1.setBackgroundResource(R.drawable.icon_pm25in_green);
			lled2.setBackgroundResource(R.drawable.icon_pm25in_green);
			
			neiwang.setVisibility(View.GONE);
			
		}else
		{
			if(DeviceObj.is_OutLine)
			{
				neiwang.setVisibility(View.VISIBLE);
			}else
			{
				neiwang.setVisibility(View.GONE);
			}
			wifiled.setVisibility(View.VISIBLE);
			if (DeviceObj.road1 == DeviceObj.STATE_CLOSE) {
				state1.setText("1路:关闭");
				dian1.setVisibility(View.GONE);
				lled1.setBackgroundResource(R.drawable.icon_pm25in_green);
			} else {
				state1.setText("1路:开启");
				dian1.setVisibility(View.VISIBLE);
				lled1.setBackgroundResource(R.drawable.icon_pm25in_red);

			}
			if (DeviceObj.road3 == DeviceObj.STATE_CLOSE) {
				state2.setText("2路:关闭");
				dian2.setVisibility(View.GONE);
				lled2.setBackgroundResource(R.drawable.icon_pm25in_green);
			} else {
				state2.setText("2路:开启");
				dian2.setVisibility(View.VISIBLE);
				lled2.setBackgroundResource(R.drawable.icon_pm25in_red);
			}
			
			if (DeviceObj.wifiLed == DeviceObj.WiFiLed_On) {
				wifipic.setBackgroundResource(R.drawable.icon_wifiled_on);
			} else {
				wifipic.setBackgroundResource(R.drawable.icon_wifiled_off);
			}
		}
			
	}
	
	/**
	 * Shared by sendHeartCmd and checkSendCmd to hold the last frame built.
	 */
	byte[] byt;
	
	/*******************send cmd control MT7681******************************/
	
	//send heart
	private void sendHeartCmd(int dat){
		byt=MT7681Data.HeardBeat(Device.DeviceSn);
		
		if(dat == 0){//tcp send heard
			Log.i(TAG, "---------TCP发送心跳命令--------");
			Tcp.getTcp().sendDataToMTK7681(byt);
		}else {//udp send heard
			Log.i(TAG, "---------UDP发送心跳命令--------");
			Udp.getUdp().sendUdpData("", byt, "Byte",
					WiFi.broadCastIP, DataCache.LanPort);
		}
		
	}
	
	//resend cmd
	private void UdpSendBufData(){
		Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
		// Only the first cmdBufLegth bytes of the 100-byte buffer hold the command, so just those
		// are copied and rebroadcast.
		byte[] cmdb = new byte[cmdBufLegth];
		for (int i = 0; i < cmdBufLegth; i++) {
			cmdb[i] = cmdBuf[i];
		}
		Udp.getUdp().sendUdpData("", cmdb, "Byte", WiFi.broadCastIP,
				DataCache.LanPort);
	}
	//send tcp and UDP login 
	private void sendLoginCmd(){
		Log.i(TAG, "---------发送tcp登录命令--------");
		// Restarts the 5 s TCP login wait so a reconnect is not fired right after this login.
		is_LoginServerTimer=0;
		
		// The same login frame goes out over both links, so whichever path reaches the device can
		// answer.
		byte[] byt = MT7681Data.Login(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
		Log.i(TAG, "---------发送udp登录命令--------");
		Udp.getUdp().sendUdpData("", byt, "Byte",WiFi.broadCastIP, DataCache.LanPort);
	}
	
	//Udp tcp send control cmd
	private void sendCmdToMt7681(byte[] dat) {
		
		// Over UDP the command is also copied into cmdBuf so the tick can resend it until
		// UDPControlOk arrives; dat may be at most 100 bytes, the length of cmdBuf. TCP commands
		// are not buffered.
		if (DeviceObj.is_OutLine) {// wifi device
			
			cmdBufLegth=dat.length;
			for(int i=0;i<cmdBufLegth;i++)
			{
				cmdBuf[i]=dat[i];//收集需要发送的命令信息
			}
			
			Log.i(TAG, "---------UDP发送控制命令--------");
			Udp.getUdp().sendUdpData("", dat, "Byte",WiFi.broadCastIP, DataCache.LanPort);
			
		} else {
			
			Log.i(TAG, "---------TCP发送控制命令--------");
			
			Tcp.getTcp().sendDataToMTK7681(dat);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbcontroltwoactivity);
		Log.i(TAG, "onCreate");
		Intent intent = getIntent();
		is_shareDevice = intent.getStringExtra("share");//"YES" 表示分享设备过来的
		Device.DeviceSn = intent.getStringExtra("id");
		Device.DevicePname = intent.getStringExtra("name");
		Log.i(TAG, "Device.DeviceSn:" + Device.DeviceSn+ "----------Device.DevicePname:" +Device.DevicePname);

		// Server status messages go to this screen's handler from now on.
		Tcp.getTcp().tHandler = han;
		Tcp.getTcp().fristRecDate=1;
		
		// Starts on the server path; a DeviceOutLine message later switches commands to UDP.
		DeviceObj.is_OutLine = false;

		Udp.getUdp().StartUdpRec();
		
		initView();

		if (timer == null) {
			timer = new Timer();
			// First tick 500 ms after start, then every 500 ms; each tick is handed to the main
			// thread through han.
			timer.schedule(new TimerTask() {
				public void run() {
					han.sendEmptyMessage(1);
				}
			}, 500, 500);
		}
		// 系统提示
		diyDialog = new DIYProgressDialog(MbControlTwoActivity.this,han);
		diyDialog.startDIYProgressDialog();
		diyDialog.setMessage("正在获取数据");
		
		dian1.setVisibility(View.GONE);
		dian2.setVisibility(View.GONE);

		is_shareDevice.equals("YES");
		
		voicePlay = new VoicePlay(MbControlTwoActivity.this);
		getSysSet();
	}

	
	private void getSysSet() {
		pres = getSharedPreferences("spark", MODE_PRIVATE);
		editor = pres.edit();
		// Each setting is stored as a string under a key ending in a colon and defaults to "NO".
		SysValue.is_HaveVoice = pres.getString("SysValue.is_HaveVoice:", "NO");
		SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:","NO");
		SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:","NO");
		SysValue.is_ControlBack = pres.getString("SysValue.is_ControlBack:","NO");
		// A value shorter than three characters, such as the default "NO" (length 2), is replaced
		// by the matching SysValue backup value; "true" (length 4) is kept.
		if (SysValue.is_HaveVoice.length() < 3) {
			SysValue.is_HaveVoice = SysValue.is_BackHaveVoice;
		}
		if (SysValue.is_HaveVibrate.length() < 3) {
			SysValue.is_HaveVibrate = SysValue.is_BackHaveVibrate;
		}
		if (SysValue.is_LangChinese.length() < 3) {
			SysValue.is_LangChinese = SysValue.is_BackLangChinese;
		}
		if (SysValue.is_ControlBack.length() < 3) {
			SysValue.is_ControlBack = SysValue.is_BackControlBack;
		}

		
		Log.i(TAG, "SysValue.is_HaveVoice:"+SysValue.is_HaveVoice);
		Log.i(TAG, "SysValue.is_HaveVibrate:"+SysValue.is_HaveVibrate);
		Log.i(TAG, "SysValue.is_LangChinese:"+SysValue.is_LangChinese);
		Log.i(TAG, "SysValue.is_ControlBack:"+SysValue.is_ControlBack);
	}
	private void initView() {
		mb_bt1 = (Button) findViewById(R.id.mb_bt1);
		// One listener serves the two buttons and the three output panels, switching on the view
		// id.
		mb_bt1.setOnClickListener(listener);
		mb_share = (Button) findViewById(R.id.mb_share);
		mb_share.setOnClickListener(listener);

		dian1 = (TextView) findViewById(R.id.dian1);
		dian2 = (TextView) findViewById(R.id.dian2);
		mb = (TextView) findViewById(R.id.mb);
		mb.setText(Device.DevicePname);
		state1 = (TextView) findViewById(R.id.state1);
		state2 = (TextView) findViewById(R.id.state2);
		lled1 = (RelativeLayout) findViewById(R.id.lled1);
		lled1.setOnClickListener(listener);
		lled2 = (RelativeLayout) findViewById(R.id.lled2);
		lled2.setOnClickListener(listener);
		wifiled = (RelativeLayout) findViewById(R.id.wifiled);
		wifiled.setOnClickListener(listener);
		wifipic = (TextView) findViewById(R.id.wifipic);
		
		neiwang=(TextView) findViewById(R.id.neiwang);
		
		neiwang.setVisibility(View.GONE);
	}


	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mb_bt1:
				// Clears the device-control flag before closing this screen.
				Device.changeToDeviceControl = 0;
				finish();
				break;
			case R.id.mb_share:
				// Encodes the saved phone, password and serial with EnCoded into a string passed
				// as the "share" extra to DeviceMoreActivity.
				String st = EnCoded.enCodedData(Device.savephone,Device.savepwd, Device.DeviceSn);
				Intent intent = new Intent(MbControlTwoActivity.this, DeviceMoreActivity.class);
				intent.putExtra("share", st);
				MbControlTwoActivity.this.startActivity(intent);
				break;

			case R.id.lled1:
				// A press resets the UDP heartbeat wait and sets udpHeartRecFlag before checking
				// whether any link is up.
				is_UdpHeartNumTick=0;
				Udp.udpHeartRecFlag=1;
				if ((DeviceObj.is_OutLine)&&(is_UdpOutLine)) {
					han.sendEmptyMessage(801);
				} else {
					Tcp.heartTimeTick=0;
					// The state is flipped locally and shown at once; the press only marks the
					// output, and checkSendCmd builds and sends the command after the short wait
					// that SZtimetick tracks.
					SZpressFlag = 1;
					SZtimetick = 0;
					SZled1num = SZled1num + 1;

					if (DeviceObj.road1 == DeviceObj.STATE_OPEN) {
						DeviceObj.road1 = DeviceObj.STATE_CLOSE;
					} else {
						DeviceObj.road1 = DeviceObj.STATE_OPEN;
					}
					updataUi();
					if(SysValue.is_HaveVoice.equals("true"))
					{
						voicePlay.play();		
					}
					if(SysValue.is_HaveVibrate.equals("true"))
					{
						VibratorUtil.Vibrate(MbControlTwoActivity.this, 100);
					}
				}
				break;
			case R.id.lled2:
				is_UdpHeartNumTick=0;
				Udp.udpHeartRecFlag=1;
				if ((DeviceObj.is_OutLine)&&(is_UdpOutLine)) {
					han.sendEmptyMessage(801);
				} else {
					Tcp.heartTimeTick=0;
					SZpressFlag = 1;
					SZtimetick = 0;
					// This panel drives road3, which the second state line shows; SZled2num is the
					// counter for road2.
					SZled3num = SZled3num + 1;
					if (DeviceObj.road3 == DeviceObj.STATE_OPEN) {
						DeviceObj.road3 = DeviceObj.STATE_CLOSE;
					} else {
						DeviceObj.road3 = DeviceObj.STATE_OPEN;
					}
					updataUi();
					if(SysValue.is_HaveVoice.equals("true"))
					{
						voicePlay.play();		
					}
					if(SysValue.is_HaveVibrate.equals("true"))
					{
						VibratorUtil.Vibrate(MbControlTwoActivity.this, 100);
					}
				}
				break;
			case R.id.wifiled:
				is_UdpHeartNumTick=0;
				Udp.udpHeartRecFlag=1;
				if ((DeviceObj.is_OutLine)&&(is_UdpOutLine)) {
					han.sendEmptyMessage(801);
				} else {
					Tcp.heartTimeTick=0;
					SZpressFlag = 1;
					SZtimetick = 0;
					// The WiFi LED toggles between WiFiLed_On and WiFiLed_Off, counted in its own
					// press counter.
					SZwifilednum = SZwifilednum + 1;
					if (DeviceObj.wifiLed == DeviceObj.WiFiLed_On) {
						DeviceObj.wifiLed = DeviceObj.WiFiLed_Off;
					} else {
						DeviceObj.wifiLed = DeviceObj.WiFiLed_On;
					}
					updataUi();
					if(SysValue.is_HaveVoice.equals("true"))
					{
						voicePlay.play();		
					}
					if(SysValue.is_HaveVibrate.equals("true"))
					{
						VibratorUtil.Vibrate(MbControlTwoActivity.this, 100);
					}
				}
				break;
			}
		}
	};
	
	private void checkSendCmd() {
		// Each press restarts SZtimetick, so this waits until two ticks pass with no new press,
		// 0.5 to 1 s after the last one.
		if (SZpressFlag == 1) {
			sendDataOnce=0;

			SZtimetick++;
			if (SZtimetick >= 2) {//1S 隔一次
				SZpressFlag = 0;
				// Counts outputs whose press total is odd; each adds one 3-byte entry.
				if (SZled1num % 2 == 1) {
					sendDataOnce++;
				}
				if (SZled2num % 2 == 1) {
					sendDataOnce++;
				}
				if (SZled3num % 2 == 1) {
					sendDataOnce++;
				}
				if (SZwifilednum % 2 == 1) {
					sendDataOnce++;
				}
				// All toggles cancelled out, so nothing is sent; the counters are cleared on the
				// next tick because SZpressFlag is now 0.
				if (sendDataOnce == 0) {
					Tcp.recSocketTimeTick = 0;
				}else {//send cmd
					is_HeartTimeNum=0;//清空心跳时间
					/*****************************************************************/
					byte[] cmds = new byte[sendDataOnce * 3];
					int cmdlen=0;
					if (SZled1num % 2 == 1) {
						cmds[0] = 3;
						cmds[1] = DeviceObj.OBJ_road1;
						cmds[2] = (byte)DeviceObj.road1;
						cmdlen++;
					}
					if (SZled2num % 2 == 1) {
						cmds[cmdlen*3+0] = 3;
						cmds[cmdlen*3+1] = DeviceObj.OBJ_road2;
						cmds[cmdlen*3+2] = (byte)DeviceObj.road2;
						cmdlen++;
					}
					if (SZled3num % 2 == 1) {
						cmds[cmdlen*3+0] = 3;
						cmds[cmdlen*3+1] = DeviceObj.OBJ_road3;
						cmds[cmdlen*3+2] = (byte)DeviceObj.road3;
						cmdlen++;
					}
					if (SZwifilednum % 2 == 1) {
						cmds[cmdlen*3+0] = 3;
						cmds[cmdlen*3+1] = DeviceObj.OBJ_wifiLed;
						cmds[cmdlen*3+2] = (byte)DeviceObj.wifiLed;
						cmdlen++;
					}
					
					SZwifilednum = 0;
					SZled3num = 0;
					SZled2num = 0;
					SZled1num = 0;
					SZtimetick = 0;
					
					
					cmdNum++;
					Log.i(TAG, "发送数据-------次数-->"+cmdNum);
					// All entries go to the device in one ControlMore frame, by UDP or TCP as
					// sendCmdToMt7681 decides.
					byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
					sendCmdToMt7681(byt);
				}
			}
		} else {
			// With no press pending the counters are kept at zero, so stale presses cannot be sent
			// later.
			SZwifilednum = 0;
			SZled3num = 0;
			SZled2num = 0;
			SZled1num = 0;
			SZtimetick = 0;			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		
		Udp.getUdp().tHandler=han;
		
		// UDP counts as down until a UDP reply proves otherwise, so the offline view shows until
		// then.
		is_UdpOutLine = true;//开始检测在线
		
		Tcp.getTcp().tHandler=han;
		
		// Forces the tick to wait for a fresh TCP login reply after this login is sent.
		is_LoginServer=false;
		sendLoginCmd();//send tcp login
		is_LoginServerTimer=0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		if (timer != null) {
			// Cancelling the timer stops new tick messages from being posted to han.
			timer.cancel();
			timer = null;
			Log.i(TAG, "timer.cancel()");
		}
		
		// Stops the UDP receive. The TCP connection is left open.
		Udp.getUdp().StopUdpRec();
		// A link that still holds this screen's handler gets an idle one instead (not null: it
		// calls the handler from its threads unchecked), so it no longer keeps this screen.
		if (Tcp.getTcp().tHandler == han) Tcp.getTcp().tHandler = new Handler();
		if (Udp.getUdp().tHandler == han) Udp.getUdp().tHandler = new Handler();
	}

}
