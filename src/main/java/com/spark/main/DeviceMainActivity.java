/*
 * Main device-list screen: it keeps a TCP link to the server alive, loads the user's own and
 * shared devices over HTTP, and shows them in a swipe list that opens the matching control screen.
 * One Handler, han, is the hub: a one-second Timer posts 0x1234 ticks that drive reconnects and
 * heartbeats, and HttpThread and Tcp are given han when they are set up, while the result cases
 * refresh the list or start the next step. The shared-device chain fetches one device at a time:
 * doGetShareDevice starts it, getOtherDeviceHandle fetches one entry, and the success and fail
 * cases step to the next index. The device lists are static fields on Device, so the adapter, the
 * heartbeat and the click handlers all read the same lists. Two broadcast receivers restart the
 * TCP link on network or Wi-Fi changes and stop or resume it with the screen lock.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.slidingmenu.lib.SlidingMenu;
import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.deviceairpurifier.AirpurifierControlMainActivity;
import com.spark.deviceairpurifier.AirpurifierTiponControlMainActivity;
import com.spark.devicecup.CupControlMainActivity;
import com.spark.devicehost.HostControlMainFragmentActivity;
import com.spark.devicemb.MbControlOneActivity;
import com.spark.devicemb.MbControlThreeActivity;
import com.spark.devicemb.MbControlTwoActivity;
import com.spark.devicesocket.SocketControlMainActivity;
import com.spark.http.HttpThread;
import com.spark.iosdialog.ActionSheetDialog;
import com.spark.java.ActivityList;
import com.spark.java.DIYProgressDialog;
import com.spark.java.EnCoded;
import com.spark.left.MenuLeftFragment;
import com.spark.smarthome.R;
import com.spark.swipemenulistview.SwipeMenu;
import com.spark.swipemenulistview.SwipeMenuCreator;
import com.spark.swipemenulistview.SwipeMenuItem;
import com.spark.swipemenulistview.SwipeMenuListView;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceMainActivity extends FragmentActivity {
	
	public static final String TAG = "DeviceMainActivity";
	public static boolean is_RecEnable =true;

	//--------------------------左侧菜单声明--------------------------------
	MenuLeftFragment leftMenuFragment; 		//菜单栏
	SlidingMenu Slidingmenu;               //菜单主类引用
	
	//--------------------------主界面的按钮声明--------------------------------
	private Button device_bt1 = null;		           //菜单
    private Button device_bt2 = null;		           //添加
    
    //--------------------------主界面列表控件声明----------------------------------------
    private SwipeMenuListView mListView;
    
    //-------------------------其他对象声明---------------------------------------------
    Timer timer;                               //TCP连接检查和心跳的定时器
    /**
     * Position of the row last chosen for deletion in the swipe menu; it is set before the delete
     * request goes out.
     */
    int itemPostion=0;
    DIYProgressDialog diyDialog;
    boolean is_ConnectServer =false;           //是否已连接服务器
    /**
     * Counts one-second timer ticks: toward a reconnect while not connected, toward the next
     * heartbeat once connected; it is reset to 0 each time either fires.
     */
    int is_LoginServerTimer =0;
    /**
     * Round-robin index into Device.listItemAll that chooses which device receives the next
     * heartbeat.
     */
    int heardNum=0;
    /**
     * Mirrors whether the sliding menu is open, kept by the open and close listeners so that Back
     * can close the menu instead of leaving the screen.
     */
    boolean is_openSliding =false;
    SharedPreferences pres;
    
    //-----------------------适配器对象声明-----------------------------------------------
    SimpleAdapter  adapter;
    
    //--------------------------------HTTP的通信-------------------------------------------
    HttpThread httpThread;
    
    /**
     * Built with the no-argument constructor in a field initializer, so it binds to the Looper of
     * the thread constructing the activity, the main thread; every case below therefore runs on
     * the UI thread and may touch views.
     */
    @SuppressLint("HandlerLeak")
	Handler han =new Handler()
	{
		@Override
		public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		switch(msg.what)
    		{
    		    // With the 1000 ms schedule, reaching 10 here means about ten ticks without
    		    // ConnectServerOKReturn. stopTcp comes first so the old link is closed before the
    		    // new connect starts.
    		    case 0x1234:            //Tcp长连接的定时器---连续10次没有连接服务器成功，就重新连接
    		    	if(is_ConnectServer ==false)
    		    	{
    		    		is_LoginServerTimer++;
    		    		if(is_LoginServerTimer >=10)
    		    		{
    		    			is_LoginServerTimer =0;
    		    			Log.i(TAG, "5秒没有连接成功，重新连接");
    		    			Tcp.getTcp().stopTcp();                 //关闭TCP
    		 			    Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
    		    		}
    		    	}
    		    	else
    		    	{
    		    		is_LoginServerTimer++;
    		    		// Once connected, the same counter paces heartbeats, one every 30 ticks,
    		    		// each sent to the next device in turn by sendHeartCmd.
    		    		if(is_LoginServerTimer >=30)//-----------30秒发送一次心跳-----------
    		    		{
    		    			is_LoginServerTimer =0;
    		    			sendHeartCmd();	  
    		    		}
    		    	}
    		    	
    		    	// Runs on every tick, connected or not; when Tcp.recSocketTimeTick passes 70
    		    	// (the 71st tick without it going back to 0) the link is rebuilt and the login
    		    	// counter cleared so the 10-tick retry count starts over.
    		    	Tcp.recSocketTimeTick++;
    		    	if(Tcp.recSocketTimeTick >70)
    		    	{
    		    		Tcp.recSocketTimeTick =0;
    		    		Log.i(TAG, "太长时间没有收到数据了------重新链接-------------");
    		    		is_LoginServerTimer =0;
		    			Tcp.getTcp().stopTcp();                 //关闭TCP
		 			    Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
    		    	}
    		    	break;
    		    	
    		    case 6144:          //添加设备
    		    	Intent intent11 =new Intent(DeviceMainActivity.this,DeviceAddNewDevice.class);
					startActivity(intent11);//-----进入下一个界面
    		    	break;
    		    	
    		    case 6145:          //添加分享设备
    		    	Intent intent131 =new Intent(DeviceMainActivity.this,DeviceAddShareDevice.class);
					startActivity(intent131);//-----进入下一个界面
    		    	break;
	    		    
    		    // Reads the encoded entry stored under "ShareDevice:<index>", e.g. "ShareDevice:0"
    		    // for the first one, and starts its fetch; if the key is missing the default "NO"
    		    // is passed on as is.
    		    case 17476:           //获取分享设备
    		    	String aa =pres.getString("ShareDevice:"+getDeviceNum, "NO");
    		    	Log.i(TAG, String.valueOf(getDeviceNum));
    		    	getOtherDeviceHandle(aa);  //直接调用函数
    		    	break;
    		    	
    		    // After each result the index advances and the next entry is fetched only while it
    		    // stays below OtherDeviceNum; e.g. with ShareNum 2 the chain fetches indices 0 and
    		    // 1 and stops when the index reaches 2. The list is refreshed after each success,
    		    // so shared devices appear one by one.
    		    case Define.HttpLoginOtherSuccess:         //获得分享设备，继续获取下一个分享
    		    	Log.i(TAG, "------------获得分享设备----");
    		    	doUpdateUI(); 
    		    	getDeviceNum++;
	    	 		 if(getDeviceNum<OtherDeviceNum)
	    	 		 {
			    			String aa2 =pres.getString("ShareDevice:"+getDeviceNum, "NO");
			    			Log.i(TAG, String.valueOf(getDeviceNum));
			    			getOtherDeviceHandle(aa2);  //直接调用函数	 
	    	 		 }
    		    	break;
    		    	
    		    // A failed fetch skips that entry but still advances the index, so one bad entry
    		    // does not stop the rest of the chain.
    		    case Define.HttpLoginOtherFail:         //获取下一个分享
    		    	getDeviceNum++;
	    	 		 if(getDeviceNum<OtherDeviceNum)
	    	 		 {
			    			String aa3 =pres.getString("ShareDevice:"+getDeviceNum, "NO");
			    			Log.i(TAG, String.valueOf(getDeviceNum));
			    			getOtherDeviceHandle(aa3);  //直接调用函数	 
	    	 		 }
    		    	
    		    	break;
    		    	
    		    // Retries the login with the saved phone and password after a one-second pause;
    		    // the pause runs on the thread handling this message.
    		    case Define.HttpLoginFail:
    		    	Log.i(TAG, "------------登录失败------");
    		    	try {
    					Thread.sleep(1000);
    					httpThread.doLogin(Device.savephone, Device.savepwd);
    					Log.i(TAG, "------------重新获取------");
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    		    	break;
    		    	
    		    case 13108:           //删除设备成功
    		    	doUpdateUI(); 
    		    	Toast.makeText(getApplicationContext(), "删除设备成功", Toast.LENGTH_SHORT).show();
    		    	break;
    		    	
    		    case 38144:           //删除设备成功
    		    	doUpdateUI();
    		    	Toast.makeText(getApplicationContext(), "删除设备成功", Toast.LENGTH_SHORT).show();
    		    	break;
    		    
    		    case 38145:           //删除设备失败
    		    	Toast.makeText(getApplicationContext(), "删除设备失败", Toast.LENGTH_SHORT).show();
    		    	break;
    		    	
    		    case 0x3333:          //分享设备不支持修改昵称
    		    	Toast.makeText(getApplicationContext(), "分享设备不支持修改昵称", Toast.LENGTH_SHORT).show();
    		    	break;
    		    	
    		    // A completed login reloads the list and restarts the shared-device chain from
    		    // index 0.
    		    case Define.HttpLoginSuccess:
    		    	doUpdateUI();
    		    	doGetShareDevice();
    		    	break;
    		    	
    		    // Closes the "connecting" dialog opened in onCreate and switches the tick logic
    		    // from reconnect counting to heartbeat pacing.
    		    case Define.ConnectServerOKReturn:           //连接服务器成功
    		    	diyDialog.stopDIYProgressDialog();
    		    	is_ConnectServer =true;
    		    	break;
    		    	
    		    // Sent from onStart when a list is empty: reloads the saved phone and password
    		    // from preferences (default "NO") into Device and logs in again.
    		    case 21845:         //设备数量为0，重新登录获取
    		    	Log.i(TAG, "设备数量变成了0，重新获取看看");
	    		    Device.savephone = pres.getString("login.phone", "NO");
					Device.savepwd = pres.getString("login.pass", "NO");
					httpThread.doLogin(Device.savephone,Device.savepwd);
					break;
					
    		}
    	}
	};
	
	/**
	 * 获取其它设备
	 */
	private void getOtherDeviceHandle(final String cod)
	{
    	    // Runs the decode and the HTTP call off the main thread. deCodeData fills the static
    	    // EnCoded fields that the next line reads, so both steps stay in the same run; the
    	    // chain moves on when han receives HttpLoginOtherSuccess or HttpLoginOtherFail.
    	    new Thread()
    		{
    	    	public void run() 
    	    	{
    	    		try {
    	    	    	         EnCoded.deCodeData(cod);
    	    			 					httpThread.doLoginOther(EnCoded.EnCodedphone, EnCoded.EnCodedpwd,EnCoded.EnCodedsn);
    	    				} catch (Exception e) {
    	    					e.printStackTrace();
    	    				}
    	    	   }
    	 }.start();
	}
	

	/**
	 * Index of the shared device being fetched; OtherDeviceNum holds the stored count and is the
	 * chain's upper bound.
	 */
	int getDeviceNum;
	int OtherDeviceNum =0;
	/**
	 * 获取分享设备函数
	 */
	private void doGetShareDevice()
	{
	         // Count stored under "ShareNum"; 0 when the key is absent, and then nothing is
	         // fetched.
	         OtherDeviceNum = pres.getInt("ShareNum", 0);//分享设备的个数		 		
	 		 Log.i(TAG, "------------------分享设备数量是:"+OtherDeviceNum);
	 		 if(OtherDeviceNum>0)
	 		 {
	 			getDeviceNum=0;
	 			// Only the first fetch is queued here; each later one is started by the result
	 			// cases in han.
	 			han.sendEmptyMessage(17476);
	 		 }
	}
	

	
	/**
	 * 心跳包
	 */
	private void sendHeartCmd()
	{
	    // With no devices there is nothing to address, so no heartbeat is sent and heardNum stays
	    // put.
	    if(Device.listItemAll.size()==0)
	    {
	    	return ;
	    }
	    // The index advances before use and wraps at the list size; e.g. with three devices and
	    // heardNum at 0, successive calls pick indices 1, 2, 0, 1. The heartbeat is built from the
	    // chosen device's tvSn.
	    heardNum++;
		if(heardNum>=Device.listItemAll.size())
		{
			heardNum=0;
		}		
		String temp=(String)Device.listItemAll.get(heardNum).get("tvSn");	
	    Log.i(TAG, "---------发送心跳命令--------");
	    Tcp.getTcp().sendDataToMTK7681(MT7681Data.HeardBeat(temp));
		
	}
	
	
	@Override
	@SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicemain);
        
        // Starts from empty lists so entries from an earlier session are not shown before the new
        // login fills them.
        Device.listItemAll.clear();
        Device.listItemOther.clear();
        
        Device.changeToDeviceControl=1;
        
		// The dialog stays up until ConnectServerOKReturn arrives through han.
		diyDialog =new DIYProgressDialog(this,han);
		diyDialog.startDIYProgressDialog();
		diyDialog.setMessage("正在连接服务器");
		
        is_ConnectServer =false;
        is_LoginServerTimer =0;
        
        // Tcp reports back through this handler, so it is set before the connect starts.
        Tcp.getTcp().tHandler =han;
        Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
        
        Log.i(TAG, "onCreate");
        httpThread =new HttpThread(this,han);
        ActivityList.list.add(this);
        // pres must exist before doGetShareDevice below and before any handler case that reads
        // preferences; queued messages run only after onCreate returns, since han shares the main
        // thread.
        pres = this.getSharedPreferences("spark", Context.MODE_PRIVATE);
        
		// viewInit creates mListView and the adapter that doUpdateUI notifies, and the swipe setup
		// needs mListView, so this order is required.
		DeviceMainActivity.this.viewInit(); //-----主界面
		DeviceMainActivity.this.leftMenuFragmentInit();
		DeviceMainActivity.this.swiperMenuListViewInit();
		registerBroadcastReceiver();
		registerScreen();
		
		// Starts the shared-device chain from what is already stored in preferences;
		// HttpLoginSuccess starts it again after each login.
		doGetShareDevice();  //------------------获取分享设备
		DeviceLoginActivity.is_quit =false;
    }


   private void viewInit()
   {
	    //----------------设备主界面(一级)----------------------------------------------
	    device_bt1 =(Button)findViewById(R.id.device_bt1);          //菜单按钮
	    device_bt1.setOnClickListener(listener);
	    device_bt2 =(Button)findViewById(R.id.device_bt2);          //添加按钮
        device_bt2.setOnClickListener(listener);
        
        
        mListView = (SwipeMenuListView)findViewById(R.id.listView);
        // The adapter is bound to the Device.listItemAll list object itself, and each row map
        // supplies "tvptype", "tvPname" and "tvSn" to the three TextViews. Code that changes the
        // rows must therefore refill that same list in place, as doUpdateUI does, and notify the
        // adapter.
        adapter = new SimpleAdapter(
                this,
                Device.listItemAll,
                R.layout.device_list,
                new String[]{"tvptype","tvPname","tvSn"},
                new int[]{R.id.tvptype,R.id.tvPname,R.id.tvSn});
        mListView.setAdapter(adapter);
   }

    public void leftMenuFragmentInit()
    {
    	leftMenuFragment = new MenuLeftFragment();  //-----声明
		getSupportFragmentManager().beginTransaction().replace(R.id.id_left_menu_frame, leftMenuFragment).commit();
		//声明滑动
		Slidingmenu =new SlidingMenu(this);
		Slidingmenu.setMode(SlidingMenu.LEFT);            //菜单从左侧划出
	    Slidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	    Slidingmenu.setShadowWidthRes(R.dimen.shadow_width);
	    Slidingmenu.setShadowDrawable(R.drawable.shadow);
	    Slidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    // Menu width is the screen width minus two fifths of it in integer maths; e.g. a 1080 px
	    // wide display gives 1080 - 432 = 648 px.
	    int kk =this.getWindowManager().getDefaultDisplay().getWidth();
	    Slidingmenu.setBehindWidth(kk-kk*2/5);
	    Slidingmenu.setFadeDegree(0.35f);
	    Slidingmenu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
	    Slidingmenu.setMenu(R.layout.left_menu_frame);
	    Slidingmenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
	        @Override
	        public void onOpen() {
	        	Log.i(TAG, "开启");
	        	is_openSliding =true;
	        }
	    });
	    
	    Slidingmenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
	        @Override
	        public void onClose() {
	        	Log.i(TAG, "关闭");
	        	is_openSliding =false;
	        }
	    });	
	    
    }
    
    //名称：列表滑动菜单和点击事件的处理
	private void swiperMenuListViewInit()
    {
        //step 1.create a menuCreator
        SwipeMenuCreator creator =new SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenu menu) {
				//创建一个编辑按钮--------编辑按钮----------------------------------------
                SwipeMenuItem openItem =new SwipeMenuItem(getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.parseColor("#039df5")));
                openItem.setWidth(dp2px(70));
                openItem.setTitle("编辑");
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                // Added first, so it is index 0 in onMenuItemClick; the delete item added next is
                // index 1.
                menu.addMenuItem(openItem);
                
                //创建一个删除按钮--------删除按钮----------------------------------------
                SwipeMenuItem deleteItem =new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#ff6565")));
                //设置删除的宽度
                deleteItem.setWidth(dp2px(70));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
			}
		};
		
		mListView.setMenuCreator(creator);
		
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            	
            	// position indexes Device.listItemAll, the same list the adapter shows, so the
            	// tapped row and its map line up.
            	String control_id =(String)Device.listItemAll.get(position).get("tvSn");    //得到ID
                String control_name =(String)Device.listItemAll.get(position).get("tvPname");//得到控制对象的名称
                Log.i(TAG, "按下->sn:"+control_id+",pname:"+control_name);//每一个条目具体操作
    
                switch (index) {

                case 0: //编辑
                	Log.i(TAG, "按下了编辑"+":SN:"+control_id+"-昵称:"+control_name);
                    
                    // Devices found by checkOtherHaveSn count as shared: renaming is refused with
                    // a toast through case 0x3333 instead of opening the rename screen.
                    if(httpThread.checkOtherHaveSn(control_id)==true)
                    {
                    	han.sendEmptyMessage(0x3333);
                    	break;
                    }
                	
                	Intent intent111 =new Intent(DeviceMainActivity.this, DeviceSetPnameActivity.class);
        			intent111.putExtra("id", control_id);
        			intent111.putExtra("name", control_name);
    				startActivity(intent111);
                	break;


                case 1: //删除
                	Log.i(TAG, "按下了删除"+":SN:"+control_id+"-昵称:"+control_name);
                	itemPostion=position;
                	
                	// Shared devices are removed through removeOneOtherDevice, owned ones through
                	// doRemoveOneDevice.
                	if(httpThread.checkOtherHaveSn(control_id)==true)
                	{
                		httpThread.removeOneOtherDevice(control_id);
                		break;
                	}
                	
                	httpThread.doRemoveOneDevice(control_id);
                	break;
                	
                }
                
                return false;
            }
        });
		
		//给列表添加滑动监听器
		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){  
			
				String control_id =(String)Device.listItemAll.get(position).get("tvSn");    //得到ID
			    String control_name =(String)Device.listItemAll.get(position).get("tvPname");//得到控制对象的名称
				Log.i(TAG, "进入->sn:"+control_id+",pname:"+control_name);
				// Characters at indices 6 to 8 of the serial form a three-digit type code that
				// picks the control screen, so the serial needs at least 9 characters (10 for code
				// "002"). E.g. a serial whose indices 6 to 8 read "004" opens
				// SocketControlMainActivity.
				String temp =control_id.substring(6, 9);//001负压 002 毫米波
				
				 // Default screen, kept when no code below matches.
				 Intent intent =new Intent(DeviceMainActivity.this,AirpurifierControlMainActivity.class);
			     if(temp.equals("000"))
				 {
					  //主机
					  intent =new Intent(DeviceMainActivity.this,HostControlMainFragmentActivity.class);
				 }
			     
				 if(temp.equals("001"))
				 {
					 //负压
					 intent =new Intent(DeviceMainActivity.this,AirpurifierControlMainActivity.class);
				 }
					
				if(temp.equals("002"))
				{
					
					// For code "002" the character at index 9 picks one of three screens; any
					// other character keeps the default.
					String temp1 =control_id.substring(9, 10);
					if(temp1.equals("1"))//-----------001------------
					{
					  intent=new Intent(DeviceMainActivity.this,MbControlOneActivity.class);
					}
					
					if(temp1.equals("2"))//-----------002------------
					{
					  intent=new Intent(DeviceMainActivity.this,MbControlTwoActivity.class);
					}
					
					if(temp1.equals("3"))//-----------003------------
					{
					  intent=new Intent(DeviceMainActivity.this,MbControlThreeActivity.class);
					}
					
				}
				
				if(temp.equals("003"))   //智能杯子
				{
					intent =new Intent(DeviceMainActivity.this,CupControlMainActivity.class);
					
				}
				
				if(temp.equals("004"))   //智能插座
				{
					intent =new Intent(DeviceMainActivity.this,SocketControlMainActivity.class);
				}
				
				if(temp.equals("101"))
				{
				    intent =new Intent(DeviceMainActivity.this,AirpurifierTiponControlMainActivity.class);
				}		
					
					// The "share" extra tells the control screen whether this is a shared device,
					// "YES" or "NO".
					if(httpThread.checkOtherHaveSn(control_id)==true)
	                {
	                   intent.putExtra("share","YES");
	                }
	                else
	                {
	                   intent.putExtra("share","NO");
	                }
		            		 
	        		intent.putExtra("id", control_id);
	                intent.putExtra("name", control_name); 
	                
				startActivity(intent);  
				
				// The tick timer stops while the control screen is shown; since timer is then
				// null, onStart builds a new one when this screen comes back.
				if(timer!=null)
				{
					timer.cancel();
					timer=null;
				}
				
			}  
		});  
		
    }
	
	/**
	 * Converts density-independent pixels to pixels for the current display; e.g. 70 dp on a
	 * display with density 3.0 gives 210 px.
	 */
	private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
	
	//名称：按SN排序后合并自己的设备和分享设备，刷新列表
	private void doUpdateUI()
	{
		// Rebuilds the shown list as owned devices followed by shared ones, each part sorted by
		// serial. Both source lists are sorted in place, so their own order changes too.
		Device.listItemAll.clear();
		
		Collections.sort(Device.listItemUser, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				// Sort key is the seven characters ending one before the last character of tvSn,
				// parsed as an int; e.g. "ABC0001234567Z" gives substring(6, 13) = "1234567", key
				// 1234567. Serials need at least 8 characters with digits in that span, or
				// substring or parseInt throws.
				String lhsUnit = ((Map<String, String>) lhs).get("tvSn");
				String rhsUnit = ((Map<String, String>) rhs).get("tvSn");
				int lhsInt =Integer.parseInt(lhsUnit.substring(lhsUnit.length()-8, lhsUnit.length()-1));
				int rhsInt =Integer.parseInt(rhsUnit.substring(rhsUnit.length()-8, rhsUnit.length()-1));
                if(lhsInt<rhsInt) return -1;
                else if(lhsInt>rhsInt)return 1;
				return 0;

			}
		});
		
		// Same key for the shared list; the loops below put every shared device after every owned
		// one in the merged list, whatever their serials.
		Collections.sort(Device.listItemOther, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				String lhsUnit = ((Map<String, String>) lhs).get("tvSn");
				String rhsUnit = ((Map<String, String>) rhs).get("tvSn");
				int lhsInt =Integer.parseInt(lhsUnit.substring(lhsUnit.length()-8, lhsUnit.length()-1));
				int rhsInt =Integer.parseInt(rhsUnit.substring(rhsUnit.length()-8, rhsUnit.length()-1));
                if(lhsInt<rhsInt) return -1;
                else if(lhsInt>rhsInt)return 1;
				return 0;

			}
		});
		
		for(int i=0;i<Device.listItemUser.size();i++)
		{
			Device.listItemAll.add(Device.listItemUser.get(i));
		}
		
		for(int i=0;i<Device.listItemOther.size();i++)
		{
			Device.listItemAll.add(Device.listItemOther.get(i));
		}
		
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onStart() {
	    super.onStart();
	    Log.i(TAG, "onStart");
        
	    // One timer per screen: a timer still running is kept, and one cancelled by a row tap (set
	    // to null) is rebuilt here. The first tick comes after 1000 ms, then one every 1000 ms.
	    if (timer == null) 
	    {
	          timer = new Timer();
	          TimerTask task = new TimerTask() {
	                   @Override
	                   public void run() 
	                   {
	                	    //发送给自己数据-----------------------自己给自己
	                        han.sendEmptyMessage(0x1234);
	                   }
	           };
	           timer.schedule(task, 1000, 1000);
	   }
        
       // Points Tcp callbacks at this handler again each time the screen comes forward.
       Tcp.getTcp().tHandler=han;
       doUpdateUI();     
       
       Log.i(TAG, "USER-Num:"+Device.listItemUser.size()+",OTHER-NUM:"+Device.listItemOther.size()+",ALL-NUM:"+Device.listItemAll.size()); 
       // An empty merged or own list clears both lists and asks case 21845 to log in again to
       // reload them.
       if((Device.listItemAll.size()==0)||(Device.listItemUser.size()==0))
       {
    	  Device.listItemOther.clear();
    	  Device.listItemUser.clear();
          han.sendEmptyMessage(21845);
       }
	}
    @Override
    protected void onStop() {
         super.onStop();
         Log.i(TAG, "onStop");
         // Resets the open flag when the screen stops, so a later Back is not taken as closing the
         // menu.
         is_openSliding =false;
    }
  
  	@Override
  	protected void onDestroy() {
  	    super.onDestroy();
  	    Log.i(TAG, "onDestroy");
  	    // Both receivers were registered in onCreate and are released here, along with the TCP
  	    // link and the tick timer.
  	    unregisterReceiver(receiver);
  	    unregisterReceiver(mBatInfoReceiver); 
  	    Tcp.getTcp().stopTcp();                 //关闭TCP
  	    if(timer!=null)
  	    {
  	       timer.cancel();
  	       timer =null;
  	    }
    }
  	
  	 /**
  	  * Time of the last Back press that showed the exit hint; it starts at 0, so the first press
  	  * is always more than 5000 ms after it.
  	  */
  	 long is_CloseAPPTime  =0;
    @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
      boolean ret = false;
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
      {
          Log.i(TAG, "点击了返回->");
          // Back with the menu open only closes the menu; returning before super keeps the
          // activity from finishing.
          if(is_openSliding ==true)
          {
        	  is_openSliding =false;
        	  Slidingmenu.toggle();
        	  return ret;
          }
          
          
          // Two presses within 5 seconds exit: e.g. a press at time T shows the hint, a press at
          // T+3000 ms reaches the else branch, sets DeviceLoginActivity.is_quit and lets super
          // handle Back. A second press more than 5000 ms later only shows the hint again.
          if((System.currentTimeMillis()-is_CloseAPPTime)>5000)
          { 
        	  is_CloseAPPTime =System.currentTimeMillis();
              Toast.makeText(getApplicationContext(), "再次点击将退出程序", Toast.LENGTH_SHORT).show(); 
              return ret; 
          }
          else
          {
        	   DeviceLoginActivity.is_quit =true;
          }
          
      }
     
      // Other keys, and the confirming second Back, go to the default handling.
      ret = super.onKeyDown(keyCode, event);
      return ret;
      
  }
 	
    /**
     * 主界面按钮响应函数
     */
    private View.OnClickListener listener=new View.OnClickListener()
    {

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.device_bt1:
					Slidingmenu.toggle();
					break;
					
				case R.id.device_bt2:
					// The sheet offers adding a new device or a shared device; each choice opens
					// its screen directly.
					new ActionSheetDialog(DeviceMainActivity.this)
					.builder()
					.setCancelable(false)
					.setCanceledOnTouchOutside(false)
					.addSheetItem("添加新设备", ActionSheetDialog.SheetItemColor.Blue,
				    new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
						    Log.i(TAG, "添加新设备");
		    		    	Intent intent =new Intent(DeviceMainActivity.this,DeviceAddNewDevice.class);
							startActivity(intent);//-----进入下一个界面
						}
					})
					.addSheetItem("添加分享设备", ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
						    Log.i(TAG, "添加分享设备");
		    		    	Intent intent1 =new Intent(DeviceMainActivity.this,DeviceAddShareDevice.class);
							startActivity(intent1);//-----进入下一个界面
						}
					}).show();
					
					break;
					
			}
				
		}  	
    
    };

    /**
     * netWorkConnectFlag holds the current link type: 0 none, 1 mobile, 2 Wi-Fi (Wi-Fi is checked
     * last, so it wins when both report connected). netWorkFlag marks that a first type was
     * recorded, and netWorkBuf holds the last type compared against.
     */
    private int netWorkFlag=0; 
    private int netWorkConnectFlag=0;
    private int netWorkBuf=0;
    /**
     * SSID of the Wi-Fi network last seen; "" when none is recorded yet or after a mobile
     * connection.
     */
    private String wifiSsid =""; 
    WifiManager mWifiManager;
	// 注册广播
    NetworkReceiver receiver;
	public void registerBroadcastReceiver() {
		// 注册网络状态变化广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkReceiver();
		registerReceiver(receiver, filter);
	}

	// 内部类，广播接收器
	public class NetworkReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ConnectivityManager cManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cManager.getActiveNetworkInfo();
                
				if (info == null) 
				{
				    Log.i("WiFi", "用户刚刚关闭了网络");
				    // A lost network sets the type to 0 but skips the comparison below, so
				    // netWorkBuf keeps the old type; coming back on that same type then restarts
				    // nothing here.
				    netWorkConnectFlag =0;
				    Toast.makeText(DeviceMainActivity.this, "无网络,请连接网络",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
			        Log.i("WiFi", "用户刚刚开启了网络");
			        NetworkInfo mobNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			        
			        if (mobNetInfo != null && mobNetInfo.isConnected()) 
				    {
			        	Log.i("WiFi", "用户网络是移动网络");
			        	netWorkConnectFlag=1;
			        	// Clearing the SSID makes the next Wi-Fi connection count as a first
			        	// sighting rather than a switch.
			        	wifiSsid ="";
			        }
			        
			        NetworkInfo wifiNetInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			        if (wifiNetInfo.isConnected())
			        {
			        	 Log.i("WiFi", "用户网络是wifi");
			        	 netWorkConnectFlag=2;
			        	 
			        	 mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
			        	 if (mWifiManager.isWifiEnabled()) 
			        	 {
					             // The first SSID is only recorded; a different SSID later counts
					             // as a switch and restarts the TCP link.
					             WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
					             //处理切换wifi的事情
					             if(wifiSsid.equals(""))
					             {
					  	            wifiSsid =wifiInfo.getSSID();
						  	     }
						  	     else if(!wifiSsid.equals(wifiInfo.getSSID()))
						  	     {
							            //切换到了不同的热点，重新连接服务器
							            wifiSsid =wifiInfo.getSSID();
							            if( Tcp.getTcp()!=null)
							            {
				                            Tcp.getTcp().stopTcp();//先关闭TCP
				                            Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
				                            Log.i("WiFi", "切换WiFi");
				                            Log.i("WiFi", "------------------重新连接服务器--------------------");
							            }
							            // Returning here skips the type comparison below, so
							            // netWorkBuf is not updated on an SSID switch.
							            return ;
						  	     }
			        	   }
			        }
			        
			        // The first broadcast after registering only records the type; later ones
			        // restart TCP when the type changes, e.g. mobile (1) to Wi-Fi (2).
			        if(netWorkFlag==0)
			        {
			        	netWorkFlag=1;
			        	netWorkBuf=netWorkConnectFlag;
			        }
			        else if(netWorkBuf!=netWorkConnectFlag)
			        {
			        	netWorkBuf=netWorkConnectFlag;
			        	if( Tcp.getTcp()!=null)
			        	{
			        		Tcp.getTcp().stopTcp();//先关闭TCP
			        		Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
			        		Log.i("WiFi", "------------------重新连接服务器--------------------");
			        	}//--------------------移动网络WiFi切换--------------------
			        }
				}
			} catch (Exception e) {
				// Any exception while reading the network state is printed and that broadcast is
				// otherwise ignored.
				e.printStackTrace();
			}
			
			
		}
	}  

	// 注册广播
	public void registerScreen() 
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT); 
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
		// Screen-off and user-present broadcasts are what stop and resume the TCP link and the
		// tick timer.
		registerReceiver(mBatInfoReceiver, filter);
		
	}
	
	BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
        @Override  
        public void onReceive(Context context, Intent intent) 
        {
         
            Log.i(TAG, "onReceive");
            String action = intent.getAction();
         
            if (Intent.ACTION_SCREEN_ON.equals(action))     // 开屏
            {  
                 Log.i(TAG, "screen on");
               
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) // 锁屏
            {  
                // Screen off stops TCP and the tick timer, so no reconnect or heartbeat runs while
                // locked, and sets Device.screenLockFlag to 1.
                Log.i(TAG, "screen off,TCP断开");
                Tcp.getTcp().stopTcp();
                
                if(timer!=null)
       	  	    {
       	  	       timer.cancel();
       	  	       timer =null;
       	  	    }
                
                Device.screenLockFlag =1;
            
            }
            else if (Intent.ACTION_USER_PRESENT.equals(action))// 解锁
            {
               
            	Log.i(TAG, "screen unlock,TCP连接");
            	
            	// On unlock the flag is cleared, a new timer starts ticking, and TCP is stopped
            	// and then reconnected.
            	Device.screenLockFlag =0;
                
            	// A timer already running (onStart may have made one) is cancelled before the new
            	// one, so only one timer ticks the handler.
            	if(timer!=null) timer.cancel();
            	timer = new Timer();
    	        TimerTask task = new TimerTask() {
    	        @Override
    	        public void run() 
    	        {
    	        	//发送给自己数据-----------------------自己给自己
    	            han.sendEmptyMessage(0x1234);
    	        }
    	      };
    	    timer.schedule(task, 1000, 1000);
    	        
            	Tcp.getTcp().stopTcp();        //为了清除已经异常的TCP
            	Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp,ServerInfo.serverPort);
            	
            }
            else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) 
            {
                Log.i(TAG, " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
                
            }

        }
    };
}
