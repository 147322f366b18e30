/*
 * Drives a secondary control screen for an air purifier. It shows child lock, mode, backlight,
 * calibration and two filter-remaining percentages held in the shared DeviceObj, and lets the user
 * toggle them. A 500 ms Timer posts message 4660 to the handler han, and that tick runs the UDP
 * login, heartbeat and resend logic, the TCP heartbeat and reconnect logic, and checkSendCmd. Taps
 * change DeviceObj at once and redraw through updateUI, but checkSendCmd only builds the control
 * frame about one second after the last tap. sendCmdToMt7681 sends that frame by UDP broadcast
 * while DeviceObj.is_OutLine is set and over TCP otherwise, and replies come back as messages to
 * han.
 */
package com.spark.deviceairpurifier;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.spark.java.SysValue;
import com.spark.java.VibratorUtil;
import com.spark.java.VoicePlay;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.DataCache;
import com.spark.udp.MT7681Data;
import com.spark.udp.Udp;

import java.util.Timer;
import java.util.TimerTask;

public class AirpurifierTiponControlMoreActivity extends Activity {
	public static final String TAG = "AirpurifierTiponControlMore";

	private Button more_bt1;
	private TextView lock_tx3, beiguang_tx3, moderunning, pm25filternum,
			ch2ofilternum, jiaozunrunning;
	private RelativeLayout mode_rl, jiaozun_rl;
	Timer timer;
	VoicePlay voicePlay;

	boolean is_LoginServer = false;
	int is_LoginServerTimer = 0;
	int is_HeartTimeNum = 0;
	int is_CaliTimeTick = 0;
	/**
	 * Starts true, but onStart clears it; while it is true together with DeviceObj.is_OutLine,
	 * control taps are refused with the offline toast.
	 */
	boolean is_UdpOutLine = true;
	int is_UdpHeartNumTick = 0;
	byte[] byt;
	int cmdBufLegth;
	/**
	 * Copy of the last control frame sent by UDP, with cmdBufLegth as its length; a length of 0
	 * means no frame is waiting for an acknowledgement.
	 */
	byte[] cmdBuf = new byte[100];
	/**
	 * Counts UDP heartbeats or resends since the last UDP reply; each UDP reply handled below
	 * resets it to 0.
	 */
	int cmdsendNum = 0;
	boolean is_UdpLoginSuccess = false;
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the activity,
	 * so timer ticks and messages posted by Udp and Tcp through tHandler are handled here on that
	 * thread, where touching views is allowed.
	 */
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Define.UsedBackData:
				AirpurifierTiponControlMoreActivity.this.updateUI();
				is_LoginServer = true;
				break;
			case Define.UDPLoginServerOKReturn:// UDP登录成功
				// Resetting Tcp.heartTimeTick delays the next TCP heartbeat by a full 30 ticks,
				// and is_UdpLoginSuccess switches the tick from login broadcasts to heartbeats.
				Tcp.heartTimeTick = 0;
				is_UdpOutLine = false;
				AirpurifierTiponControlMoreActivity.this.updateUI();
				cmdsendNum = 0;
				is_UdpLoginSuccess = true;
				break;

			case Define.LoginServerOKReturn:
				AirpurifierTiponControlMoreActivity.this.updateUI();
				is_LoginServer = true;
				is_HeartTimeNum = 0;
				break;
			case Define.ConnectServerOKReturn:// 发送登录命令
				AirpurifierTiponControlMoreActivity.this.sendLoginCmd();
				break;
			case Define.DeviceOutLine:// 设备离线
				Log.i(TAG, "离线啦");
				DeviceObj.is_OutLine = true;
				break;

			case Define.UDPControlOk:// 控制成功
				// Clearing the length stops the tick from resending the acknowledged frame through
				// UdpSendBufData.
				cmdBufLegth = 0;
				if (SysValue.is_ControlBack.equals("true")) {
					Toast.makeText(getApplicationContext(), "控制成功",
							Toast.LENGTH_SHORT).show();
				}
				cmdsendNum = 0;
				break;
			case Define.UDPUsedBackData:
				is_UdpOutLine = false;
				AirpurifierTiponControlMoreActivity.this.updateUI();
				cmdsendNum = 0;
				break;
			case Define.TCPControlOk:// 控制成功
				if (SysValue.is_ControlBack.equals("true")) {
					Toast.makeText(getApplicationContext(), "控制成功",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// 4641 and 4642 are posted by the click listener itself when the device is unreachable
			// or powered off.
			case 4641:
				Toast.makeText(getApplicationContext(), "设备离线",
						Toast.LENGTH_SHORT).show();
				break;
			case 4642:
				Toast.makeText(getApplicationContext(), "请先开机",
						Toast.LENGTH_SHORT).show();
				break;
			case 4660:// udp心跳和控制命令
				// The tick only runs UDP traffic while DeviceObj.is_OutLine is set, which is also
				// when sendCmdToMt7681 chooses UDP.
				if (DeviceObj.is_OutLine) {
					is_UdpHeartNumTick += 1;
					if (!is_UdpLoginSuccess) {

						// Until a UDP login reply arrives, the login frame is re-broadcast every 6
						// ticks, about every 3 s.
						if (is_UdpHeartNumTick >= 6) {
							is_UdpHeartNumTick = 0;
							AirpurifierTiponControlMoreActivity.this.is_LoginServerTimer = 0;
							byte[] byt = MT7681Data.Login(Device.DeviceSn);
							Log.i(TAG, "---------发送udp登录命令--------");
							Udp.getUdp().sendUdpData("", byt, "Byte",
									WiFi.broadCastIP, DataCache.LanPort);
						}
					} else {
						// A nonzero cmdBufLegth means a UDP control frame has not been
						// acknowledged yet. Heartbeats wait while it is resent; the third
						// unanswered resend marks UDP as offline and drops the frame.
						if (cmdBufLegth != 0) {// UDP在发送控制有问题

							if (is_UdpHeartNumTick >= 3) {// 1.5
								is_UdpHeartNumTick = 0;
								Udp.udpHeartRecFlag = 0;
								AirpurifierTiponControlMoreActivity.this
										.UdpSendBufData();
								cmdsendNum += 1;
								if (cmdsendNum > 2) {
									cmdsendNum = 0;
									cmdBufLegth = 0;
									is_UdpOutLine = true;
								}
							}
						} else {// UDP 心跳
							// When no UDP reply resets cmdsendNum, the count reaches 3 at the
							// third heartbeat in a row, and UDP is then marked offline.
							if (is_UdpHeartNumTick >= 10) {// 5 秒发送一次心跳
								is_UdpHeartNumTick = 0;
								Udp.udpHeartRecFlag = 0;
								AirpurifierTiponControlMoreActivity.this
										.sendHeartCmd(1);
								cmdsendNum += 1;
								if (cmdsendNum > 2) {// UDP通信问题
									cmdsendNum = 0;
									cmdBufLegth = 0;
									is_UdpOutLine = true;
								}

							}
						}
					}
				}
				// The TCP heartbeat runs whatever the UDP state is, every 30 ticks, about 15 s;
				// control taps and UDP login reset this counter.
				Tcp.heartTimeTick += 1;
				if (Tcp.heartTimeTick >= 30) {// 心跳发送间隔30
					Tcp.heartTimeTick = 0;
					AirpurifierTiponControlMoreActivity.this.sendHeartCmd(0);
				}
				// checkSendCmd runs once per tick, and only there do buffered taps become frames.
				AirpurifierTiponControlMoreActivity.this.checkSendCmd();
				Tcp.recSocketTimeTick += 1;
				// At 101 ticks, about 50 s, the TCP link is torn down and reconnected; the next
				// ConnectServerOKReturn then triggers sendLoginCmd.
				if (Tcp.recSocketTimeTick > 100) {// 100*0.5=50秒没有收到数据 重新连接
					Tcp.recSocketTimeTick = 0;
					Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
					AirpurifierTiponControlMoreActivity.this.is_LoginServerTimer = 0;
					Tcp.getTcp().stopTcp();
					Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,
							ServerInfo.serverPort);
				}

				// Logs once per second, on even tick counts.
				if (Tcp.recSocketTimeTick % 2 == 0) {
					Log.i(TAG, "当前时间:" + Tcp.recSocketTimeTick / 2 + "秒，心跳时间:"
							+ Tcp.heartTimeTick / 2 + "秒");
				}

				// Ten ticks (5 s) after a control tap or onStart last reset the counter,
				// heartRecFlag is cleared.
				Tcp.heartRecTimeTick += 1;
				if (Tcp.heartRecTimeTick >= 10) {// 接收心跳回复，超时没有收到
					Tcp.heartRecFlag = 0;
				}

				// The calibration label is hidden 20 ticks, about 10 s, after the calibration tap
				// set is_CaliTimeTick to 0.
				is_CaliTimeTick++;
				if (is_CaliTimeTick >= 20) {
					jiaozunrunning.setVisibility(View.GONE);

				}

				break;
			}

		};
	};
	/**
	 * The per-item tap counters, the total SZallNum, the tick count since the last tap and the
	 * pending flag form the debounce state that checkSendCmd reads and clears.
	 */
	private int SZlocknum = 0;// 锁止
	private int SZmodenum = 0;// 模式
	private int SZbeiguangnum = 0;// 背光
	private int SZjiaozhunnum = 0;// 矫准
	private int SZallNum = 0;
	private int SZtimetick = 0;// 计时
	private int SZpressFlag = 0;// 按键标志位

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any click, including the back button, restarts the UDP tick counter and sets
			// Udp.udpHeartRecFlag.
			is_UdpHeartNumTick = 0;
			Udp.udpHeartRecFlag = 1;

			switch (v.getId()) {
			case R.id.more_bt1:
				AirpurifierTiponControlMoreActivity.this.finish();
				break;
			case R.id.lock_tx3:
				// Resetting the TCP counters postpones the next TCP heartbeat by 30 ticks and
				// restarts the 10-tick heartRecFlag window.
				Tcp.heartTimeTick = 0;
				Tcp.heartRecTimeTick = 0;
				Tcp.heartRecFlag = 1;
				// A tap is refused only when both the DeviceObj offline flag and is_UdpOutLine are
				// set; unlike the other three items, the lock also toggles when the device state
				// is STATE_CLOSE.
				if (DeviceObj.is_OutLine && is_UdpOutLine) {
					han.sendEmptyMessage(4641);
					return;
				}
				// Each tap resets SZtimetick, so the frame goes out two ticks after the last tap
				// in a quick series.
				SZpressFlag = 1;
				SZtimetick = 0;
				SZlocknum += 1;
				SZallNum += 1;
				if (DeviceObj.childLock == DeviceObj.ChildLock_Lock) {
					DeviceObj.childLock = DeviceObj.ChildLock_unLock;
				} else {
					DeviceObj.childLock = DeviceObj.ChildLock_Lock;
				}
				AirpurifierTiponControlMoreActivity.this.updateUI();
				if (SysValue.is_HaveVoice.equals("true")) {
					voicePlay.play();
				}
				if (SysValue.is_HaveVibrate.equals("true")) {
					VibratorUtil
							.Vibrate(AirpurifierTiponControlMoreActivity.this,
									100);
				}

				break;
			case R.id.beiguang_tx3:
				Tcp.heartTimeTick = 0;
				Tcp.heartRecTimeTick = 0;
				Tcp.heartRecFlag = 1;
				if (DeviceObj.is_OutLine && is_UdpOutLine) {
					han.sendEmptyMessage(4641);
					return;
				}

				if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
					han.sendEmptyMessage(4642);
					return;
				}
				SZpressFlag = 1;
				SZtimetick = 0;
				SZbeiguangnum += 1;
				SZallNum += 1;
				if (DeviceObj.screen == DeviceObj.SCREEN_ON) {
					DeviceObj.screen = DeviceObj.SCREEN_OFF;
				} else {
					DeviceObj.screen = DeviceObj.SCREEN_ON;
				}
				AirpurifierTiponControlMoreActivity.this.updateUI();
				if (SysValue.is_HaveVoice.equals("true")) {
					voicePlay.play();
				}
				if (SysValue.is_HaveVibrate.equals("true")) {
					VibratorUtil
							.Vibrate(AirpurifierTiponControlMoreActivity.this,
									100);
				}

				break;
			case R.id.mode_rl:
				Tcp.heartTimeTick = 0;
				Tcp.heartRecTimeTick = 0;
				Tcp.heartRecFlag = 1;
				if (DeviceObj.is_OutLine && is_UdpOutLine) {
					han.sendEmptyMessage(4641);
					return;
				}
				if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
					han.sendEmptyMessage(4642);
					return;
				}
				SZpressFlag = 1;
				SZtimetick = 0;
				SZmodenum += 1;
				SZallNum += 1;
				// Mode steps up by one, and any value above 2 wraps to MODE_SLEEP.
				DeviceObj.mode++;
				if (DeviceObj.mode > 2) {
					DeviceObj.mode = DeviceObj.MODE_SLEEP;
				}
				AirpurifierTiponControlMoreActivity.this.updateUI();
				if (SysValue.is_HaveVoice.equals("true")) {
					voicePlay.play();
				}
				if (SysValue.is_HaveVibrate.equals("true")) {
					VibratorUtil
							.Vibrate(AirpurifierTiponControlMoreActivity.this,
									100);
				}

				break;
			case R.id.jiaozun_rl:
				Tcp.heartTimeTick = 0;
				Tcp.heartRecTimeTick = 0;
				Tcp.heartRecFlag = 1;
				if (DeviceObj.is_OutLine && is_UdpOutLine) {
					han.sendEmptyMessage(4641);
					return;
				}
				if (DeviceObj.state == DeviceObj.STATE_CLOSE) {
					han.sendEmptyMessage(4642);
					return;
				}
				SZpressFlag = 1;
				SZtimetick = 0;
				SZjiaozhunnum += 1;
				SZallNum += 1;
				// Calibration is only ever set to the running value here; the tick hides the label
				// shown next after 20 ticks.
				DeviceObj.calibrationSerson = DeviceObj.calibrationSerson_Run;
				is_CaliTimeTick = 0;
				jiaozunrunning.setVisibility(View.VISIBLE);
				AirpurifierTiponControlMoreActivity.this.updateUI();
				if (SysValue.is_HaveVoice.equals("true")) {
					voicePlay.play();
				}
				if (SysValue.is_HaveVibrate.equals("true")) {
					VibratorUtil
							.Vibrate(AirpurifierTiponControlMoreActivity.this,
									100);
				}

				break;

			}

		}
	};

	/**
	 * Builds the heartbeat frame into the shared field byt; a dat of 0 sends it over TCP, and any
	 * other value broadcasts it over UDP to the LAN port.
	 */
	private void sendHeartCmd(int dat) {
		byt = MT7681Data.HeardBeat(Device.DeviceSn);
		if (dat == 0) {
			Log.i(TAG, "---------TCP发送心跳命令--------");
			Tcp.getTcp().sendDataToMTK7681(byt);
		} else {
			Log.i(TAG, "---------UDP发送心跳命令--------");
			Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP,
					DataCache.LanPort);
		}
	}

	/**
	 * udp没有收到，重新发送
	 */
	private void UdpSendBufData() {
		Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
		// Copies only the first cmdBufLegth bytes, so the resend has the same length as the
		// original frame.
		byte[] cmdb = new byte[cmdBufLegth];
		for (int i = 0; i < cmdBufLegth; i++) {
			cmdb[i] = cmdBuf[i];
		}
		Udp.getUdp().sendUdpData("", cmdb, "Byte", WiFi.broadCastIP,
				DataCache.LanPort);

	}

	/**
	 * The same login frame goes both to the TCP connection and out as a UDP broadcast.
	 */
	private void sendLoginCmd() {
		Log.i(TAG, "---------发送tcp登录命令--------");
		is_LoginServerTimer = 0;
		byte[] byt = MT7681Data.Login(Device.DeviceSn);
		// 发送登录
		Tcp.getTcp().sendDataToMTK7681(byt);

		Log.i(TAG, "---------发送udp登录命令--------");
		Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP,
				DataCache.LanPort);
	}

	/**
	 * 发送控制命令
	 */
	private void sendCmdToMt7681(byte[] dat) {
		if (DeviceObj.is_OutLine) {

			// Keeping a copy lets the tick resend the frame until UDPControlOk clears cmdBufLegth;
			// resetting is_UdpHeartNumTick makes the first resend come three ticks, about 1.5 s,
			// later.
			cmdBufLegth = dat.length;
			for (int i = 0; i < cmdBufLegth; i++) {
				cmdBuf[i] = dat[i];
			}
			is_UdpHeartNumTick = 0;
			Log.i(TAG, "---------UDP发送控制命令--------");
			Udp.getUdp().sendUdpData("", dat, "Byte", WiFi.broadCastIP,
					DataCache.LanPort);
		} else {
			Log.i(TAG, "---------TCP发送控制命令--------");
			// No copy is kept for TCP, so a TCP frame is never resent.
			Tcp.getTcp().sendDataToMTK7681(dat);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// viewInit has to run before updateUI, because updateUI writes to the views that viewInit
		// looks up.
		setContentView(R.layout.activity_airpurifiertiponcontrolmore);
		voicePlay = new VoicePlay(this);
		viewInit();
		AirpurifierTiponControlMoreActivity.this.updateUI();
	}

	private void viewInit() {// 初始化空间

		more_bt1 = (Button) findViewById(R.id.more_bt1);
		more_bt1.setOnClickListener(listener);
		lock_tx3 = (TextView) findViewById(R.id.lock_tx3);
		lock_tx3.setOnClickListener(listener);

		mode_rl = (RelativeLayout) findViewById(R.id.mode_rl);
		mode_rl.setOnClickListener(listener);
		moderunning = (TextView) findViewById(R.id.moderunning);

		beiguang_tx3 = (TextView) findViewById(R.id.beiguang_tx3);
		beiguang_tx3.setOnClickListener(listener);

		jiaozun_rl = (RelativeLayout) findViewById(R.id.jiaozun_rl);
		jiaozun_rl.setOnClickListener(listener);
		jiaozunrunning = (TextView) findViewById(R.id.jiaozunrunning);
		jiaozunrunning.setVisibility(View.GONE);
		pm25filternum = (TextView) findViewById(R.id.pm25filternum);// pm2.5滤网剩余
		ch2ofilternum = (TextView) findViewById(R.id.ch2ofilternum);// 除甲醛滤网剩余

	}

	/**
	 * Runs on every tick. With a tap pending, it counts ticks and on the second one sends a frame
	 * and clears all counters; with nothing pending, it just holds the counters at 0.
	 */
	private void checkSendCmd() {

		if (SZpressFlag == 1) {
			SZtimetick += 1;
			if (SZtimetick >= 2) {
				SZpressFlag = 0;

				// A series of exactly one tap sends a 3-byte frame for that item alone; for
				// example, one lock tap gives {0x03, OBJ_childlock, childLock}. Two or more taps,
				// even on the same item, fall through to the full frame.
				if (SZallNum == 1) {
					byte cmds[] = new byte[3];
					if (SZlocknum == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_childlock;
						cmds[2] = (byte) DeviceObj.childLock;

						SZjiaozhunnum = 0;
						SZbeiguangnum = 0;
						SZmodenum = 0;
						SZlocknum = 0;
						SZtimetick = 0;
						SZallNum = 0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					} else if (SZmodenum == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_auto_mode;
						cmds[2] = (byte) DeviceObj.mode;

						SZjiaozhunnum = 0;
						SZbeiguangnum = 0;
						SZmodenum = 0;
						SZlocknum = 0;
						SZtimetick = 0;
						SZallNum = 0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					} else if (SZbeiguangnum == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_screen;
						cmds[2] = (byte) DeviceObj.screen;
						SZjiaozhunnum = 0;
						SZbeiguangnum = 0;
						SZmodenum = 0;
						SZlocknum = 0;
						SZtimetick = 0;
						SZallNum = 0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					} else if (SZjiaozhunnum == 1) {
						cmds[0] = 0x03;
						cmds[1] = DeviceObj.OBJ_calibrationSerson;
						cmds[2] = (byte) DeviceObj.calibrationSerson;
						SZjiaozhunnum = 0;
						SZbeiguangnum = 0;
						SZmodenum = 0;
						SZlocknum = 0;
						SZtimetick = 0;
						SZallNum = 0;
						byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
						sendCmdToMt7681(byt);
						return;
					}
				}

				// The full frame carries all four items as three-byte groups of 0x03, object id
				// and value, filling bytes 0 to 11; bytes 12 to 14 keep Java's default 0. For
				// example, tapping the lock twice sends the current lock, mode, screen and
				// calibration values together.
				byte cmds[] = new byte[15];
				cmds[0] = 0x03;
				cmds[1] = DeviceObj.OBJ_childlock;
				cmds[2] = (byte) DeviceObj.childLock;

				cmds[3] = 0x03;
				cmds[4] = DeviceObj.OBJ_auto_mode;
				cmds[5] = (byte) DeviceObj.mode;

				cmds[6] = 0x03;
				cmds[7] = DeviceObj.OBJ_screen;
				cmds[8] = (byte) DeviceObj.screen;

				cmds[9] = 0x03;
				cmds[10] = DeviceObj.OBJ_calibrationSerson;
				cmds[11] = (byte) DeviceObj.calibrationSerson;
				SZjiaozhunnum = 0;
				SZbeiguangnum = 0;
				SZmodenum = 0;
				SZlocknum = 0;
				SZtimetick = 0;
				SZallNum = 0;
				byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
				sendCmdToMt7681(byt);

			}
		} else {
			SZjiaozhunnum = 0;
			SZbeiguangnum = 0;
			SZmodenum = 0;
			SZlocknum = 0;
			SZtimetick = 0;
			SZallNum = 0;
		}
	}

	private void updateUI() {
		if (DeviceObj.childLock == DeviceObj.ChildLock_Lock) {
			lock_tx3.setBackgroundResource(R.drawable.icon_seton);
		} else {
			lock_tx3.setBackgroundResource(R.drawable.icon_setoff);
		}
		switch (DeviceObj.mode) {
		case DeviceObj.MODE_SLEEP:
			moderunning.setText("睡眠");
			break;
		case DeviceObj.MODE_HANDLE:
			moderunning.setText("手动");
			break;
		case DeviceObj.MODE_AUTO:
			moderunning.setText("自动");
			break;
		}
		if (DeviceObj.screen == DeviceObj.SCREEN_ON) {
			beiguang_tx3.setBackgroundResource(R.drawable.icon_seton);
		} else {
			beiguang_tx3.setBackgroundResource(R.drawable.icon_setoff);
		}
		// filterTime packs two percentages, with the part above the low byte for PM2.5 and the low
		// byte for the second filter; for example, 0x5A3C shows 90% and 60%.
		int k = DeviceObj.filterTime >> 8;
		int t = DeviceObj.filterTime & 0x00FF;
		pm25filternum.setText(k + "%");
		ch2ofilternum.setText(t + "%");// 除甲醛滤网剩余

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		// Registers han with the Udp and Tcp singletons so their replies reach this screen;
		// is_UdpOutLine is cleared so taps are allowed at first.
		Udp.getUdp().tHandler = han;
		is_UdpOutLine = false;
		Tcp.getTcp().tHandler = han;
		// The null check stops a return to this screen from starting a second timer; the timer
		// first fires after 500 ms and then every 500 ms.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					han.sendEmptyMessage(4660);
				}
			}, 500, 500);
		}
		Tcp.heartRecTimeTick = 0;
		Tcp.heartRecFlag = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// Cancelling here stops the 4660 ticks once the activity ends.
		if (timer != null) {
			timer.cancel();
			timer = null;
			Log.i(TAG, "timer.cancel()");
		}

	}

}
