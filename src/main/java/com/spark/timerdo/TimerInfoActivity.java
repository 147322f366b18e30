/*
 * Lets the user build a timer from an hour wheel, a ten-minute wheel and seven weekday toggles,
 * then submits it for Device.DeviceSn through HttpThread and records a summary string in the
 * "spark3" preferences. The submit click chooses one of three paths from the toggles. With no day
 * selected it sends one "onetime" request for today, and with all seven it sends one "day"
 * request. Any other mix sends one "week" request per chosen day, chained through the handler so
 * that each waits for the previous success. The scroll listener keeps timeString current and
 * datPicker holds the toggles, while sendCmd, timBuf, addTimerNum and sendServerTimeNum carry
 * state from the click to the handler.
 */
package com.spark.timerdo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.http.HttpThread;
import com.spark.java.DIYProgressDialog;
import com.spark.smarthome.R;
import com.spark.wheelview.OnWheelScrollListener;
import com.spark.wheelview.WheelView;
import com.spark.wheelview.adapter.ArrayWheelAdapter;
import com.spark.wheelview.adapter.NumericWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimerInfoActivity extends Activity  {
	LinearLayout timePicker;
	private WheelView hour;
	private WheelView min;
	private Button timer_bt1,timer_bt2;
	private TextView timer_tx1,timer_tx2;
	SharedPreferences.Editor editor;SharedPreferences pres;
	HttpThread httpThread;
	DIYProgressDialog diyDialog;
	public static final String TAG="TimerInfoActivity";
	
	/**
	 * Index 0 is the Sunday toggle and indexes 1 to 6 run Monday to Saturday, matching checkday's
	 * labels; the two drawable arrays and datPicker follow the same order.
	 */
	private static int[] data_ID = { R.id.dat7, R.id.dat1, R.id.dat2
			,R.id.dat3,R.id.dat4,R.id.dat5,R.id.dat6};
	private static int[] data_Pic_light = { R.drawable.icon_data7_light, R.drawable.icon_data1_light, R.drawable.icon_data2_light
			,R.drawable.icon_data3_light,R.drawable.icon_data4_light,R.drawable.icon_data5_light
			,R.drawable.icon_data6_light};
	private static int[] data_Pic_dark = { R.drawable.icon_data7_dark, R.drawable.icon_data1_dark, R.drawable.icon_data2_dark
			,R.drawable.icon_data3_dark,R.drawable.icon_data4_dark,R.drawable.icon_data5_dark
			,R.drawable.icon_data6_dark};
	
	private TextView[] data_V = new TextView[data_ID.length];
	/**
	 * One flag per weekday in data_ID order, 1 when selected and 0 otherwise.
	 */
	private int datPicker[];

	private LayoutInflater inflater = null;
	/**
	 * Always "HH:mm" with minutes a multiple of ten; it stays "00:00" until a wheel finishes
	 * scrolling.
	 */
	private String timeString = "00:00";View view=null;
	boolean isMonthSetted = false;
	boolean isDaySetted = false;
	/**
	 * Holds the first two characters of the info extra; compared with "开机" to choose sendCmd and
	 * copied into the saved summary.
	 */
	String closeOrOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timerinfo);
		String infoString=this.getIntent().getStringExtra("info");
		// The "info" extra must be present with at least two characters, or substring throws
		// before the screen is built.
		closeOrOpen=infoString.substring(0, 2);
		inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
		timePicker=(LinearLayout)findViewById(R.id.timePicker);
		
			// The wheels are attached before initView runs; their scroll listener writes to
			// timer_tx2, which works only because scrolling cannot begin until onCreate returns.
			timePicker.addView(getDataPick());
		
		//初始化数据
		getOtherData(21);
		// Must run before updateUi, which reads the data_V views filled here.
		initView();
		timer_tx1.setText(infoString);
		timer_tx2.setText(timeString);
		// All seven days start unselected, so submitting without touching a toggle takes the
		// one-time path.
		datPicker=new int[7];
		for(int i=0;i<7;i++){
			datPicker[i]=0;};
		updateUi();
		//实例化
		pres = getSharedPreferences("spark3", MODE_PRIVATE);    //实例化SharedPreferences对象
		editor=pres.edit();  
		// Both receive han, whose handleMessage turns result codes into toasts and drives the
		// weekly request chain.
		httpThread=new HttpThread(this,han);
		diyDialog=new DIYProgressDialog(this,han);
	}
	private void initView() {
		timer_bt1 = (Button) findViewById(R.id.timer_bt1);
		timer_bt1.setOnClickListener(listener);
		timer_bt2 = (Button) findViewById(R.id.timer_bt2);
		timer_bt2.setOnClickListener(listener);
		timer_tx1 = (TextView) findViewById(R.id.timer_tx1);
		timer_tx2 = (TextView) findViewById(R.id.timer_tx2);
		
		for(int i = 0; i < data_ID.length; i ++){
			data_V[i] = (TextView) findViewById(data_ID[i]);
			data_V[i].setOnClickListener(listener);
		}
	}
	/**
	 * Repaints every toggle from datPicker; called after each flip so the light or dark icon
	 * matches the flag.
	 */
	private void updateUi(){
			  for(int i=0;i<7;i++){
			  	 if(datPicker[i]==1)
			  	 {data_V[i].setBackgroundResource(data_Pic_light[i]);}
			  	 else 
			  	 {data_V[i].setBackgroundResource(data_Pic_dark[i]);}
			  }
			  
	  }
	/**
	 * Successful requests still expected before the screen closes: 1 for one-time and daily
	 * timers, the selected-day count for weekly ones.
	 */
	int addTimerNum;
	private View.OnClickListener listener = new View.OnClickListener(){
	@Override
	@SuppressLint("SimpleDateFormat")
	public void onClick(View v){
	   
			switch(v.getId()){
			case R.id.timer_bt1:
				finish();
				break;
			case R.id.timer_bt2:
				//设置状态
				if(closeOrOpen.equals("开机"))
				{sendCmd="init_state=2";}
				else 
				{sendCmd="init_state=1";}
				
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String date = sDateFormat.format(new java.util.Date());
					// An empty checkday result means no day is selected, which makes this a
					// one-time timer for today.
					if(checkday().equals(""))
					{	//单次
					    // Both times become HHmmss numbers so a plain comparison orders them:
					    // "08:30" gives 83000, and at 14:30:15 the clock gives 143015, which is
					    // larger, so message 35 reports an error. A time equal to now is accepted.
					    long timePreLong=Long.parseLong((timeString+":00").replaceAll(":", ""));
						SimpleDateFormat sDateFormat1 = new SimpleDateFormat("HHmmss");
						String date1 = sDateFormat1.format(new java.util.Date());//现在的小时分钟秒
						
						long tempNum=Long.parseLong(date1);
						if(tempNum>timePreLong){
							Log.i(TAG,"当前时间大于设置的时间,定时设置错误;"+"timeLongNow="+tempNum+",timeLong="+timePreLong);
							han.sendEmptyMessage(35);
						}else{
							Log.i(TAG,"当前时间小于设置的时间,添加设置;"+"timeLongNow="+tempNum+",timeLong="+timePreLong);
							addTimerNum=1;
							// Only the one-time request carries a full "yyyy-MM-dd HH:mm:00"
							// timestamp; daily and weekly ones send the time of day alone.
							date=date+" "+timeString+":00";
							httpThread.AddTimerStr(Device.DeviceSn,"onetime",date,sendCmd);
							diyDialog.startDIYProgressDialog();diyDialog.setMessage("正在提交数据");
							String str="type=onetime&时间="+timeString;
							str+="&星期=一次";str+="&开关机="+closeOrOpen+"&状态=开启";
							// The summary is stored under the count before it is incremented, so
							// entries use keys listTimer:0 to listTimer:(n-1) and listTimerNum
							// ends equal to n.
							editor.putInt("listTimerNum", TimerJavaInfo.listTimerNum+1);
							editor.putString("listTimer:"+TimerJavaInfo.listTimerNum,str);
							TimerJavaInfo.listTimerNum++;
							editor.commit();
						}
						
					}else{
						checkDayAndCreateString();
					}
				break;
			// Each day button flips its own datPicker slot, with dat7 mapped to slot 0, then
			// repaints.
			case R.id.dat7:
				if(datPicker[0]==0){datPicker[0]=1;}else{datPicker[0]=0;}
				updateUi();
				break;
			case R.id.dat1:
				if(datPicker[1]==0){datPicker[1]=1;}else{datPicker[1]=0;}
				updateUi();
				break;
			case R.id.dat2:
				if(datPicker[2]==0){datPicker[2]=1;}else{datPicker[2]=0;}
				updateUi();
				break;
			case R.id.dat3:
				if(datPicker[3]==0){datPicker[3]=1;}else{datPicker[3]=0;}
				updateUi();
				break;
			case R.id.dat4:
				if(datPicker[4]==0){datPicker[4]=1;}else{datPicker[4]=0;}
				updateUi();
				break;
			case R.id.dat5:
				if(datPicker[5]==0){datPicker[5]=1;}else{datPicker[5]=0;}
				updateUi();
				break;
			case R.id.dat6:
				if(datPicker[6]==0){datPicker[6]=1;}else{datPicker[6]=0;}
				updateUi();
				break;
			}
		}
		
	};
	/**
	 * Runs when at least one day is selected: all seven send a single "day" request, while any
	 * other set is saved locally and then handed to the handler as message 2 to start the per-day
	 * chain.
	 */
	@SuppressLint("SimpleDateFormat")
	private void checkDayAndCreateString() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new java.util.Date());
		
			// Recurring requests carry only "HH:mm:00", with no date part.
			date=timeString+":00";
			
				if(datPicker[0]==1
						&&datPicker[1]==1
						&&datPicker[2]==1
						&&datPicker[3]==1
						&&datPicker[4]==1
						&&datPicker[5]==1
						&&datPicker[6]==1)
				{	 //每天
					addTimerNum=1;
					httpThread.AddTimerStr(Device.DeviceSn,"day",date,sendCmd);
					diyDialog.startDIYProgressDialog();diyDialog.setMessage("正在提交数据");
					String str="type=day&时间="+timeString;
					str+="&星期=每天";str+="&开关机="+closeOrOpen+"&状态=开启";
					editor.putInt("listTimerNum", TimerJavaInfo.listTimerNum+1);
					editor.putString("listTimer:"+TimerJavaInfo.listTimerNum,str);
					TimerJavaInfo.listTimerNum++;
					editor.commit();
					
				}else{
				//有采纳的时间
					addTimerNum=0;
					//获取总天数
					for(int k=0;k<7;k++){if(datPicker[k]==1)addTimerNum++;}
					timBuf=null;	
					// Sized to the selected-day count and filled in slot order, so Monday,
					// Wednesday and Friday give addTimerNum 3 and timBuf {"1","3","5"}.
					timBuf=new String[addTimerNum];
							int temp=0;
					if(datPicker[0]==1){timBuf[temp++]="0"+"";};if(datPicker[1]==1){timBuf[temp++]="1"+"";};if(datPicker[2]==1){timBuf[temp++]="2"+"";};if(datPicker[3]==1){timBuf[temp++]="3"+"";};if(datPicker[4]==1){timBuf[temp++]="4"+"";};if(datPicker[5]==1){timBuf[temp++]="5"+"";};if(datPicker[6]==1){timBuf[temp++]="6"+"";};
					String str="type=week&时间="+timeString;
					str+="&星期="+checkday();
					str+="&开关机="+closeOrOpen+"&状态=开启";
					// The local list entry is saved before any weekly request is sent; a failed
					// request removes it again (34647).
					editor.putInt("listTimerNum", TimerJavaInfo.listTimerNum+1);
					editor.putString("listTimer:"+TimerJavaInfo.listTimerNum,str);
					TimerJavaInfo.listTimerNum++;
					editor.commit();
					
					// The first request is sent from handleMessage case 2, not from here.
					han.sendEmptyMessage(2);
				}
	}
	@SuppressLint("SimpleDateFormat")
	private String getOtherData(int kk)
	{	Calendar cal=Calendar.getInstance();cal.setTime(new java.util.Date()); 
		cal.add(cal.DATE,kk);SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return sDateFormat.format(cal.getTime());}//天数
	/**
	 * Builds the day label for the summary: "每天" for all seven, "工作日" for exactly Monday to
	 * Friday, otherwise the selected names in Sunday-first order, each followed by a space, and ""
	 * when none is selected.
	 */
	private String checkday(){
		String str="";
		if(datPicker[0]==1&&datPicker[1]==1&&datPicker[2]==1&&datPicker[3]==1&&datPicker[4]==1&&datPicker[5]==1&&datPicker[6]==1)
		{str="每天";}
		else if(datPicker[0]==0&&datPicker[1]==1&&datPicker[2]==1&&datPicker[3]==1&&datPicker[4]==1&&datPicker[5]==1&&datPicker[6]==0)
		{str="工作日";}
		else{
		if(datPicker[0]==1){str="周日 ";}
		if(datPicker[1]==1){str+="周一 ";}
		if(datPicker[2]==1){str+="周二 ";}
		if(datPicker[3]==1){str+="周三 ";}
		if(datPicker[4]==1){str+="周四 ";}
		if(datPicker[5]==1){str+="周五 ";}
		if(datPicker[6]==1){str+="周六 ";}
		}
		return str;
	}
	
	@SuppressLint("InflateParams")
	private View getDataPick() {
		view = inflater.inflate(R.layout.wheel_date_picker, null);
		hour = (WheelView) view.findViewById(R.id.hour);
		// Hour items 0 to 23 equal the hour values, which onScrollingFinished relies on when it
		// reads getCurrentItem directly.
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(
				this, 0, 23, "%02d");
		numericWheelAdapter1.setLabel("时");
		hour.setViewAdapter(numericWheelAdapter1);
		hour.setCyclic(true);
		hour.addScrollingListener(scrollListener);
		min = (WheelView) view.findViewById(R.id.min);
		ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<String>(
				this, minture);
		;
		min.setViewAdapter(arrayWheelAdapter);
		min.setCyclic(true);
		min.addScrollingListener(scrollListener);
		hour.setVisibleItems(5);
		min.setVisibleItems(5);
		return view;
	}
	/**
	 * Six ten-minute steps; the first two characters of each label are the minute digits copied
	 * into timeString.
	 */
	String[] minture = { "00分", "10分", "20分", "30分", "40分", "50分" };
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}
		// Rebuilds timeString from both wheels, whichever one stopped: hour item 7 and minute item
		// 3 give "07:30".
		public void onScrollingFinished(WheelView wheel) {
			if (hour.getCurrentItem() < 10) 
			{timeString = "0" + String.valueOf(hour.getCurrentItem());}
			else{timeString = String.valueOf(hour.getCurrentItem());}
			timeString += ":";
			timeString += minture[min.getCurrentItem()].substring(0, 2);
			timer_tx2.setText(timeString);
	}};
	
	@SuppressLint("HandlerLeak")
	Handler han=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				// Sends the first selected day and leaves sendServerTimeNum at 1, ready for the
				// next success.
				case 2:
					sendServerTimeNum=0;
					httpThread.AddTimerStr(Device.DeviceSn,"week",timBuf[sendServerTimeNum++]+" "+timeString+":00",sendCmd);
					diyDialog.startDIYProgressDialog();diyDialog.setMessage("正在提交数据");
				break;
				case Define.TimerAddSuccess://提交成功了一个定时
					// With three days addTimerNum goes 3, 2, 1 while timBuf[1] and timBuf[2] are
					// sent, and the third success closes the screen; one-time and daily
					// submissions set it to 1, so their single success closes it at once.
					if(addTimerNum<=1)
					{
						Log.i(TAG,"定时器添加服务器成功");
						diyDialog.stopDIYProgressDialog();
						Toast.makeText(getApplicationContext(), "添加定时器成功", Toast.LENGTH_SHORT).show();
						finish();}
					else{
						addTimerNum--;
						httpThread.AddTimerStr(Device.DeviceSn,"week",timBuf[sendServerTimeNum++]+" "+timeString+":00",sendCmd);
					}
					break;
				// A failure stops the chain, and the remaining weekdays are not sent. The progress
				// dialog is stopped and the entry saved on submit is dropped from the count.
				case Define.JsonDataError:
				case Define.TimerAddFail://提交单独的定时是失败
					Toast.makeText(getApplicationContext(), "添加定时器失败", Toast.LENGTH_SHORT).show();
					diyDialog.stopDIYProgressDialog();
					editor.putInt("listTimerNum", --TimerJavaInfo.listTimerNum);editor.commit();
				break;
				// Posted by the click handler when a one-time time is earlier than now; nothing
				// was sent or saved.
				case 35://定时设置错误
					Toast.makeText(getApplicationContext(), "定时设置错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
			
		};
	/**
	 * Set on each submit click before any request and reused by every request in a weekly chain.
	 */
	String sendCmd;
	int sendServerTimeNum;//当前发送的是几个星期
	/**
	 * Day indexes as strings, "0" for Sunday through "6" for Saturday, each prefixed to the time
	 * in one weekly request.
	 */
	String [] timBuf;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
