/*
 * Drives the control screen for one air purifier. It takes the device serial and name from the
 * launching intent, logs in to a WAN server over TCP and broadcasts a login over UDP on the LAN,
 * and shows readings and state kept in the shared DeviceObj fields. A Timer started in onStart
 * posts a tick to the handler every 500 ms. Each tick drives TCP reconnects and heartbeats, UDP
 * login, heartbeats and resends, and the flushing of grouped button presses. Clicks change
 * DeviceObj at once, and checkSendCmd later packs the changes into one command, sent over TCP or,
 * once DeviceObj.is_OutLine is set, over UDP.
 */
package com.spark.deviceairpurifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.spark.main.DeviceShareActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.DataCache;
import com.spark.udp.MT7681Data;
import com.spark.udp.Udp;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AirpurifierTiponControlMainActivity extends Activity {

	public static final String TAG = "AirpurifierTiponControlMain";

	/**
	 * Order does not matter here: each layout gets controllistener, which dispatches on the view
	 * id rather than on the array position.
	 */
	private static int[] rl_Button_ID = { R.id.power, R.id.newwind,R.id.speed, R.id.more,R.id.ion};
	private RelativeLayout[] rl_Button = new RelativeLayout[rl_Button_ID.length];

	/**
	 * Positions are read directly elsewhere as tv[n]: 0 and 1 show pm2.5 and the scaled voc, 6 the
	 * name, 7 the status line, 8 and 9 temperature and humidity, 10 and 11 city and outdoor AQI,
	 * and 2 to 5 the detail lines. Reordering this array changes which view each write reaches.
	 */
	private static int[] tv_ID = { R.id.newwindpm25,R.id.ch2ovalue, R.id.modedis, R.id.speeddis, R.id.iondis, R.id.timerdis,
			R.id.airname, R.id.poweron,R.id.tempdis, R.id.humidis,R.id.addrdis,R.id.aqidis};
	private TextView[] tv = new TextView[tv_ID.length];

	private static int[] rl_TV_ID = { R.id.pm25inside};
	private RelativeLayout[] rl_tv = new RelativeLayout[rl_TV_ID.length];

	/**
	 * Cleared in onStart and set by the login and data replies. While it is false, each tick adds
	 * to is_LoginServerTimer and reconnects TCP at 6 ticks (3 s).
	 */
	boolean is_LoginServer = false;
	int is_LoginServerTimer = 0;
	int is_HeartTimeNum = 0;
	TextView back;
	String is_shareDevice = "NO";
	DIYProgressDialog diyDialog;
	private Button airclean_bt1,airclean_share;
	Timer timer;
	private TextView neiwang;

	/**
	 * The screen counts the device as fully offline only when both this flag and
	 * DeviceObj.is_OutLine are true. It starts true and is cleared by UDP data or a UDP login
	 * reply.
	 */
	boolean is_UdpOutLine = true;
	int is_UdpHeartNumTick = 0;
	/**
	 * cmdBuf keeps the last command sent over UDP so the tick can resend it. Its live length is
	 * cmdBufLegth, where 0 means nothing is pending. A command must fit in its 100 bytes.
	 */
	byte[] byt, cmdBuf = new byte[100];
	/**
	 * cmdsendNum counts UDP resends or heartbeats that got no reply since the last UDP data.
	 * showControlOkTime counts ticks since the control-ok icon was shown.
	 */
	int cmdBufLegth, cmdsendNum = 0,showControlOkTime;
	boolean is_UdpLoginSuccess = false;

	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Define.UsedBackData:// 登录服务器成功
				updataUi();
				is_LoginServer = true;
				break;
			// Marking the device offline on the server switches sendCmdToMt7681 to UDP and enables
			// the LAN login and heartbeat branch of the tick. Setting is_LoginServer stops the TCP
			// reconnect countdown.
			case Define.DeviceOutLine:// 服务器上也离线
				tv[7].setText("离线");
				Log.i(TAG, "离线啦");
				DeviceObj.is_OutLine = true;
				is_LoginServer = true;
				updataUi();
				diyDialog.stopDIYProgressDialog();
				break;
			case Define.LoginServerOKReturn:// 重新链接成功
				is_LoginServer = true;
				is_HeartTimeNum = 0;
				updataUi();
				diyDialog.stopDIYProgressDialog();
				break;
			case Define.ConnectServerOKReturn: // 发送登录命令
				sendLoginCmd();
				break;
			case Define.TCPControlOk:// 控制成功
				// The setting is a string, so only the exact text "true" shows the toast.
				if (SysValue.is_ControlBack.equals("true"))
					Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
				// The tick restores the idle icon once showControlOkTime reaches 2, so the icon
				// stays for about 1 s.
				back.setBackgroundResource(R.drawable.icon_control_ok);
				showControlOkTime=0;
				break;
			case Define.UDPControlOk:
				cmdBufLegth = 0;
				if (SysValue.is_ControlBack.equals("true"))
					Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
				cmdsendNum = 0;
				break;

			case Define.UDPUsedBackData:
				// Any LAN data proves the UDP path works, so the miss counter restarts.
				is_UdpOutLine = false;
				updataUi();
				cmdsendNum = 0;
				break;

			case Define.UDPLoginServerOKReturn:// UDP登录成功
				// Zeroing the shared TCP heartbeat counter puts off the next TCP heartbeat by a
				// full 15 s.
				Tcp.heartTimeTick = 0;
				is_UdpOutLine = false;
				updataUi();
				cmdsendNum = 0;
				is_UdpLoginSuccess = true;
				diyDialog.stopDIYProgressDialog();
				break;

			case 4660:// 定时器
				// LAN polling only runs after the server has reported the device offline.
				if (DeviceObj.is_OutLine) {
					is_UdpHeartNumTick++;
					if (is_UdpLoginSuccess == false) {
						// Until a UDP login reply arrives, the login is rebroadcast every 6 ticks
						// (3 s).
						if (is_UdpHeartNumTick >= 6) {
							is_UdpHeartNumTick = 0;
							is_LoginServerTimer = 0;
							byte[] byt = MT7681Data.Login(Device.DeviceSn);
							Log.i(TAG, "---------发送udp登录命令--------");
							Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
						}
					} else {
						// A control command still held in cmdBuf is rebroadcast every 3 ticks (1.5
						// s) until the handler for 34675 clears cmdBufLegth; three unanswered
						// rebroadcasts mark the LAN side offline and drop the command.
						if (cmdBufLegth != 0) {
							if (is_UdpHeartNumTick >= 3) {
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
							// With nothing to resend, a UDP heartbeat goes out every 10 ticks (5
							// s). With no replies, heartbeats at 5, 10 and 15 s raise cmdsendNum
							// to 3, which is above 2 and marks the LAN offline.
							if (is_UdpHeartNumTick >= 10) {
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
				// Before login, TCP is torn down and reconnected every 3 s. After login, a TCP
				// heartbeat goes out every 30 ticks (15 s).
				if (is_LoginServer == false) {
					is_LoginServerTimer++;
					if (is_LoginServerTimer >= 6) {
						Log.i(TAG, "重新链接-------------");
						is_LoginServerTimer = 0;
						Tcp.getTcp().stopTcp();
						Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
					}
				} else {
					is_LoginServerTimer = 0;
					Tcp.heartTimeTick++;
					if (Tcp.heartTimeTick >= 30) {
						Tcp.heartTimeTick = 0;
						sendHeartCmd(0);
					}
				}
				// Runs on every tick, so a burst of presses is sent about 1 s after the last one.
				checkSendCmd();
				Tcp.recSocketTimeTick++;
				// Passing 100 ticks (about 50 s) forces a TCP reconnect whatever the login state.
				if (Tcp.recSocketTimeTick > 100) {
					Tcp.recSocketTimeTick = 0;
					Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
					is_LoginServerTimer = 0;
					Tcp.getTcp().stopTcp();
					Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
				}
				// Logs every other tick. Halving the tick counts gives seconds.
				if ((Tcp.recSocketTimeTick % 2) == 0) {
					Log.i(TAG, "当前时间:" + (Tcp.recSocketTimeTick / 2) + "秒，心跳时间:" + (Tcp.heartTimeTick / 2) + "秒");
				}
				showControlOkTime++;
				if(showControlOkTime>=2)
				{
					showControlOkTime=0;
					back.setBackgroundResource(R.drawable.icon_control_no);
				}
				break;
			// Posted by controllistener when a button is pressed while both links are offline.
			case 801:
				Toast.makeText(getApplicationContext(), "设备离线", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * An argument of 0 sends the heartbeat over TCP; any other value broadcasts it over UDP. The
	 * frame is also left in the byt field.
	 */
	private void sendHeartCmd(int dat) {
		byt = MT7681Data.HeardBeat(Device.DeviceSn);
		if (dat == 0) {
			Log.i(TAG, "---------TCP发送心跳命令--------");
			Tcp.getTcp().sendDataToMTK7681(byt);
		} else {
			Log.i(TAG, "---------UDP发送心跳命令--------");
			Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
		}
	}

	/**
	 * Copies only the first cmdBufLegth bytes, so the datagram has the command's exact length and
	 * not the 100-byte buffer.
	 */
	private void UdpSendBufData() {
		Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
		byte[] cmdb = new byte[cmdBufLegth];
		for (int i = 0; i < cmdBufLegth; i++)
			cmdb[i] = cmdBuf[i];
		Udp.getUdp().sendUdpData("", cmdb, "Byte", WiFi.broadCastIP, DataCache.LanPort);
	}

	/**
	 * Sends the same login frame both ways. It resets is_LoginServerTimer so the reconnect
	 * countdown starts again. Called from onStart and when a TCP connection is made.
	 */
	private void sendLoginCmd() {
		Log.i(TAG, "---------发送tcp登录命令--------");
		is_LoginServerTimer = 0;
		byte[] byt = MT7681Data.Login(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
		Log.i(TAG, "---------发送udp登录命令--------");
		Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
	}

	/**
	 * When offline on the server, the command is kept in cmdBuf for resends. is_UdpHeartNumTick is
	 * zeroed so the first resend waits a full 3 ticks.
	 */
	private void sendCmdToMt7681(byte[] dat) {
		if (DeviceObj.is_OutLine) {
			cmdBufLegth = dat.length;
			for (int i = 0; i < cmdBufLegth; i++)
				cmdBuf[i] = dat[i];
			is_UdpHeartNumTick = 0;
			Log.i(TAG, "---------UDP发送控制命令--------");
			Udp.getUdp().sendUdpData("", dat, "Byte", WiFi.broadCastIP, DataCache.LanPort);
		} else {
			Log.i(TAG, "---------TCP发送控制命令--------");
			Tcp.getTcp().sendDataToMTK7681(dat);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airpurifiertiponcontrolmain);

		Intent intent = getIntent();
		is_shareDevice = intent.getStringExtra("share");
		Device.DeviceSn = intent.getStringExtra("id");
		Device.DevicePname = intent.getStringExtra("name");
		Log.i(TAG, "Device.DeviceSn:" + Device.DeviceSn + "----------Device.DevicePname:" + Device.DevicePname);
		DeviceObj.is_OutLine = false;
		viewInit();
		tv[6].setText(Device.DevicePname);
		Tcp.getTcp().tHandler = han;
		Tcp.getTcp().fristRecDate = 1;
		Udp.getUdp().StartUdpRec();
		diyDialog = new DIYProgressDialog(this, han);
		diyDialog.startDIYProgressDialog();
		diyDialog.setMessage("正在获取数据");
		if (is_shareDevice.equals("YES"))
			airclean_share.setVisibility(View.GONE);
		voicePlay = new VoicePlay(this);
		// Must come before the pres reads below, because getSysSet assigns pres.
		getSysSet();
		String city = pres.getString("logincity", "NO");
		if (city.equals("NO") || city.equals(""))
			tv[10].setText("城市:失败");
		else
			tv[10].setText("城市:" + city);
		String AQI = pres.getString("outSideAqi", "NO");
		if (AQI.equals("NO") || AQI.equals(""))
			tv[11].setText("户外AQI:失败");
		else
			tv[11].setText("户外AQI:" + AQI);
	}

	SharedPreferences pres;
	SharedPreferences.Editor editor;

	/**
	 * Reads four settings whose keys end in a colon. Any value shorter than 3 characters falls
	 * back to the matching SysValue.is_Back* default. For example, the default "NO" (length 2) is
	 * replaced, while a stored "true" is kept.
	 */
	private void getSysSet() {
		pres = getSharedPreferences("spark", Context.MODE_PRIVATE);
		editor = pres.edit();
		SysValue.is_HaveVoice = pres.getString("SysValue.is_HaveVoice:", "NO");
		SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:", "NO");
		SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:", "NO");
		SysValue.is_ControlBack= pres.getString("SysValue.is_ControlBack:", "NO");
		if(SysValue.is_HaveVoice.length()<3)
			SysValue.is_HaveVoice=SysValue.is_BackHaveVoice;
		if(SysValue.is_HaveVibrate.length()<3)
			SysValue.is_HaveVibrate=SysValue.is_BackHaveVibrate;
		if(SysValue.is_LangChinese.length()<3)
			SysValue.is_LangChinese=SysValue.is_BackLangChinese;
		if(SysValue.is_ControlBack.length()<3)
			SysValue.is_ControlBack=SysValue.is_BackControlBack;
		Log.i(TAG, "SysValue.is_HaveVoice:" + SysValue.is_HaveVoice);
		Log.i(TAG, "SysValue.is_HaveVibrate:" + SysValue.is_HaveVibrate);
		Log.i(TAG, "SysValue.is_LangChinese:" + SysValue.is_LangChinese);
		Log.i(TAG, "SysValue.is_ControlBack:" + SysValue.is_ControlBack);
	}

	VoicePlay voicePlay;

	/**
	 * Must run before any tv or rl_tv access. The detail lines start hidden, and the status line
	 * shows a loading text until the first data redraws the screen.
	 */
	private void viewInit() {
		int i;
		for (i = 0; i < rl_Button_ID.length; i++) {
			rl_Button[i] = (RelativeLayout) findViewById(rl_Button_ID[i]);
			rl_Button[i].setOnClickListener(controllistener);
		}

        for(i=0;i<tv_ID.length;i++)
			tv[i]=(TextView)findViewById(tv_ID[i]);
        for(i=0;i<rl_TV_ID.length;i++)
			rl_tv[i]=(RelativeLayout)findViewById(rl_TV_ID[i]);
        back =(TextView) findViewById(R.id.back);

        airclean_bt1 = (Button) findViewById(R.id.airclean_bt1);
		airclean_bt1.setOnClickListener(listener);
		airclean_share = (Button) findViewById(R.id.airclean_share);
		airclean_share.setOnClickListener(listener);

		tv[7].setVisibility(View.VISIBLE);
		tv[7].setText("正在获取数据...");
		tv[2].setVisibility(View.GONE);
		tv[3].setVisibility(View.GONE);
		tv[4].setVisibility(View.GONE);
		tv[5].setVisibility(View.GONE);
		tv[8].setVisibility(View.GONE);
		tv[9].setVisibility(View.GONE);
        neiwang = (TextView) findViewById(R.id.neiwang);
        neiwang.setVisibility(View.GONE);
	}

	/**
	 * The share path builds an encoded string from Device.savephone, Device.savepwd and the
	 * serial, and passes it to DeviceShareActivity. A shared device posts message 18 instead.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Button btn = (Button) v;
			switch (btn.getId()) {
			case R.id.airclean_bt1:
				finish();
				Device.changeToDeviceControl = 0;
				break;
			case R.id.airclean_share:
				if (is_shareDevice.equals("YES")) {
					han.sendEmptyMessage(18);
				} else {
					String st = EnCoded.enCodedData(Device.savephone, Device.savepwd, Device.DeviceSn);
					Intent intent = new Intent();
					intent.setClass(AirpurifierTiponControlMainActivity.this, DeviceShareActivity.class);
					intent.putExtra("share", st);
					startActivity(intent);
				}
				break;
			}
		}
	};

	/**
	 * Press bookkeeping for checkSendCmd: SZpressFlag marks pending presses, SZtimetick counts
	 * ticks since the last press, and the per-button counts and SZallNum total them.
	 */
	private int SZpowernum = 0, SZnewwindnum = 0,SZspeednum=0, SZtimerNum = 0,SZallNum=0,
			SZionnum = 0, SZtimetick = 0, SZpressFlag = 0;
	/**
	 * Each press zeroes SZtimetick, so quick presses merge into one send. When both links are
	 * offline, a press only posts the offline toast.
	 */
	private View.OnClickListener controllistener = new View.OnClickListener() {
		public void onClick(View v) {
			is_UdpHeartNumTick = 0;
			Udp.udpHeartRecFlag = 1;
			if ((DeviceObj.is_OutLine) && (is_UdpOutLine)) {
				han.sendEmptyMessage(801);
			} else {
				switch (v.getId()) {
				case R.id.power:
					SZpressFlag = 1;
					SZtimetick = 0;
					SZpowernum++;
					SZallNum++;
					Tcp.heartTimeTick = 0;
					if (SysValue.is_HaveVibrate.equals("true"))
						VibratorUtil.Vibrate(AirpurifierTiponControlMainActivity.this, 100);
					// Switching on also resets mode, timer, ion and fresh air to their defaults
					// locally, so the screen shows a known state before the device replies.
					if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
						DeviceObj.state = DeviceObj.STATE_OPEN;
						DeviceObj.mode = DeviceObj.MODE_AUTO;
						DeviceObj.timer = DeviceObj.TIMER_0;
						DeviceObj.ionUv = DeviceObj.ionOffUvOff;
						DeviceObj.newWindStatus = DeviceObj.newWindStatus_Off;
					} else
						DeviceObj.state = DeviceObj.STATE_CLOSE;
					updataUi();
					if (SysValue.is_HaveVoice.equals("true"))
						voicePlay.play();
					break;
				case R.id.newwind:
					// Fresh air, speed and ion presses are ignored while the device is off.
					if (DeviceObj.state == DeviceObj.STATE_CLOSE){
					} else {
						SZpressFlag = 1;
						SZtimetick = 0;
						SZnewwindnum++;
						SZallNum++;
						Tcp.heartTimeTick = 0;
						if (DeviceObj.newWindStatus == DeviceObj.newWindStatus_On)
							DeviceObj.newWindStatus = DeviceObj.newWindStatus_Off;
						else
							DeviceObj.newWindStatus = DeviceObj.newWindStatus_On;
						updataUi();
						if (SysValue.is_HaveVoice.equals("true"))
							voicePlay.play();
						if (SysValue.is_HaveVibrate.equals("true"))
							VibratorUtil.Vibrate(AirpurifierTiponControlMainActivity.this, 100);
					}
					break;
				case R.id.speed:
					if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
					} else {
						Tcp.heartTimeTick = 0;
						SZpressFlag = 1;
						SZtimetick = 0;
						SZspeednum++;
						SZallNum++;
						DeviceObj.mode = DeviceObj.MODE_HANDLE;
						// Speed cycles through 1, 2 and 3. From 3 it becomes 4, which is above 3,
						// so it wraps to SPEED_ONE. Pressing also switches the mode to manual.
						DeviceObj.speed++;
						if (DeviceObj.speed > 3)
							DeviceObj.speed = DeviceObj.SPEED_ONE;
						updataUi();
						if (SysValue.is_HaveVoice.equals("true"))
							voicePlay.play();
						if (SysValue.is_HaveVibrate.equals("true"))
							VibratorUtil.Vibrate(AirpurifierTiponControlMainActivity.this, 100);
					}
					break;
				case R.id.more:
					if (DeviceObj.is_OutLine && is_UdpOutLine) {
					} else {
						Intent intent = new Intent();
						intent.setClass(AirpurifierTiponControlMainActivity.this,
								AirpurifierTiponControlMoreActivity.class);
						startActivity(intent);
						// The timer is stopped while the More screen is open. onStart builds a new
						// one on return.
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					}
					break;
				case R.id.ion:
					if (DeviceObj.state == DeviceObj.STATE_CLOSE){
					} else {
						Tcp.heartTimeTick = 0;
						SZpressFlag = 1;
						SZtimetick = 0;
						SZionnum++;
						SZallNum++;
						if (DeviceObj.state == DeviceObj.STATE_CLOSE){
						} else {
							if (DeviceObj.ionUv == DeviceObj.ionOffUvOff)
								DeviceObj.ionUv = DeviceObj.ionOnUvOff;
							else
								DeviceObj.ionUv = DeviceObj.ionOffUvOff;
							if (SysValue.is_HaveVibrate.equals("true"))
								VibratorUtil.Vibrate(AirpurifierTiponControlMainActivity.this, 100);
							updataUi();
							if (SysValue.is_HaveVoice.equals("true"))
								voicePlay.play();
						}
					}
					break;
				}
			}
		}
	};

	/**
	 * Waits 2 ticks (about 1 s) after the last press. A single press sends one triple for that
	 * field: 0x03, a field id, and the value. Otherwise it sends only the state if power was
	 * pressed and the device is now off, or else a 12-byte frame with state, fresh air, speed and
	 * ion. For example, two speed presses give SZallNum 2, so the full 12-byte frame is sent.
	 */
	private void checkSendCmd() {
		if (SZpressFlag == 1) {
			SZtimetick++;
			if (SZtimetick >= 2)// 1秒
			{
				SZpressFlag = 0;
				if(SZallNum==1)
				{
					byte[] cmds = new byte[3];
					if (SZpowernum == 1) 
					{
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_state;
						cmds[2] = (byte) DeviceObj.state;
						SZionnum = 0;
						SZtimerNum = 0;
						SZspeednum = 0;
						SZnewwindnum = 0;
						SZpowernum = 0;
						SZtimetick = 0;
						SZallNum=0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					}
					if (SZnewwindnum == 1) 
					{
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_newWindStatus;
						cmds[2] = (byte) DeviceObj.newWindStatus;
						SZionnum = 0;
						SZtimerNum = 0;
						SZspeednum = 0;
						SZnewwindnum = 0;
						SZpowernum = 0;
						SZtimetick = 0;
						SZallNum=0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					}

					if (SZspeednum == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_speed;
						cmds[2] = (byte) DeviceObj.speed;
						SZionnum = 0;
						SZtimerNum = 0;
						SZspeednum = 0;
						SZnewwindnum = 0;
						SZpowernum = 0;
						SZtimetick = 0;
						SZallNum=0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					}

					if (SZtimerNum == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_timer;
						cmds[2] = (byte) DeviceObj.timer;
						SZionnum = 0;
						SZtimerNum = 0;
						SZspeednum = 0;
						SZnewwindnum = 0;
						SZpowernum = 0;
						SZtimetick = 0;
						SZallNum=0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					}

					if (SZionnum == 1) {
						cmds[0] = 0x03;
						cmds[1] = 0x05;
						cmds[2] = (byte) DeviceObj.ionUv;
						SZionnum = 0;
						SZtimerNum = 0;
						SZspeednum = 0;
						SZnewwindnum = 0;
						SZpowernum = 0;
						SZtimetick = 0;
						SZallNum=0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					}
				}
				if ((SZpowernum >= 1) && (DeviceObj.state == DeviceObj.STATE_CLOSE)) {
					byte[] cmds = new byte[3];
					cmds[0] = 0x03;
					cmds[1] = DeviceObj.OBJ_state;
					cmds[2] = (byte) DeviceObj.state;
					SZionnum = 0;
					SZtimerNum = 0;
					SZspeednum = 0;
					SZnewwindnum = 0;
					SZpowernum = 0;
					SZtimetick = 0;
					SZallNum=0;
					byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
					sendCmdToMt7681(byt);
				} else {
					byte[] cmds = new byte[12];
					cmds[0] = 0x03;
					cmds[1] = DeviceObj.OBJ_state;
					cmds[2] = (byte) DeviceObj.state;
					cmds[3] = 0x03;
					cmds[4] = DeviceObj.OBJ_newWindStatus;
					cmds[5] = (byte) DeviceObj.newWindStatus;
					cmds[6] = 0x03;
					cmds[7] = DeviceObj.OBJ_speed;
					cmds[8] = (byte) DeviceObj.speed;
					cmds[9] = 0x03;
					cmds[10] = 0x05;
					cmds[11] = (byte) DeviceObj.ionUv;
					SZionnum = 0;
					SZtimerNum = 0;
					SZspeednum = 0;
					SZnewwindnum = 0;
					SZpowernum = 0;
					SZtimetick = 0;
					SZallNum=0;
					byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
					sendCmdToMt7681(byt);
				}
			}
		} else {
			// With no pending press, the counters are cleared on each tick so stale counts never
			// reach a later send.
			SZionnum = 0;
			SZtimerNum = 0;
			SZspeednum = 0;
			SZnewwindnum = 0;
			SZpowernum = 0;
			SZtimetick = 0;
			SZallNum=0;
		}
	}

	/**
	 * Steps the timer through 0, 2, 4, 6, 8 and back to 0. Any other value is left unchanged.
	 */
	private void timerUpdata() {
		switch (DeviceObj.timer) {
		case DeviceObj.TIMER_0:
			DeviceObj.timer = DeviceObj.TIMER_2;
			break;
		case DeviceObj.TIMER_2:
			DeviceObj.timer = DeviceObj.TIMER_4;
			break;
		case DeviceObj.TIMER_4:
			DeviceObj.timer = DeviceObj.TIMER_6;
			break;
		case DeviceObj.TIMER_6:
			DeviceObj.timer = DeviceObj.TIMER_8;
			break;
		case DeviceObj.TIMER_8:
			DeviceObj.timer = DeviceObj.TIMER_0;
			break;
		}
	}

	/**
	 * Has three states. When both links are offline, it shows the offline text and zeroes
	 * DeviceObj.pm25 and voc. When only the LAN is online, it shows the LAN marker. Otherwise it
	 * shows the device readings. voc is divided by 1000 and shown with two decimals, so 1234 shows
	 * "1.23".
	 */
	public void updataUi() {
		if ((DeviceObj.is_OutLine) && (is_UdpOutLine)) {
			tv[7].setVisibility(View.VISIBLE);
			tv[7].setText("离线");
			tv[2].setVisibility(View.GONE);
			tv[3].setVisibility(View.GONE);
			tv[4].setVisibility(View.GONE);
			tv[5].setVisibility(View.GONE);
			tv[8].setVisibility(View.GONE);
			tv[9].setVisibility(View.GONE);
			tv[0].setText("0");
			tv[1].setText("0");
			neiwang.setVisibility(View.GONE);
			DeviceObj.pm25 = 0;
			DeviceObj.voc = 0;
			updataUiPM25();
		} else {
			if ((DeviceObj.is_OutLine) && (is_UdpOutLine == false)) {
				neiwang.setVisibility(View.VISIBLE);
			} else {
				neiwang.setVisibility(View.GONE);
			}
			tv[0].setText(String.valueOf(DeviceObj.pm25));
	        DecimalFormat decimalFormat=new DecimalFormat("0.00");
			tv[1].setText(decimalFormat.format(DeviceObj.voc/1000.0f));
			if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
				tv[2].setVisibility(View.GONE);
				tv[3].setVisibility(View.GONE);
				tv[4].setVisibility(View.GONE);
				tv[5].setVisibility(View.GONE);
				tv[7].setVisibility(View.VISIBLE);
				tv[7].setText("关机");
				tv[8].setVisibility(View.GONE);
				tv[9].setVisibility(View.GONE);
				updataUiPM25();
			} else {
				tv[2].setVisibility(View.VISIBLE);
				tv[3].setVisibility(View.VISIBLE);
				tv[4].setVisibility(View.VISIBLE);
				tv[5].setVisibility(View.VISIBLE);
				tv[8].setVisibility(View.VISIBLE);
				tv[9].setVisibility(View.VISIBLE);
				tv[7].setVisibility(View.GONE);
				tv[2].setText("状态:开机");
				tv[8].setText("温度:" + DeviceObj.temperature + "°C");
				tv[9].setText("湿度:" + DeviceObj.humi + "%");

				// Ion counts as off whenever ion is off, whatever the UV part is.
				if ((DeviceObj.ionUv == DeviceObj.ionOffUvOff) || (DeviceObj.ionUv == DeviceObj.ionOffUvOn))
					tv[4].setText("负离子:关");
				else
					tv[4].setText("负离子:开");
		        if(DeviceObj.newWindStatus==DeviceObj.newWindStatus_On)
					tv[5].setText("新风:开启");
		        else
					tv[5].setText("新风:关闭");

		        // This branch also writes DeviceObj.speed, so a redraw changes shared state. Sleep
		        // forces speed 0. Auto takes a voc band (at most 500 gives 1, above 950 gives 3,
		        // else 2) and raises it for pm2.5: at least 2 for 50 to 99, and 3 from 100. For
		        // example, voc 600 with pm2.5 70 gives SPEED_TWO.
		        switch (DeviceObj.mode) {
				case DeviceObj.MODE_SLEEP:
					DeviceObj.speed = 0;
					break;
				case DeviceObj.MODE_AUTO:
                    int speedBuf=2;
					if (DeviceObj.voc <= 500)
						speedBuf=1;
                    if (DeviceObj.voc >950)
						speedBuf=3;
					if (DeviceObj.pm25 < 50)
						DeviceObj.speed =speedBuf;
					if ((DeviceObj.pm25 >= 50) && (DeviceObj.pm25 < 100)) {
						if(speedBuf<=2)
							DeviceObj.speed = DeviceObj.SPEED_TWO;
						else 
							DeviceObj.speed = DeviceObj.SPEED_THREE;
					}
					if (DeviceObj.pm25 >= 100)
						DeviceObj.speed = DeviceObj.SPEED_THREE;
					break;
				default:
					break;
				}
				switch (DeviceObj.speed) {
				case 0:
					tv[3].setText("风速:睡眠");
					break;
				case DeviceObj.SPEED_ONE:
					tv[3].setText("风速:1档");
					break;
				case DeviceObj.SPEED_TWO:
					tv[3].setText("风速:2档");
					break;
				case DeviceObj.SPEED_THREE:
					tv[3].setText("风速:3档");
					break;
				case DeviceObj.SPEED_FOUR:
					tv[3].setText("风速:4档");
					break;
				}
				updataUiPM25();
			}
		}
	}

	/**
	 * Colours the indoor pm2.5 badge with the same bands as auto speed. Below pm2.5 50, the voc
	 * band picks green, yellow or red. From 50 to 99 it is yellow unless voc is above 950. From
	 * 100 it is red. For example, voc 300 with pm2.5 20 gives green.
	 */
	public void updataUiPM25() {
        int speedBuf=2;
		if (DeviceObj.voc <= 500)
			speedBuf=1;
        if (DeviceObj.voc >950)
			speedBuf=3;
		if (DeviceObj.pm25 < 50) {
			switch(speedBuf){
			case 1:
				rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_green);
				break;
			case 2:
				rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_yellow);
				break;
			case 3:
				rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_red);
				break;
			}
		}
		if ((DeviceObj.pm25 >= 50) && (DeviceObj.pm25 < 100)) {
			switch(speedBuf){
			case 1:
				rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_yellow);
				break;
			case 2:
				rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_yellow);
				break;
			case 3:
				rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_red);
				break;
			}
		}
		if (DeviceObj.pm25 >= 100) {
			rl_tv[0].setBackgroundResource(R.drawable.icon_pm25in_red);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		if (timer != null) {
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

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		Udp.getUdp().tHandler = han;
		is_UdpOutLine = true;
		is_LoginServer = false;
		is_LoginServerTimer = 0;
		Tcp.getTcp().tHandler = han;
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					han.sendEmptyMessage(4660);
				}
			}, 500, 500);
		}
		sendLoginCmd();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Device.changeToDeviceControl = 0;
			Log.i(TAG, "点击了返回->");
		}
		return super.onKeyDown(keyCode, event);
	}

}
