/*
 * Shows one device's three pages (list, group, other) in a ViewPager with a tab bar, and keeps the
 * shared TCP link to the device server alive while the screen exists. onCreate puts the intent's
 * serial and name into static Device fields, makes the handler the link's callback, builds the
 * pages and shows a progress dialog. onStart starts a 500 ms timer that posts message 4660 and
 * sends a login. The handler answers server replies by refreshing the list page and closing the
 * dialog. On each tick it counts login wait, heartbeat interval and receive silence, and
 * reconnects when a limit passes.
 */
package com.spark.devicehost;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import com.spark.main.DeviceShareActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//列表主页面
public class HostControlMainFragmentActivity extends FragmentActivity implements OnClickListener{
	
	public  static final String TAG = "MbControlOneActivity";
	

	
	/**
	 * Overwritten in onCreate by the intent's "share" extra; only exactly "YES" hides the share
	 * button.
	 */
	String is_shareDevice ="NO";
 
	
	private TextView host;
	private Button host_bt1;
	private Button host_share;

	private ViewPager viewpager;
	
	private RelativeLayout devicelist;
	private RelativeLayout devicegroup;
	private RelativeLayout deviceother;
	
	private TextView devicelist_icon;
	private TextView devicegroup_icon;
	private TextView deviceother_icon; 

	private TextView devicelist_value;
	private TextView devicegroup_value;
	private TextView deviceother_value;
	
	private HostDevice1ListFragment mHostDeviceListFragment; 
	private HostDevice2GroupFragment mHostDeviceGroupFragment;
	private HostDevice3OtherFragment mHostDeviceOtherFragment; 
	

	private List<Fragment> mFragments;
	private FragmentPagerAdapter mAdapter;
	
	
	
	
	/**
	 * Holds the last heartbeat packet built by sendHeartCmd.
	 */
	byte[] byt;
    /**
     * Counts 500 ms ticks spent waiting for a login reply; at 10 the link is reopened, and
     * sendLoginCmd resets it.
     */
    int is_LoginServerTimer = 0;
    int is_HeartTimeNum = 0;
    /**
     * Chooses what each tick does: false counts toward a reconnect, true counts toward the next
     * heartbeat.
     */
    boolean is_LoginServer = false;
	
    DIYProgressDialog diyDialog;
    /**
     * Refreshes only the list page, whichever tab is showing.
     */
    private void updataUi(){
    	Log.i(TAG, "---------更新界面--------");
    	mHostDeviceListFragment.upDateUI();
    }
    
    private void sendHeartCmd(){
    	Log.i(TAG, "---------发送心跳命令--------");
			// The packet is built from the static serial set in onCreate.
			byt = MT7681Data.HeardBeat(Device.DeviceSn);
			Tcp.getTcp().sendDataToMTK7681(byt);
    }
    
    private void sendLoginCmd(){
    	Log.i(TAG, "---------发送登录命令--------");
    	// Each login attempt gets a fresh 10-tick window, including the one sent after a
    	// reconnect.
    	is_LoginServerTimer = 0;
    	Tcp.getTcp().sendDataToMTK7681(MT7681Data.Login(Device.DeviceSn));
    }
    
	@SuppressLint("HandlerLeak")
	Handler han = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			 case Define.UsedBackData:
				 updataUi();
				 // A data reply also counts as logged in, so heartbeats start even without an
				 // explicit login reply.
				 is_LoginServer = true;
				 break;
			 case Define.LoginServerOKReturn:
				 
				 is_LoginServer = true;
				 // Restarting the heartbeat count gives a full 30 ticks before the first
				 // heartbeat.
				 Tcp.heartTimeTick = 0;
				 updataUi();
				 diyDialog.stopDIYProgressDialog();
				 break;	
			 // Sent after a connect succeeds, including the reconnects made in the tick below, so
			 // every new connection logs in again.
			 case Define.ConnectServerOKReturn:
				 
				// 发送登录服务器数据到软件头
				 sendLoginCmd();

				 break;
			 case Define.DeviceOutLine:
				 Log.i(TAG, "离线啦");
				 DeviceObj.is_OutLine = true;
				 // Offline is also treated as logged in, which stops the reconnect countdown and
				 // closes the dialog so the offline state is shown.
				 is_LoginServer = true;
				 updataUi();
				 diyDialog.stopDIYProgressDialog();
				 break;
			 case Define.TCPControlOk:
				 
				 // The toast appears only when the flag string equals "true".
				 if(SysValue.is_ControlBack.equals("true")){
					 Toast.makeText(getApplicationContext(), "控制成功", Toast.LENGTH_SHORT).show(); 
				 }
				 break;
			 
			 
			 // Timer tick posted by onStart every 500 ms.
			 case 4660:
				 if(!is_LoginServer){
					 is_LoginServerTimer++;
					 // At 500 ms per tick, 10 ticks without a login reply is about 5 s, after
					 // which the link is stopped and reopened to ServerInfo.
					 if(is_LoginServerTimer >= 10){
						 Log.i(TAG, "重新链接-------------");
						 is_LoginServerTimer = 0;
						 Tcp.getTcp().stopTcp();
						 Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
					 }
				 }else{
					 is_LoginServerTimer = 0;
					 //处理心跳数据
					 Tcp.heartTimeTick++;
						// 30 ticks of 500 ms send one heartbeat about every 15 s.
						if (Tcp.heartTimeTick >= 30) {
							Tcp.heartTimeTick = 0;
							sendHeartCmd();
						}
				 }
				
				//处理接收数据无反馈、时算心跳数据
				 Tcp.recSocketTimeTick++;
				 // This count grows on every tick, logged in or not; past 100 (the 101st tick,
				 // about 50 s) the link is torn down and reopened.
				 if(Tcp.recSocketTimeTick > 100){
					
					 Tcp.recSocketTimeTick = 0;
					 Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
					 // Restarts the login window for the new connection.
					 is_LoginServerTimer = 0;
					 Tcp.getTcp().stopTcp();
					 Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
				 }
				 if(Tcp.recSocketTimeTick % 2 == 0){
				 }

				 break;
			default:
			 break;
			}
		}
	};	
	/**
	 * Tab bar clicks go to this activity's onClick, which selects the matching page.
	 */
	private void initEvent()
	{
		devicelist.setOnClickListener(this);
		devicegroup.setOnClickListener(this);
		deviceother.setOnClickListener(this);
	}
	  /**
	   * Handles the header buttons; back clears Device.changeToDeviceControl and closes the
	   * screen.
	   */
	  private OnClickListener listener=new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  switch (v.getId()) {
			case R.id.host_bt1:
				Device.changeToDeviceControl = 0;
				finish();
				break;
			case R.id.host_share:
				Intent intent = new Intent(HostControlMainFragmentActivity.this, DeviceShareActivity.class);
				// The share payload is encoded from Device.savephone, Device.savepwd and
				// Device.DeviceSn and passed on as the "share" extra.
				String s = EnCoded.enCodedData(Device.savephone, Device.savepwd, Device.DeviceSn);
				intent.putExtra("share", s);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消标题栏
		setContentView(R.layout.activity_hostcontrolmain);
		Log.i(TAG, "onCreate");
		
		Intent i = getIntent();
		// Serial and name go into static Device fields that the login, heartbeat and share code
		// read.
		is_shareDevice = i.getStringExtra("share");
		Device.DeviceSn = i.getStringExtra("id");
		Device.DevicePname = i.getStringExtra("name");
		Log.i(TAG, "Device.DeviceSn:" + Device.DeviceSn + "----------Device.DevicePname:" + Device.DevicePname);
		
		// Replies from the link arrive in han from here on.
		Tcp.getTcp().tHandler = han;
		Tcp.getTcp().fristRecDate = 1;
		// A new screen starts as online until a DeviceOutLine message says otherwise.
		DeviceObj.is_OutLine = false;
		
		initView();
		initEvent();
		
		// 初始化状态为程序第一个界面
		setSelect(0);
		host.setText(Device.DevicePname);
		
		// The dialog stays up until a login reply or an offline message stops it.
		diyDialog = new DIYProgressDialog(this, han);
		diyDialog.startDIYProgressDialog();//开始菊花
		diyDialog.setMessage("正在获取数据");
		
		//分享的设备隐藏分享按钮
		if(is_shareDevice.equals("YES")){
			// Only an extra of exactly "YES" hides the share button.
			host_share.setVisibility(View.GONE);
		}
		
		
		
	}
	/**
	 * 初始化内控件
	 */
	private void initView()
	{
		host_bt1 = (Button) findViewById(R.id.host_bt1);
		host_bt1.setOnClickListener(listener);
		host_share = (Button) findViewById(R.id.host_share);
		host_share.setOnClickListener(listener);
		host = (TextView) findViewById(R.id.host);
		
		viewpager =  (ViewPager) findViewById(R.id.id_viewpager);
		
		devicelist =  (RelativeLayout) findViewById(R.id.devicelist);
		devicegroup =  (RelativeLayout) findViewById(R.id.devicegroup);
		deviceother =  (RelativeLayout) findViewById(R.id.deviceother);
		
		
		devicelist_icon = (TextView) findViewById(R.id.devicelist_icon);
		devicegroup_icon = (TextView) findViewById(R.id.devicegroup_icon);
		deviceother_icon = (TextView) findViewById(R.id.deviceother_icon);
		
		devicelist_value = (TextView) findViewById(R.id.devicelist_value);
		devicegroup_value = (TextView) findViewById(R.id.devicegroup_value);
		deviceother_value = (TextView) findViewById(R.id.deviceother_value);
		
		 // Insertion order fixes the page indices 0, 1 and 2 used by setSelect and setTab.
		 mFragments = new ArrayList<Fragment>();
		 
		 mHostDeviceListFragment = new HostDevice1ListFragment();
		 mHostDeviceGroupFragment = new HostDevice2GroupFragment();
		 mHostDeviceOtherFragment = new HostDevice3OtherFragment();
		 
		 mFragments.add(mHostDeviceListFragment);
		 mFragments.add(mHostDeviceGroupFragment);
		 mFragments.add(mHostDeviceOtherFragment);
		 
		 mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

				@Override
				public
				int getCount() {
					return mFragments.size();
				}

				@Override
				public
				Fragment getItem(int arg0) {
					return mFragments.get(arg0);
				}
				//主要是用于处理Adapter，在其中说明了如果Adapter没有change的话无需进行任何处理，
				//但是如果Adapter change的话就需要清除原先的Fragment，并重新读取新的Adapter 
				 @Override
				    public int getItemPosition(Object object) {
				        // POSITION_NONE makes every notifyDataSetChanged treat each page as
				        // removed, so the pager rebuilds their views.
				        return FragmentPagerAdapter.POSITION_NONE;
				    }

			};
		
			viewpager.setAdapter(mAdapter);
			viewpager.setOnPageChangeListener(new OnPageChangeListener() {   
	            @Override   
	            public void onPageSelected(int arg0) { 
	            	// Reads the pager's current page, then re-highlights the tab and refreshes the
	            	// list page.
	            	int currentItem = viewpager.getCurrentItem(); 
	            	setTab( currentItem );  
	            	updataUi();
	            }  
	            @Override   
	            public void onPageScrolled(int arg0, float arg1, int arg2) {   
	  
	            }  
	  
	            @Override   
	            public void onPageScrollStateChanged(int arg0) {   
	  
	            }           
	        });
       
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.devicelist:
			setSelect(0);
			break;
		case R.id.devicegroup:
			setSelect(1);
			break;
		case R.id.deviceother:
			setSelect(2);
			break;
		default:
			break;
		}
		
	}
	/**
	 * 根据点击按钮效果 ， 初始化对应Fragment
	 */
	private void setSelect(int i) {
		// Highlighting first, then moving the pager, fires onPageSelected for a page change, which
		// highlights again and refreshes the list.
		setTab(i);

		viewpager.setCurrentItem(i);
	}
	
	private void setTab(int i) {
		// All three tabs are dimmed first so only one stays lit; an index outside 0 to 2 leaves
		// all of them white.
		resetImg();
		// 把图片设置为亮的
		// 把文字设置为选中色
		switch (i) {
		case 0:
			devicelist_icon.setBackgroundResource(R.drawable.icon_devicelist_ea8010);
			devicelist_value.setTextColor(Color.parseColor("#ea8010"));
			break;
		case 1:
			devicegroup_icon.setBackgroundResource(R.drawable.icon_devicegroup_ea8010);
			devicegroup_value.setTextColor(Color.parseColor("#ea8010"));
			break;
		case 2:
			deviceother_icon.setBackgroundResource(R.drawable.icon_deviceother_ea8010);
			deviceother_value.setTextColor(Color.parseColor("#ea8010"));
			break;
		default:
			
			break;
		}
	}
	/**
	 * 切换图片至暗
	 */

	private void resetImg() {
//		将全部图片变为暗色
//		将字体设置为未选中色
		devicelist_icon.setBackgroundResource(R.drawable.icon_devicelist_white);
		devicegroup_icon.setBackgroundResource(R.drawable.icon_devicegroup_white);
		deviceother_icon.setBackgroundResource(R.drawable.icon_deviceother_white);
		
		devicelist_value.setTextColor(Color.parseColor("#ffffff"));
		devicegroup_value.setTextColor(Color.parseColor("#ffffff"));
		deviceother_value.setTextColor(Color.parseColor("#ffffff"));
	}
	
	/**
	 * Forces the pager to rebuild its pages through POSITION_NONE.
	 */
	public void notifyChange() {  
	        mAdapter.notifyDataSetChanged();  
	}  	
	
	/**
	 * Created only while null and cancelled only in onDestroy, so it keeps ticking after onStop
	 * and a restart reuses it.
	 */
	Timer timer;
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		Tcp.getTcp().tHandler = han;
		// Each start counts toward a reconnect again until a reply marks the screen logged in.
		is_LoginServer = false;
		is_LoginServerTimer = 0;
		if (timer == null) {
			timer = new Timer();
			// First tick after 500 ms, then one every 500 ms.
			timer.schedule(new TimerTask() {
				public void run() {

					// Runs on the Timer thread; posting moves the work onto han's thread.
					han.sendEmptyMessage(4660);
				}
			}, 500, 500);

		}
		sendLoginCmd();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// Stops the ticks, so no more reconnects or heartbeats come from this screen.
		if (timer != null) {
			timer.cancel();
			timer = null;
			Log.i(TAG, "timer.cancel()");
		}
		// A link that still holds this screen's handler gets an idle one instead (not null: it
		// calls the handler from its threads unchecked), so it no longer keeps this screen.
		if (Tcp.getTcp().tHandler == han) Tcp.getTcp().tHandler = new Handler();
	}
	

}
