/*
 * Shows one module device's first relay and its WiFi LED, and switches them over the TCP server
 * link or, once that link reports the device offline, over UDP broadcast on the LAN. A Timer posts
 * message 1 to han every 500 ms. That tick drives the UDP login, heartbeats and resends, the TCP
 * reconnects and heartbeats, and checkSendCmd, which merges batched clicks into one control
 * packet. The Tcp and Udp singletons post their replies to the same handler, which updates the
 * online flags and calls updataUi. onStart hands han to both links and logs in; onDestroy stops
 * the timer and detaches han.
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

/*****
 * MT7681设备，是模块设备
 * SZwifilednum、SZled1num、SZled2num、SZled3num 记录各开关的修改次数，没用到的保持为0就行
 *****/
public class MbControlOneActivity extends Activity{
	public static final String TAG = "MbControlOneActivity";
	
	//开关优化相关
	Timer timer;
	SharedPreferences pres;
	SharedPreferences.Editor editor;
	
	/**
	 * Length of the UDP control packet saved in cmdBuf; while nonzero, the tick resends that
	 * packet instead of sending heartbeats.
	 */
	int cmdBufLegth;//保存当前控制命令长度
	byte[] byt;//临时
	
	DIYProgressDialog diyDialog;//加载
	
	String is_shareDevice = "NO";
	/**
	 * Counts 500 ms ticks while the TCP login is unconfirmed; at 10 ticks (5 s) the tick
	 * reconnects.
	 */
	int is_LoginServerTimer = 0;
	int is_HeartTimeNum = 0;
	/**
	 * Chooses the tick's TCP branch: false means count toward a reconnect, true means count toward
	 * a heartbeat.
	 */
	boolean is_LoginServer = false;
	
	/**
	 * Starts true and is set true again in onStart; any UDP reply clears it, and together with
	 * DeviceObj.is_OutLine it decides whether the device counts as offline.
	 */
	boolean is_UdpOutLine = true;
	/**
	 * Ticks since the last UDP send; clicks reset it to 0, which delays the next UDP heartbeat or
	 * resend.
	 */
	int is_UdpHeartNumTick = 0;//udp心跳计数
	
	byte[] cmdBuf = new byte[100];//发送命令的缓存区
	
	/**
	 * UDP sends in a row that got no answer, shared by heartbeats and resends; a UDP reply resets
	 * it.
	 */
	int cmdsendNum = 0;//命令发送次数
	boolean is_UdpLoginSuccess = false;
	@SuppressLint("HandlerLeak")
	Handler han = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			//socket重新链接上
			case Define.UsedBackData:
				updataUi();
				is_LoginServer = true;
				break;
			//socket心跳包回来	
			case Define.LoginServerOKReturn:
				is_LoginServer = true;
				Tcp.heartTimeTick = 0;
				updataUi();
				diyDialog.stopDIYProgressDialog();
				break;
			//socket断网
			case Define.DeviceOutLine:
				Log.i(TAG, "离线啦");
				DeviceObj.is_OutLine = true;
				// Setting the login flag here as well keeps the tick in its heartbeat branch
				// instead of reconnecting every 5 s.
				is_LoginServer = true;
				updataUi();
				diyDialog.stopDIYProgressDialog();
				break;
			//Udp收到包
			case Define.UDPLoginServerOKReturn:
				Tcp.heartTimeTick = 0;
				is_UdpOutLine = false;
				updataUi();
				cmdsendNum = 0;
				// Switches the tick from UDP login broadcasts to UDP heartbeats; nothing in this
				// class sets it back to false.
				is_UdpLoginSuccess = true;
				diyDialog.stopDIYProgressDialog();
				break;
			//UdpLogin	
			case Define.UDPUsedBackData:
				is_UdpOutLine = false;
				updataUi();
				cmdsendNum = 0;
				break;
			//----- ----- socket设备回来确认包
			case Define.TCPControlOk:
				if(SysValue.is_ControlBack.equals("true"))
					Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
				break;
			//----- ----- udp 设备回来确认包
			case Define.UDPControlOk:
				// Clearing the saved length stops the resend loop in the tick.
				cmdBufLegth = 0;
				if(SysValue.is_ControlBack.equals("true"))
					Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show();
				cmdsendNum = 0;
				break;
			// Timer tick. Counts below turn into time at two ticks per second.
			case 1://500ms
				//UDP控制包发送
				if(DeviceObj.is_OutLine){//socket离线啦
					// The UDP branch runs only while the TCP link reports the device offline.
					is_UdpHeartNumTick++;
					if(is_UdpLoginSuccess){//UDP登录成功
						// A nonzero cmdBufLegth means the last UDP control had no confirmation
						// yet. Code 34675 clears it, so until then it is resent every 1.5 s
						// instead of a heartbeat; three unanswered resends mark UDP offline and
						// drop the command.
						if(cmdBufLegth != 0){//有数据没有发出去
							if(is_UdpHeartNumTick >= 3){
								is_UdpHeartNumTick = 0;
								Udp.udpHeartRecFlag = 0;
								UdpSendBufData();//发送这个数据
								cmdsendNum++;
								if(cmdsendNum > 2){
									cmdsendNum = 0;
									cmdBufLegth = 0;
									is_UdpOutLine = true;
									updataUi();
								}
							}
						}else{
							if(is_UdpHeartNumTick >= 10){//5秒钟发送一次心跳包
								is_UdpHeartNumTick = 0;
								Udp.udpHeartRecFlag = 0;
								sendHeartCmd(1);//UDP心跳包
								cmdsendNum++;
								if(cmdsendNum > 2){//连续3次都没有收到UDP心跳返回，则认为UDP离线
									cmdsendNum = 0;
									cmdBufLegth = 0;
									is_UdpOutLine = true;
									updataUi();
								}
							}
						}
					}else{//UDP登录，3秒钟发送一次
						if(is_UdpHeartNumTick >= 6){
							is_UdpHeartNumTick = 0;
							is_LoginServerTimer = 0;
							byte[] byt = MT7681Data.Login(Device.DeviceSn);
							Log.i(TAG, "---------发送udp登录命令--------");
							Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
						}
					}
				}
				
				//TCP协议处理
				if(!is_LoginServer){//Login server登录不成功
					is_LoginServerTimer++;
					if(is_LoginServerTimer>=10){//重新做连接
						Log.i(TAG, "重新链接-------------");
						is_LoginServerTimer = 0;
						// Stops the old socket before a fresh connect; the handler answers
						// ConnectServerOKReturn with sendLoginCmd.
						Tcp.getTcp().stopTcp();
						Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
					}
				}else{
					is_LoginServerTimer = 0;
					// Login replies and clicks reset this counter, so a heartbeat goes out only
					// after 15 s without either.
					Tcp.heartTimeTick ++;
					if(Tcp.heartTimeTick >= 30){//发送心跳，15秒
						Tcp.heartTimeTick = 0;
						sendHeartCmd(0);
					}
				}
				
				//TCP控制包发送
				checkSendCmd();
				
				//长时间没有接收到数据，重新连接
				Tcp.recSocketTimeTick ++;
				// Passing 100 ticks (50 s) without the counter being cleared forces a reconnect,
				// whatever the login state.
				if(Tcp.recSocketTimeTick > 100){
					Tcp.recSocketTimeTick = 0;
					Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
					is_LoginServerTimer = 0;
					Tcp.getTcp().stopTcp();
					Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
				}
				
				// Logs once per second, on even ticks.
				if(Tcp.recSocketTimeTick % 2 == 0){
					Log.i(TAG, "当前时间:"+ Tcp.recSocketTimeTick / 2 +"秒，心跳时间:" +Tcp.heartTimeTick/2 +"秒");
				}
				break;
			case 801://设备离线
				Toast.makeText(getApplicationContext(), "设备离线", Toast.LENGTH_SHORT).show();
				break;
			// Answers this message with the login command over both links.
			case Define.ConnectServerOKReturn://登录超时了
				sendLoginCmd();
				break;
			default:
				break;
			}
		};
	};
	//开关集合
	private int SZled1num = 0;
	private int SZled2num = 0;
	private int SZled3num = 0;
	
	private int SZwifilednum = 0;
	
	private int SZtimetick = 0;
	private int SZpressFlag = 0;
	private int sendDataOnce = 0;
	
	private int cmdNum = 0;
	
	
	
	//===============================控件属性定义
	private Button mb_bt1;
	private TextView mb;
	private Button mb_share;
	private TextView dian;
	private TextView state;
	private RelativeLayout mbswitch;
	//wifi灯
	private RelativeLayout wifiled;//wifi灯
	private TextView wifipic;//wifi灯的图标
	private TextView neiwang;//内网标志
	//end================================
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wifiled://wifi灯属性修改
				is_UdpHeartNumTick = 0;
				Udp.udpHeartRecFlag = 1;
				if(DeviceObj.is_OutLine && is_UdpOutLine){//socket和UDP同时离线啦
					han.sendEmptyMessage(801);
				}else{
					// The state flips locally at once; checkSendCmd sends it later, and resetting
					// SZpressFlag and SZtimetick on each press restarts that wait.
					Tcp.heartTimeTick = 0;
					SZpressFlag = 1;
					SZtimetick = 0;
					SZwifilednum ++;
					if(DeviceObj.wifiLed == DeviceObj.WiFiLed_On){
						DeviceObj.wifiLed = DeviceObj.WiFiLed_Off;
					}else{
						DeviceObj.wifiLed = DeviceObj.WiFiLed_On;
					}
					updataUi();
					//判断是否有声音
					if(SysValue.is_HaveVoice.equals("true"))
						voicePlay.play();
					//判断是否震动
					if(SysValue.is_HaveVibrate.equals("true"))
						VibratorUtil.Vibrate(MbControlOneActivity.this, 100);
				}
				break;
			case R.id.mb_bt1:
				Device.changeToDeviceControl = 0;
				finish();
				break;
			case R.id.mb_share:
				// Packs the saved phone, password and device sn into one string, passed to
				// DeviceMoreActivity as the "share" extra.
				String st = EnCoded.enCodedData(Device.savephone, Device.savepwd, Device.DeviceSn);
				Intent intent = new Intent(MbControlOneActivity.this,DeviceMoreActivity.class);
				intent.putExtra("share", st);
				startActivity(intent);
				break;
			case R.id.mbswitch://开关属性修改
				is_UdpHeartNumTick = 0;
				Udp.udpHeartRecFlag = 1;
				if(DeviceObj.is_OutLine && is_UdpOutLine){//socket和UDP同时离线啦
					han.sendEmptyMessage(801);
				}else{
					SZpressFlag = 1;
					SZtimetick = 0;
					SZled2num ++;//有效记录数据
					Tcp.heartTimeTick = 0;
					if(DeviceObj.road2 == DeviceObj.STATE_OPEN){
						DeviceObj.road2 = DeviceObj.STATE_CLOSE;
					}else{
						DeviceObj.road2 = DeviceObj.STATE_OPEN;
					}
					updataUi();
					//判断是否有声音
					if(SysValue.is_HaveVoice.equals("true"))
						voicePlay.play();
					//判断是否震动
					if(SysValue.is_HaveVibrate.equals("true"))
						VibratorUtil.Vibrate(MbControlOneActivity.this, 100);
				}
				
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Shows offline only when TCP and UDP are both down; neiwang appears while only UDP is
	 * available; the switch follows road2 and the LED icon follows wifiLed.
	 */
	private void updataUi(){
		if(DeviceObj.is_OutLine && is_UdpOutLine){
			state.setText("离线");
			dian.setVisibility(View.GONE);
			wifiled.setVisibility(View.GONE);
			mbswitch.setBackgroundResource(R.drawable.icon_pm25in_green);
			neiwang.setVisibility(View.GONE);
		}else{
			if(DeviceObj.is_OutLine){
				neiwang.setVisibility(View.VISIBLE);
			}else{
				neiwang.setVisibility(View.GONE);
			}
			
			wifiled.setVisibility(View.VISIBLE);
			//左边的属性【开关1】
			if(DeviceObj.road2 == DeviceObj.STATE_CLOSE){
				state.setText("1路:关闭");
				dian.setVisibility(View.GONE);
				mbswitch.setBackgroundResource(R.drawable.icon_pm25in_green);
			}else{
				state.setText("1路:开启");
				dian.setVisibility(View.VISIBLE);
				mbswitch.setBackgroundResource(R.drawable.icon_pm25in_red);
			}
			//wifi灯的属性
			if(DeviceObj.wifiLed  == DeviceObj.WiFiLed_On){
				wifipic.setBackgroundResource(R.drawable.icon_wifiled_on);
			}else{
				wifipic.setBackgroundResource(R.drawable.icon_wifiled_off);
			}
		}
	}
	//发送TCP/UDP心跳命令，0是TCP，1是UDP
	private void sendHeartCmd(int dat){
		// Keeps the packet in the shared byt field, which checkSendCmd also overwrites.
		byt = MT7681Data.HeardBeat(Device.DeviceSn);
		if(dat == 0){
			Log.i(TAG, "---------TCP发送心跳命令--------");
			Tcp.getTcp().sendDataToMTK7681(byt);
		}else{
			Log.i(TAG, "---------UDP发送心跳命令--------");
			Udp.getUdp().sendUdpData("", byt, "Byte", WiFi.broadCastIP, DataCache.LanPort);
		}
	}
	//重新发送缓存的UDP控制命令
	private void UdpSendBufData(){
		Log.i(TAG, "----------------------------------------UDP没有控制到 再次控制--------");
		// Sends a copy of the first cmdBufLegth bytes, the packet that sendCmdToMt7681 saved.
		byte[] cmdb = new byte[cmdBufLegth];
		for (int i = 0; i < cmdBufLegth; i++) {
			cmdb[i] = cmdBuf[i];
		}
		Udp.getUdp().sendUdpData("", cmdb, "Byte", WiFi.broadCastIP, DataCache.LanPort);
	}
	//发送登录命令
	private void sendLoginCmd(){
		Log.i(TAG, "---------发送tcp登录命令--------");
		// Resetting the counter gives the new login a full 5 s before the tick reconnects.
		is_LoginServerTimer = 0;
		byte[] byt1 = MT7681Data.Login(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt1);	
		Log.i(TAG, "---------发送udp登录命令--------");
		// The same login packet also goes out as a LAN broadcast on DataCache.LanPort.
		Udp.getUdp().sendUdpData("", byt1, "Byte", WiFi.broadCastIP, DataCache.LanPort);
	}
	private void sendCmdToMt7681(byte[] dat){
		if(DeviceObj.is_OutLine){//UDP发送数据
			// Only the UDP path keeps a copy for resends, and dat must fit in the 100-byte cmdBuf;
			// TCP sends are not retried here.
			cmdBufLegth = dat.length;
			for (int i = 0; i < cmdBufLegth; i++) {
				cmdBuf[i] = dat[i];
			}
			Log.i(TAG, "---------UDP发送控制命令--------");
			Udp.getUdp().sendUdpData("", dat, "Byte", WiFi.broadCastIP, DataCache.LanPort);
		}else{//TCP发送数据
			Log.i(TAG, "---------TCP发送控制命令--------");
			Tcp.getTcp().sendDataToMTK7681(dat);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbcontroloneactivity);
		Log.i(TAG, "onCreate");
		Intent intent = this.getIntent();
		is_shareDevice = intent.getStringExtra("share");	//接收要显示的样式
		Device.DeviceSn = intent.getStringExtra("id");
		Device.DevicePname = intent.getStringExtra("name");
		Log.i(TAG, "Device.DeviceSn:"+Device.DeviceSn+"----------Device.DevicePname:"+Device.DevicePname);
		
		
		Tcp.getTcp().tHandler = han;//Tcp的handler句柄
		Tcp.getTcp().fristRecDate = 1;
		// Starts by assuming the server link is up, so the tick's UDP branch stays idle until a
		// DeviceOutLine message.
		DeviceObj.is_OutLine = false;
		Udp.getUdp().StartUdpRec();//开启udp
		
		//初始化各个控件
		initView();
		//timer只要开启一次，除非时间间隔改变了。要不没有必要每次开启一次。
		if(timer == null){
			// The TimerTask runs on the Timer's own thread, so it only posts message 1 and leaves
			// the work to han; the first tick comes after 500 ms.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					han.sendEmptyMessage(1);
				}
			}, 500,500);
		}
		
		//开启加载
		diyDialog = new DIYProgressDialog(this, han);
		diyDialog.startDIYProgressDialog();
		diyDialog.setMessage("正在获取数据");
		dian.setVisibility(View.GONE);
		is_shareDevice.equals("YES");
		//声音播放
		voicePlay = new VoicePlay(this);
		getSysSet();
		
	}
	private void getSysSet(){
		// Reads the "spark" preferences. A stored value shorter than 3 characters, including the
		// "NO" default for a missing key, is replaced by the matching SysValue.is_Back* value, and
		// later checks compare these values to "true".
		pres = getSharedPreferences("spark",MODE_PRIVATE);
		editor = pres.edit();
		SysValue.is_HaveVoice = pres.getString("SysValue.is_HaveVoice:", "NO");
		SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:", "NO");
		SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:", "NO");
		SysValue.is_ControlBack = pres.getString("SysValue.is_ControlBack:", "NO");
		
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
	VoicePlay voicePlay ;//声音播放
	private void initView(){
		//标题区域
		mb_bt1 = (Button)findViewById(R.id.mb_bt1);
		mb_bt1.setOnClickListener(listener);
		mb_share = (Button)findViewById(R.id.mb_share);
		mb_share.setOnClickListener(listener);
		dian = (TextView)findViewById(R.id.dian);
		//设备名称
		mb = (TextView)findViewById(R.id.mb);
		mb.setText(Device.DevicePname);
		//属性区域
		state = (TextView)findViewById(R.id.state);
		//开关的属性
		mbswitch = (RelativeLayout)findViewById(R.id.mbswitch);
		mbswitch.setOnClickListener(listener);
		// wifi灯的属性
		wifiled = (RelativeLayout)findViewById(R.id.wifiled);
		wifiled.setOnClickListener(listener);
		wifipic = (TextView)findViewById(R.id.wifipic);
		neiwang = (TextView)findViewById(R.id.neiwang);
		neiwang.setVisibility(View.GONE);
	}
	//控制命令发送
	private void checkSendCmd(){
		// Each press adds one to a per-channel counter, and an odd count at merge time means a net
		// change. Example: LED pressed twice and switch once gives SZwifilednum 2, SZled2num 1,
		// sendDataOnce 1, and a 3-byte cmds of 0x03, OBJ_road2, road2.
		if(SZpressFlag == 1){//500ms
			sendDataOnce = 0;
			//左边的开关数据
			SZtimetick ++;//首个按键按下
			// SZtimetick reaches 2 on the second tick after the last press, so the send waits 0.5
			// to 1 s.
			if(SZtimetick >= 2){//时间到了 开始数据整和
				SZpressFlag = 0;//数据已不是修改中
				if(SZled1num % 2 == 1)
					sendDataOnce ++;
				if(SZled2num % 2 == 1)
					sendDataOnce ++;
				if(SZled3num % 2 == 1)
					sendDataOnce ++;
				if(SZwifilednum % 2 == 1)
					sendDataOnce ++;
				
				// With only even counts every state is back where it started, so nothing is sent;
				// SZpressFlag is already 0, so the else branch clears the counters on the next
				// tick.
				if(sendDataOnce == 0){
					Tcp.recSocketTimeTick = 0;//清除接收数据的时间
				}else{
					is_HeartTimeNum = 0;
					// Three bytes per changed channel, in the order road1, road2, road3, wifiLed;
					// cmdlen points to the next triple.
					byte[] cmds = new byte[sendDataOnce * 3];
					int cmdlen = 0;
					//判断灯光1路数据是否修改过
					if(SZled1num % 2 == 1){//有修改
						cmds[cmdlen * 3 + 0] = 0x03;
						cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_road1; //地址1
						cmds[cmdlen * 3 + 2] = (byte)DeviceObj.road1;
						cmdlen++;
					}
					//判断灯光2路数据是否修改过
					if(SZled2num % 2 == 1){//有修改
						cmds[cmdlen * 3 + 0] = 0x03;
						cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_road2; //地址2
						cmds[cmdlen * 3 + 2] = (byte)DeviceObj.road2;
						cmdlen++;
					}
					//判断灯光3路数据是否修改过
					if(SZled3num % 2 == 1){//有修改
						cmds[cmdlen * 3 + 0] = 0x03;
						cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_road3; //地址3
						cmds[cmdlen * 3 + 2] = (byte)DeviceObj.road3;
						cmdlen++;
					}
					//判断wifiled数据是否修改过
					if(SZwifilednum % 2 == 1){//有修改
						cmds[cmdlen * 3 + 0] = 0x03;
						cmds[cmdlen * 3 + 1] = DeviceObj.OBJ_wifiLed; //wifi灯地址
						cmds[cmdlen * 3 + 2] = (byte)DeviceObj.wifiLed;
						cmdlen++;
					}
					//数据还原
					SZwifilednum = 0;
					SZled3num = 0;
					SZled2num = 0;
					SZled1num = 0;
					SZtimetick = 0;
					cmdNum++;
					Log.i(TAG, "发送数据-------次数-->"+ cmdNum);
					byt = MT7681Data.ControlMore(Device.DeviceSn, cmds);
					sendCmdToMt7681(byt);
				}
			}
		}else{//无修改操作
			// Keeps the counters at zero between batches.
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
		// From here both links report to this screen's handler; resetting the UDP flag and the
		// login state makes the tick wait for fresh replies.
		Udp.getUdp().tHandler = han;//单独弄个句柄
		is_UdpOutLine = true;
		Tcp.getTcp().tHandler = han;//接收的包在再handler里面处理
		is_LoginServer = false;
		is_LoginServerTimer = 0;
		//发送登录命令
		sendLoginCmd();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// Cancelling the timer stops message 1 from reaching han after the screen is gone.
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
