/*
 * Drives a three-channel switch device over a shared TCP link from one screen. onCreate copies the
 * device serial and name from the intent into static Device fields, makes the handler `han` the
 * link's receiver and starts a one-second tick; onStart rebuilds the switch rows and sends a
 * login. All events arrive through `han`: taps arrive as 256 (open) or 272 (close) with a channel
 * index 0–2 in arg1, the link's replies update the login flag and the rows, and the tick either
 * reconnects or sends heartbeats. Channel state lives in the static DeviceObj fields, which
 * updataUi copies into the list before refreshing the adapter.
 */
package com.spark.devicemb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.device.DeviceValue;
import com.spark.java.DIYProgressDialog;
import com.spark.java.EnCoded;
import com.spark.java.VibratorUtil;
import com.spark.main.DeviceShareActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MbControlMainActivity extends Activity{

	
	public  static final String TAG="MbControlMainActivity";
	ListView lvShow;
	private Context mContext;
	public static String showMSG="";
	
	/**
	 * True once the server has answered; while false the tick counts toward a reconnect, while
	 * true it counts toward a heartbeat.
	 */
	boolean is_LoginServer=false;
	/**
	 * Ticks since the last login was sent; reset by sendLoginCmd and on each reconnect.
	 */
	int is_LoginServerTimer=0;
	/**
	 * Ticks since the last heartbeat or control command.
	 */
	int is_HeartTimeNum=0;
	
	private TextView  airname , state ;   
	 private Button airclean_bt1 , airclean_gotosmartmode ;
	SwitchAdapter adapter ;
	ArrayList<SwitchInfo> list; 
	ListView ledlist;
	byte[]byt;
	DIYProgressDialog diyDialog;

	Timer timer;
	String  is_shareDevice="NO"; //share是判断分享标志位 是否分享设备来的

	/**
	 * Time of the last tap, accepted or rejected, used for the 300 ms tap filter.
	 */
	private long currentTimeGet =0;
	/**
	 * Time of the last "too fast" toast, so that toast shows at most once per 5 s.
	 */
	private long currentGet = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbcontrolmain);
		 Intent it=getIntent();
		 // Becomes null if the extra is missing; the click listener compares with "YES".equals,
		 // which treats null as not shared.
		 is_shareDevice=it.getStringExtra("share");
		mContext = this;
		/**获取设备信息**/
		Device.DeviceSn=it.getStringExtra("id");
		Device.DevicePname=it.getStringExtra("name");
		Log.i(TAG,"Device.DeviceSn:"+Device.DeviceSn+"----------Device.DevicePname:"+Device.DevicePname);
		/**设备默认在线**/
		DeviceObj.is_OutLine=false;
		// Must run before airname is used on the next line, since initView assigns it.
		initView();
		
		airname.setText(Device.DevicePname);
		
		
		
		Tcp.getTcp().tHandler=han;
		Tcp.getTcp().fristRecDate=1;
		// The timer thread only posts message 4660, so all tick work runs on the main thread
		// inside han; the first tick comes after 1 s, then one each second.
		timer = new Timer();  
        timer.schedule(new TimerTask() {  
            public void run() {  
            	han.sendEmptyMessage(4660);
            }  
        }, 1000, 1000);   
        
        
      
  	  // The dialog stays up until the handler gets DeviceOutLine or LoginServerOKReturn.
  	  diyDialog = new DIYProgressDialog(MbControlMainActivity.this, han);
    	diyDialog.startDIYProgressDialog();
   	  diyDialog.setMessage("正在获取数据");
	
	}
	

	/**
	 * Three rows, all off; indexes 0–2 match arg1 in messages 256/272 and road1–road3 in updataUi.
	 */
	private void  initDatas(  ){
		list = new ArrayList<SwitchInfo>(  );
		list.add(new SwitchInfo("第1路", false));list.add(new SwitchInfo("第2路", false));list.add(new SwitchInfo("第3路", false));
		
	}
	
	private void initView(    ){
        
        airclean_bt1 =(Button)findViewById(R.id.airclean_bt1);
        airclean_bt1.setOnClickListener(listener);
        airclean_gotosmartmode = (Button)findViewById(R.id.airclean_gotosmartmode);
        airclean_gotosmartmode.setOnClickListener(listener);
        airname = (TextView)findViewById(R.id.airname);
        state = (TextView)findViewById(R.id.state); 
        state.setText("");
        
	}
	
	/**
	 * Must follow initDatas, because the adapter is built around the current list, which updataUi
	 * later changes by index.
	 */
	private void initViews( ){
		
		lvShow = (ListView) findViewById(R.id.lvShow);
		lvShow = (ListView) findViewById(R.id.lvShow);
		adapter = new SwitchAdapter(mContext ,han ,list);
		lvShow.setAdapter(adapter);
	
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		  //在Activity销毁时 停止定时器，防止程序异常  
        if(timer != null){  
            // Stops the 4660 ticks, so no reconnect or heartbeat is started once the screen is
            // gone.
            timer.cancel();  
            timer = null;  
        }  
		// A link that still holds this screen's handler gets an idle one instead (not null: it
		// calls the handler from its threads unchecked), so it no longer keeps this screen.
		if (Tcp.getTcp().tHandler == han) Tcp.getTcp().tHandler = new Handler();
	  
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Puts han back as the link's receiver each time the screen becomes visible, then resets
		// the rows to off and logs in again; clearing is_LoginServer lets the tick reconnect if
		// the login gets no answer.
		Tcp.getTcp().tHandler=han;
		initDatas();
		initViews();
		//重连服务器
		is_LoginServer=false;
		sendLoginCmd();
	}
	
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// The cast holds only because the listener is attached just to the two buttons in
			// initView.
			Button btn =(Button)v;
			int id =btn.getId();
			switch(id){
				case R.id.airclean_bt1:
					Device.changeToDeviceControl=0;
					finish();
				break;
			
				case R.id.airclean_gotosmartmode:
		
				// A device received through sharing cannot be shared again; otherwise the phone,
				// password and serial are encoded and handed to the share screen.
				if("YES".equals(is_shareDevice)){	
					   han.sendEmptyMessage(18);
				}else{
					String st=EnCoded.enCodedData(Device.savephone, Device.savepwd, Device.DeviceSn);
					Intent intenm = new Intent(MbControlMainActivity.this ,DeviceShareActivity.class);	
					intenm.putExtra("share", st);
					startActivity(intenm);
				}
				break;
			
			}
			
		}
	};
	
	
	public boolean onKeyDown(int key ,  KeyEvent event){
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			Device.changeToDeviceControl=0;
			Log.i(TAG, "点击了返回->");
		}
		// Returning super keeps the normal back handling, which closes the screen.
		return super.onKeyDown(key ,event);
	}
	
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			//分享设备不能再分享
			case 18:
				Toast.makeText(getApplicationContext(), "该设备为分享设备,不能分享", Toast.LENGTH_SHORT).show();
				break;

			/**控制指令**/
			case 256:
				//300ms内的连续点击不处理
				if (System.currentTimeMillis()-currentTimeGet < 300) {
					currentTimeGet = System.currentTimeMillis();
					if (System.currentTimeMillis()-currentGet > 5000)
					{
						Toast.makeText(MbControlMainActivity.this, "主人，你点我太快了！", Toast.LENGTH_SHORT).show();
						currentGet = System.currentTimeMillis();
					}
					return;
				}
				currentTimeGet = System.currentTimeMillis();
				
				VibratorUtil.Vibrate(MbControlMainActivity.this, 50);
				// While offline the tap only vibrates; no state changes and nothing is sent.
				if(DeviceObj.is_OutLine==false)
				{
					switch(msg.arg1)
					{
					case 0:
						// The channel is marked open before the command goes out; the row is
						// redrawn only at the next updataUi.
						DeviceObj.road1=DeviceObj.STATE_OPEN;
						break;
					case 1:
						DeviceObj.road2=DeviceObj.STATE_OPEN;
						break;
					case 2:
						DeviceObj.road3=DeviceObj.STATE_OPEN;
						break;
					}
					doSendOpenCmd(msg.arg1);
				}
				break;

			case 272:
				if (System.currentTimeMillis()-currentTimeGet < 300) {
					currentTimeGet = System.currentTimeMillis();
					if (System.currentTimeMillis()-currentGet > 5000)
					{
						Toast.makeText(MbControlMainActivity.this, "主人，你点我太快了！", Toast.LENGTH_SHORT).show();
						currentGet = System.currentTimeMillis();
					}
					return;
				}
				currentTimeGet = System.currentTimeMillis();
				
				VibratorUtil.Vibrate(MbControlMainActivity.this, 50);
	
				if(DeviceObj.is_OutLine==false)
				{
					switch(msg.arg1)
					{
					case 0:
						DeviceObj.road1=DeviceObj.STATE_CLOSE;
						break;
					case 1:
						DeviceObj.road2=DeviceObj.STATE_CLOSE;
						break;
					case 2:
						DeviceObj.road3=DeviceObj.STATE_CLOSE;
						break;
					}
					doSendCloseCmd(msg.arg1);
				}
				break;
 

			//定时器每秒触发
			case 4660:

				if(is_LoginServer==false)
				{
					
						is_LoginServerTimer++;
						
						// Example: with no answer, ticks 1–4 only count, and tick 5 closes and
						// reopens the link and resets the count, so a reconnect is tried every 5
						// s.
						if(is_LoginServerTimer>=5)
						{
							Log.i(TAG,"重新链接-------------");
							is_LoginServerTimer=0;
							Tcp.getTcp().stopTcp();
							Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
						}
						
				}else
				{
					is_HeartTimeNum++;
					// A heartbeat goes out every 10 ticks (10 s); any control command resets the
					// counter to 0.
					if(is_HeartTimeNum>=10)
					{
						is_HeartTimeNum=0;
						sendHeartCmd();
					}
				}
				
				
			
				break;
				
			case Define.UsedBackData://服务器连接成功
				
				
				  
				// Any data reply is taken as proof that the link works: the rows are redrawn from
				// DeviceObj and the login flag is set, which stops the reconnect count.
				updataUi();
							  
		  		state.setText(" ");
		  		is_LoginServer = true;
		  		
		  		updataUi();
				
				
				
				break;

				
			case Define.DeviceOutLine:
				
		  		state.setText("离线");
		  		Log.i(TAG,"离线啦");
		  		//离线设备      开关设备全部关闭
				DeviceObj.road1=DeviceObj.STATE_CLOSE;
				DeviceObj.road2=DeviceObj.STATE_CLOSE;
				DeviceObj.road3=DeviceObj.STATE_CLOSE;
				DeviceObj.is_OutLine=true;
				updataUi();
				
			
				is_LoginServer=true;
				
				
				
				
				
				diyDialog.stopDIYProgressDialog();
				
		
					
				break;
				
			case Define.ConnectServerOKReturn://服务器连接成功，发登录命令
			
				
				
				// sendLoginCmd resets the reconnect counter, giving the login 5 ticks to be
				// answered.
				sendLoginCmd();
				
		  		state.setText(" ");
		  		// The link is open but the login is not answered yet, so the 4660 tick reconnects
		  		// if no answer arrives within 5 ticks.
		  		is_LoginServer = false;
		  		
	
				
				
				
				break;
				
			case Define.LoginServerOKReturn://心跳收到应答
			
				
			
				
				// Clearing the heartbeat count delays the next heartbeat by a full 10 ticks from
				// this answer.
				is_LoginServer=true;
				is_HeartTimeNum=0;
				
				updataUi();
				
				
				state.setText(" ");
				
			
				diyDialog.stopDIYProgressDialog();
				
				
				
				break;
		
			
			}
			
		};
	};
		
	/**
	 * 打开命令
	 * @param roadId
	 */
	private void doSendOpenCmd(int roadId) {
		switch (roadId) {
		case 0:
			DeviceValue.objID = DeviceObj.OBJ_road1;
			Log.i(TAG, "打开第1路");
			break;

		case 1:
			DeviceValue.objID = DeviceObj.OBJ_road2;
			Log.i(TAG, "打开第2路");
			break;

		case 2:
			DeviceValue.objID = DeviceObj.OBJ_road3;
			Log.i(TAG, "打开第3路");
			break;
		}
		// Fills the static DeviceValue fields before sendControlCmd builds the packet; the value 2
		// here is for open, 1 in doSendCloseCmd is for close.
		DeviceValue.objlength = 3;
		DeviceValue.objValue = 2;
		sendControlCmd();
	}
	
	/**
	 * 关闭命令
	 * @param roadId
	 */
	
	private void doSendCloseCmd(int roadId) {
		switch (roadId) {
		case 0:
			DeviceValue.objID = DeviceObj.OBJ_road1;
			Log.i(TAG, "打开第1路");
			break;

		case 1:
			DeviceValue.objID = DeviceObj.OBJ_road2;
			Log.i(TAG, "打开第2路");
			break;

		case 2:
			DeviceValue.objID = DeviceObj.OBJ_road3;
			Log.i(TAG, "打开第3路");
			break;
		}
		DeviceValue.objlength = 3;
		DeviceValue.objValue = 1;
		sendControlCmd();
	}
	
	/**
	 * 更新UI
	 */
	private void updataUi() {
		
		// Each channel is compared against both states, so a value that is neither open nor closed
		// leaves its row unchanged; the list must hold three rows.
		if(DeviceObj.road1==DeviceObj.STATE_OPEN)  list.get(0).setTrunOn(true);
		
		if(DeviceObj.road1==DeviceObj.STATE_CLOSE)  list.get(0).setTrunOn(false);
		if(DeviceObj.road2==DeviceObj.STATE_OPEN)  list.get(1).setTrunOn(true);
		
		if(DeviceObj.road2==DeviceObj.STATE_CLOSE)  list.get(1).setTrunOn(false);
		if(DeviceObj.road3==DeviceObj.STATE_OPEN)  list.get(2).setTrunOn(true);
		
		if(DeviceObj.road3==DeviceObj.STATE_CLOSE)  list.get(2).setTrunOn(false);	
		
			adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * 发送查询指令
	 */
	private void sendQueryCmd() {
		Log.i(TAG, "---------发送查询命令--------");
		byt = MT7681Data.QueryData(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
		
	}
	
	/**
	 * 发送控制命令
	 */
	
	private void sendControlCmd() {
		Log.i(TAG, "---------发送控制命令--------");
		// A control command counts as traffic, so the next heartbeat waits 10 ticks from now;
		// pressKeyTime records the send time on the link.
		is_HeartTimeNum=0;
		Tcp.getTcp().pressKeyTime=System.currentTimeMillis();
		byt = MT7681Data.Control(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
	}
	
	/**
	 * 发送心跳命令
	 */
	private void sendHeartCmd() {
		Log.i(TAG, "---------发送心跳命令--------");
		byt = MT7681Data.HeardBeat(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
	}
	
	/**
	 * 发送登录命令
	 */
	private void sendLoginCmd() {
		Log.i(TAG, "---------发送登录命令--------");
		// Restarts the 5-tick window in which the login must be answered before the tick
		// reconnects.
		is_LoginServerTimer=0;
		byte[] byt=MT7681Data.Login(Device.DeviceSn);
		Tcp.getTcp().sendDataToMTK7681(byt);
	}
	
}
