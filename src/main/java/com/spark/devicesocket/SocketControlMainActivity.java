/*
 * Controls one socket device: the screen toggles its on/off state, sends commands over a TCP
 * server link or, while that link is down, as UDP broadcasts on the local network, and redraws
 * from what both links report. A Timer posts message 1 to the handler every 500 ms. That tick
 * drives all timing: login retries, heartbeats, reconnects, UDP resends and the debounce of switch
 * presses in checkSendCmd. onCreate and onStart install the same handler into the shared Tcp and
 * Udp objects, and onStart sends the login commands that start the exchange. The handler is built
 * on the main thread, so its messages run there, as the click listener does.
 */
package com.spark.devicesocket;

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

public class SocketControlMainActivity extends Activity {
	private Button socket_bt1, socket_share;
	private TextView dian, socket, state,neiwang;
	private RelativeLayout socketswitch;
	/**
	 * Set true by server data, login success or an offline report; while false the tick counts
	 * toward a TCP reconnect.
	 */
	boolean is_LoginServer;
	String is_shareDevice = "NO";
	public static final String TAG = "SocketControlMainActivity";
	SharedPreferences pres;
	SharedPreferences.Editor editor;
	DIYProgressDialog diyDialog;
	byte[] byt;
	int is_LoginServerTimer = 0,is_HeartTimeNum = 0;
	/**
	 * True while the LAN path is unanswered; the screen shows offline only when this and
	 * DeviceObj.is_OutLine are both true.
	 */
	boolean is_UdpOutLine = true;
	int is_UdpHeartNumTick = 0;
	/**
	 * Holds the last UDP control command for resending; a cmdBufLegth of 0 means nothing is
	 * pending.
	 */
	byte[] cmdBuf = new byte[100];
	/**
	 * cmdsendNum counts UDP sends with no reply yet; any UDP reply resets it to 0.
	 */
	int cmdBufLegth,cmdsendNum = 0;
	boolean is_UdpLoginSuccess = false;
	private void updataUi() {
		if (DeviceObj.is_OutLine && is_UdpOutLine) {
			state.setText("离线");
			dian.setVisibility(View.GONE);	
			neiwang.setVisibility(View.GONE);	
			socketswitch.setBackgroundResource(R.drawable.icon_pm25in_green);
		} else {
			// The server link is down but the LAN answers, so the local-network label is shown.
			if(DeviceObj.is_OutLine){
				neiwang.setVisibility(View.VISIBLE);
			}else{
				neiwang.setVisibility(View.GONE);
			}
			if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
				state.setText("关闭");
				dian.setVisibility(View.GONE);
				socketswitch.setBackgroundResource(R.drawable.icon_pm25in_green);
			} else {
				state.setText("开启");

				dian.setVisibility(View.VISIBLE);
				socketswitch.setBackgroundResource(R.drawable.icon_pm25in_red);
			}
		}
	}
	/**
	 * A dat of 0 sends the heartbeat to the server; any other value broadcasts it on the LAN.
	 */
	private void sendHeartCmd(int dat) {
		byt = MT7681Data.HeardBeat(Device.DeviceSn);
		if(dat==0){
			Log.i(TAG, "---------TCP发送心跳命令--------");
			Tcp.getTcp().sendDataToMTK7681(byt);
		}else{
			Log.i(TAG, "---------UDP发送心跳命令--------");
			Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
		}
	}
	private void UdpSendBufData() {
		Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
		// Only the first cmdBufLegth bytes are copied, so the datagram has the command's length
		// rather than the buffer's 100.
		byte[] cmdb = new byte[cmdBufLegth];
		for (int i = 0; i < cmdBufLegth; i++)
			cmdb[i] = cmdBuf[i];
		Udp.getUdp().sendUdpData("", cmdb, "Byte", WiFi.broadCastIP, DataCache.LanPort);
	}
	/**
	 * The same login packet goes both ways; whichever reply comes first (LoginServerOKReturn or
	 * UDPLoginServerOKReturn) closes the progress dialog.
	 */
	private void sendLoginCmd() {
		Log.i(TAG, "---------发送tcp登录命令--------");
		// Restarts the reconnect countdown that the tick keeps while is_LoginServer is false.
		is_LoginServerTimer = 0;
		byte[] byt1 = MT7681Data.Login(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt1);
		Log.i(TAG, "---------发送udp登录命令--------");
		Udp.getUdp().sendUdpData("", byt1, "Byte", WiFi.broadCastIP, DataCache.LanPort);
	}
	private void sendCmdToMt7681(byte[] dat){
		if (DeviceObj.is_OutLine) {
			// keep a copy so the command can be resent over UDP until acknowledged
			cmdBufLegth = dat.length;
			for (int i = 0; i < cmdBufLegth; i++)
				cmdBuf[i] = dat[i];
			Log.i(TAG, "---------UDP发送控制命令--------");
			Udp.getUdp().sendUdpData("", dat, "Byte", WiFi.broadCastIP, DataCache.LanPort);
		}else{
			Log.i(TAG, "---------TCP发送控制命令--------");
			Tcp.getTcp().sendDataToMTK7681(dat);
		}
	}
	@SuppressLint("HandlerLeak")Handler han = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what)
			{
		 		case Define.UsedBackData:	
		 			Log.i(TAG, "---------UsedBackData 更新界面--------");
		 			updataUi();
		 			is_LoginServer = true;
		 			break;
		 		// Setting is_LoginServer stops the reconnect countdown; the tick then counts TCP
		 		// heartbeat time instead.
		 		case Define.DeviceOutLine:	
		 			Log.i(TAG, "离线啦");
		 			DeviceObj.is_OutLine = true;
		 			is_LoginServer = true;
		 			updataUi();		
		 			diyDialog.stopDIYProgressDialog();
					break;
		 		case Define.LoginServerOKReturn:	
		 			is_LoginServer = true;
		 			Tcp.heartTimeTick = 0;
		 			updataUi();		
		 			diyDialog.stopDIYProgressDialog();
					break;
		 		// The TCP socket is up but not yet logged in, so the login is sent now.
		 		case Define.ConnectServerOKReturn:	
		 			sendLoginCmd();
					break;
		 		// From here the tick stops resending the UDP login and switches to heartbeats or
		 		// command resends.
		 		case Define.UDPLoginServerOKReturn:
		 			Tcp.heartTimeTick = 0;
		 			is_UdpOutLine = false;
		 			updataUi();
		 			cmdsendNum = 0;
		 			is_UdpLoginSuccess = true;
		 			diyDialog.stopDIYProgressDialog();
		 			break;	
		 		// Clearing the length ends the resend loop for the acknowledged command.
		 		case Define.UDPControlOk:	
		 			cmdBufLegth = 0;
		 			if(SysValue.is_ControlBack.equals("true"))
		 				Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
		 			cmdsendNum = 0;
		 			break;
		 		case Define.UDPUsedBackData:
		 			is_UdpOutLine = false;
		 			updataUi();
		 			cmdsendNum = 0;	
		 			break;
		 		case Define.TCPControlOk:	
		 			if(SysValue.is_ControlBack.equals("true"))
		    			Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();	
		 			break;
		 		case 1:	    
		 			// periodic tick from the timer, every 500 ms
		 			if(DeviceObj.is_OutLine){			
		 				is_UdpHeartNumTick++;
		 				// Until the UDP login is answered, it is rebroadcast every 6 ticks (3 s).
		 				if(!is_UdpLoginSuccess){
		 					if(is_UdpHeartNumTick>=6){
		 						is_UdpHeartNumTick = 0;
		 						is_LoginServerTimer = 0;
								byte[] byt = MT7681Data.Login(Device.DeviceSn);
								Log.i(TAG, "---------发送udp登录命令--------");
								Udp.getUdp().sendUdpData("", byt, "Byte",WiFi.broadCastIP, DataCache.LanPort);
		 					}
		 				}else{
		 					// While a command is unacknowledged it is resent every 3 ticks (1.5 s)
		 					// instead of heartbeating; three unanswered resends mark the LAN path
		 					// offline and drop the command.
		 					if(cmdBufLegth!=0){
				 				if(is_UdpHeartNumTick>=3){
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
				 			}else{
				 				// With nothing pending, a UDP heartbeat goes out every 10 ticks (5
				 				// s). Sends count 1, 2, 3 with no reply, and the third marks the
				 				// LAN path offline.
				 				if(is_UdpHeartNumTick>=10){
				 					is_UdpHeartNumTick = 0;
				 					Udp.udpHeartRecFlag = 0;
				 					sendHeartCmd(1);
				 					cmdsendNum++;
				 					if (cmdsendNum > 2) {
				 						cmdsendNum = 0;
				 						cmdBufLegth = 0;
				 						is_UdpOutLine = true;
				 						updataUi();
				 					}
				 				}			 			
				 			}
		 				}		 				
		 			}
		 			// While not logged in, the TCP link is rebuilt every 10 ticks (5 s).
		 			if(!is_LoginServer){
			    	is_LoginServerTimer++;
			    	if(is_LoginServerTimer>=10){
			    		Log.i(TAG, "重新链接-------------");
			    		is_LoginServerTimer = 0;
						Tcp.getTcp().stopTcp();
						Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
			    	}   
		 			}else{
		 				// Once logged in, a TCP heartbeat goes out every 30 ticks (15 s); a switch
		 				// press resets this count and so delays it.
		 				is_LoginServerTimer = 0;
			 			Tcp.heartTimeTick++;
					if(Tcp.heartTimeTick>=30){
						Tcp.heartTimeTick = 0;
						sendHeartCmd(0);
					}
		 			}  		
			    	checkSendCmd();
			    	// After 101 ticks (about 50 s) without a reset, the TCP link is torn down and
			    	// reconnected.
			    	Tcp.recSocketTimeTick++;
					if(Tcp.recSocketTimeTick>100){
						Tcp.recSocketTimeTick = 0;
						Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
						is_LoginServerTimer = 0;
						Tcp.getTcp().stopTcp();
						Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
					}
					// Ticks are halved to show seconds, e.g. tick 40 logs 20 s.
					if(Tcp.recSocketTimeTick%2==0)
					Log.i(TAG, "当前时间:"+Tcp.recSocketTimeTick/2+"秒，心跳时间:"+Tcp.heartTimeTick/2+"秒");
					Tcp.heartRecTimeTick++;
					if(Tcp.heartRecTimeTick >= 10)
						Tcp.heartRecFlag = 0;
					break;
		    	// Posted by the switch listener when both paths are offline.
		    	case 801:	
		    		Toast.makeText(getApplicationContext(), "设备离线", Toast.LENGTH_SHORT).show();
		    		break;
			}
		};
	};
	Timer timer;
	VoicePlay voicePlay;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_socketcontrolmain);
		Log.i(TAG, "onCreate");
		 Intent intent = getIntent();
	     // The extras name the device and pick the share mode; the serial is stored in the shared
	     // Device for every packet built later.
	     is_shareDevice = intent.getStringExtra("share");	
		 Device.DeviceSn = intent.getStringExtra("id");
	 	 Device.DevicePname = intent.getStringExtra("name");
	 	Log.i(TAG, "Device.DeviceSn:"+ Device.DeviceSn + "----------Device.DevicePname:"+ Device.DevicePname);
	 	// The handler must be installed before links start so their replies reach this screen.
	 	Tcp.getTcp().tHandler = han; 
	 	Tcp.getTcp().fristRecDate = 1;
	 	// Starts by assuming the server link is up, so the first command goes over TCP.
	 	DeviceObj.is_OutLine = false;
	 	Udp.getUdp().StartUdpRec();
		initView();
		if (timer == null) {	
			timer = new Timer();
			// First tick after 500 ms, then every 500 ms; the TimerTask only posts a message, so
			// the UI is touched on the main thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					han.sendEmptyMessage(1);
				}
			}, 500, 500);
		}
		// The dialog stays up until a login reply or an offline report closes it.
		diyDialog = new DIYProgressDialog(this, han);
		diyDialog.startDIYProgressDialog();
		diyDialog.setMessage("正在获取数据");
		dian.setVisibility(View.GONE); 
		voicePlay = new VoicePlay(this);
		is_shareDevice.equals("YES");
		
		getSysSet();
	}
	private void getSysSet(){
		pres = getSharedPreferences("spark", MODE_PRIVATE);
		editor = pres.edit();
		SysValue.is_HaveVoice = pres.getString("SysValue.is_HaveVoice:", "NO");
		SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:", "NO");
		SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:", "NO");
		SysValue.is_ControlBack = pres.getString("SysValue.is_ControlBack:", "NO");
		// values shorter than "YES"/"true" fall back to the defaults
		if(SysValue.is_HaveVoice.length()<3)
			SysValue.is_HaveVoice = SysValue.is_BackHaveVoice;
		if(SysValue.is_HaveVibrate.length()<3)
			SysValue.is_HaveVibrate = SysValue.is_BackHaveVibrate;
		if(SysValue.is_LangChinese.length()<3)
			SysValue.is_LangChinese = SysValue.is_BackLangChinese;
		if(SysValue.is_ControlBack.length()<3)
			SysValue.is_ControlBack = SysValue.is_BackControlBack;
		Log.i(TAG, "SysValue.is_HaveVoice:"+SysValue.is_HaveVoice);
		Log.i(TAG, "SysValue.is_HaveVibrate:"+SysValue.is_HaveVibrate);
		Log.i(TAG, "SysValue.is_LangChinese:"+SysValue.is_LangChinese);
		Log.i(TAG, "SysValue.is_ControlBack:"+SysValue.is_ControlBack);
	}
	private void initView() {
		socket_bt1 = (Button) findViewById(R.id.socket_bt1);
		socket_bt1.setOnClickListener(listener);
		socket_share = (Button) findViewById(R.id.socket_share);
		socket_share.setOnClickListener(listener);
		dian = (TextView) findViewById(R.id.dian);
		socket = (TextView) findViewById(R.id.socket);
		socket.setText(Device.DevicePname);
		state = (TextView) findViewById(R.id.state);
		socketswitch = (RelativeLayout) findViewById(R.id.socketswitch);
		socketswitch.setOnClickListener(listener);
		neiwang = (TextView) findViewById(R.id.neiwang); 
		neiwang.setVisibility(View.GONE);
	}

	private int SZsocketnum = 0, SZtimetick = 0, SZpressFlag = 0;
	private int sendDataOnce = 0;
	/**
	 * Debounces switch presses: each press restarts SZtimetick, and two ticks after the last press
	 * (0.5 to 1 s) the presses are settled. An odd count sends the current state once, while an
	 * even count cancels out. Example: three quick presses toggle open→close→open→close,
	 * SZsocketnum is 3, and one command carrying the final closed state is sent.
	 */
	private void checkSendCmd() {
		if (SZpressFlag == 1) {
			sendDataOnce = 0;
			SZtimetick++;
			if (SZtimetick >= 2) {
				SZpressFlag = 0;
				// an even number of presses cancels out, nothing to send
				if (SZsocketnum % 2 == 1) {
					sendDataOnce++;
				}
				if (sendDataOnce == 0) {
					Tcp.recSocketTimeTick = 0;
				} else {
					is_HeartTimeNum = 0;
					int cmdlen = 0;
					// sendDataOnce is at most 1 here, so this is one 3-byte entry.
					byte[] cmds = new byte[sendDataOnce * 3];
					if (SZsocketnum % 2 == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_state;
						cmds[2] = (byte) DeviceObj.state;
						cmdlen++;		
					}	
					SZsocketnum = 0;
					SZtimetick = 0;
					// Wraps the entries with the device serial before sending by whichever path is
					// up.
					byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
					sendCmdToMt7681(byt);
				}
			}
		} else {
			SZsocketnum = 0;
			SZtimetick = 0;
		}
	}


	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The state flips locally at once for instant feedback; the command itself goes out
			// later from checkSendCmd.
			case R.id.socketswitch:
				is_UdpHeartNumTick = 0;
	 			Udp.udpHeartRecFlag = 1;
				// With both paths offline the press is refused and does not toggle the state.
				if (DeviceObj.is_OutLine &&is_UdpOutLine) {
					han.sendEmptyMessage(801);
					return;
				}		
				// Restarting the tick count extends the debounce window on every press.
				SZpressFlag = 1;
				SZtimetick = 0;
				SZsocketnum++;			
				Tcp.heartTimeTick = 0;				
				if (DeviceObj.state == DeviceObj.STATE_OPEN)
					DeviceObj.state = DeviceObj.STATE_CLOSE;
				else
					DeviceObj.state = DeviceObj.STATE_OPEN;
				updataUi();
				if(SysValue.is_HaveVoice.equals("true"))voicePlay.play();
				if(SysValue.is_HaveVibrate.equals("true"))	VibratorUtil.Vibrate(SocketControlMainActivity.this, 100);				
				break;
			case R.id.socket_bt1:
				Device.changeToDeviceControl = 0;
				SocketControlMainActivity.this.finish();
				break;
			case R.id.socket_share:
				// Packs the saved phone, password and device serial into one string for the next
				// screen.
				String st = EnCoded.enCodedData(Device.savephone, Device.savepwd, Device.DeviceSn);
				startActivity(new Intent(SocketControlMainActivity.this,DeviceMoreActivity.class).putExtra("share", st));
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		Udp.getUdp().tHandler = han;
		is_UdpOutLine = true;
		Tcp.getTcp().tHandler = han;
		is_LoginServer = false;	
		sendLoginCmd();
		is_LoginServerTimer = 0;		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		if(timer != null){
		timer.cancel();
		timer = null;
		Log.i(TAG, "timer.cancel()");
		}
		Udp.getUdp().StopUdpRec();
		// A link that still holds this screen's handler gets an idle one instead (not null: it
		// calls the handler from its threads unchecked), so it no longer keeps this screen.
		if (Tcp.getTcp().tHandler == han) Tcp.getTcp().tHandler = new Handler();
		if (Udp.getUdp().tHandler == han) Udp.getUdp().tHandler = new Handler();
	}
	
}
