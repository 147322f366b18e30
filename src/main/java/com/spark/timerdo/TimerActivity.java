/*
 * Shows a device's timers in a list and keeps them in the "spark3" SharedPreferences as
 * listTimerNum plus listTimer:i strings. onCreate asks HttpThread for all timers. On
 * TimerGetSuccess the handler saves TimerJavaInfo.timerListTemp, copies it into the static
 * timerList, parses each string into a TimerJavaInfo and binds a new adapter. The adapter receives
 * han, and messages 256 and 272 carry a row index in arg1 to toggle a timer or ask to delete it. A
 * confirmed delete goes to the server, and on TimerDelSuccess message 17 removes the same index
 * from preferences, the static array and the list. onStart rebuilds the list from preferences once
 * a count is known.
 */
package com.spark.timerdo;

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
import android.widget.ListView;
import android.widget.Toast;

import com.spark.device.Define;
import com.spark.device.Device;
import com.spark.http.HttpThread;
import com.spark.iosdialog.ActionSheetDialog;
import com.spark.iosdialog.AlertDialog;
import com.spark.java.DIYProgressDialog;
import com.spark.smarthome.R;

import java.util.ArrayList;

public class TimerActivity extends Activity {
	public static final String TAG = "TimerActivity";
	private Context mContext;
	/**
	 * Index of the row chosen for deletion. Case 272 sets it, and both the confirm click and case
	 * 17 read it.
	 */
	int LongClick = 0;
	ListView lvShow;
	TimerJavaAdapter timerJavaAdapter;
	ArrayList<TimerJavaInfo> list;
	HttpThread httpThread;
	DIYProgressDialog diyDialog;
    SharedPreferences pres;
    SharedPreferences.Editor editor; 
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Define.TimerDelSuccess:
				Toast.makeText(getApplicationContext(), "删除定时器成功", Toast.LENGTH_SHORT).show();
				// Message 17 is posted only after the server reports success, so the local row
				// stays when a delete fails.
				han.sendEmptyMessage(17);
				break;
			case Define.TimerDelFail:
				Toast.makeText(getApplicationContext(), "删除定时器失败", Toast.LENGTH_SHORT).show();
				break;

			// Preferences are written first so that a later onStart can rebuild the same list from
			// them.
			case Define.TimerGetSuccess:			
				diyDialog.stopDIYProgressDialog();
				editor.putInt("listTimerNum", TimerJavaInfo.timerListTempNum);
				for (int i = 0; i < TimerJavaInfo.timerListTempNum; i++) {
					editor.putString("listTimer:" + i, TimerJavaInfo.timerListTemp[i]);
				}
				editor.commit();	
			    			
				TimerJavaInfo.listTimerNum = TimerJavaInfo.timerListTempNum;
				TimerJavaInfo.timerList = null;
				TimerJavaInfo.timerList = new String[TimerJavaInfo.listTimerNum];
				for (int i = 0; i < TimerJavaInfo.listTimerNum; i++) {
					TimerJavaInfo.timerList[i] = TimerJavaInfo.timerListTemp[i];
				}			
				// initDatasview creates a fresh adapter over the new list each time a fetch
				// succeeds.
				initDatas();
				initDatasview();
				timerJavaAdapter.notifyDataSetChanged();	 


				break;

			case Define.JsonDataError:
				Log.i(TAG, "---------JsonDataError----------");
				diyDialog.stopDIYProgressDialog();
				break;

			case 17:
				Log.i(TAG, "更新界面");
				String[] timerList1;
				// Example: with 3 timers and LongClick 1, timerList1 becomes entries 0 and 2. Keys
				// 0 and 1 are rewritten with them. The old key listTimer:2 stays, but it is
				// ignored because listTimerNum is now 2.
				timerList1 = new String[TimerJavaInfo.listTimerNum-1];
				int j=0;
				for (int i = 0; i < TimerJavaInfo.listTimerNum; i++) {			
					if(i!=LongClick){
						timerList1[j]=TimerJavaInfo.timerList[i];	
						j++;
					}	    
				}		

				editor.putInt("listTimerNum", timerList1.length);
				for (int i = 0; i < timerList1.length; i++) {			
					editor.putString("listTimer:" + i, timerList1[i]);
					  Log.i(TAG, "new-timerList-" + (i+1)	+ ":" + timerList1[i]);
				}
				editor.commit();			
				TimerJavaInfo.listTimerNum = timerList1.length;		
				for (int i = 0; i < TimerJavaInfo.listTimerNum; i++) {			
					TimerJavaInfo.timerList[i]=timerList1[i];	
					  		      
				}	;	
				// Removing the same index keeps list positions aligned with timerList indexes.
				list.remove(LongClick);
				timerJavaAdapter.notifyDataSetChanged();			
				break;
			case 256:
				// Everything after the last '=' is replaced with the new on or off word, so
				// "a=1&b=开启" becomes "a=1&b=关闭". Only the local copy and preferences change here.
				if (list.get(msg.arg1).getOnOff()) {
					list.get(msg.arg1).setOnOff(false);
					TimerJavaInfo.timerList[msg.arg1] = TimerJavaInfo.timerList[msg.arg1]
							.substring(0, TimerJavaInfo.timerList[msg.arg1].lastIndexOf("=") + 1) + "关闭";
					
							Log.i(TAG, "第" + (msg.arg1+1)	+ "组改成:" + TimerJavaInfo.timerList[msg.arg1]);
				} else {			
					list.get(msg.arg1).setOnOff(true);
					TimerJavaInfo.timerList[msg.arg1] = TimerJavaInfo.timerList[msg.arg1]
							.substring(0, TimerJavaInfo.timerList[msg.arg1].lastIndexOf("=") + 1) + "开启";
							Log.i(TAG, "第" + (msg.arg1+1)	+ "组改成:" + TimerJavaInfo.timerList[msg.arg1]);
				}
				timerJavaAdapter.notifyDataSetChanged();			
				for (int i = 0; i < TimerJavaInfo.listTimerNum; i++) {			
					editor.putString("listTimer:" + i, TimerJavaInfo.timerList[i]);
				}
				editor.commit();			
				break;
			case 272:
				// One-based number shown to the user in the prompt.
				final int positoin = msg.arg1 + 1;
				LongClick = msg.arg1;
				new AlertDialog(TimerActivity.this).builder().setTitle("删除定时器").setCancelable(false).setMsg("您确认删除" + "第" + positoin + "组定时器吗？")
						.setPositiveButton("确认删除", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.i(TAG, "--" + list.get(LongClick).getType() + "----" + list.get(LongClick).getTimer());
								// A weekly timer is sent as a day digit, a space and the time, so
								// "周三" with "08:00" becomes "3 08:00". Other types send the time
								// alone.
								if (list.get(LongClick).getType().equals("week")) {
									String st = list.get(LongClick).getData();
									st = chenk_d(st);
									st += " " + list.get(LongClick).getTimer();
									httpThread.DelTimerStr(Device.DeviceSn, list.get(LongClick).getType(), st);
								} else {
									httpThread.DelTimerStr(Device.DeviceSn, list.get(LongClick).getType(), list.get(LongClick).getTimer());
								}
							}
						}).setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
				break;
			case Define.TimerGetFail:	
				diyDialog.stopDIYProgressDialog();				
				break;
			default:
				break;
			}
		}
	};

	private Button timer_bt1;
	private Button timer_bt2;

	/**
	 * Maps the weekday names to digits 1 to 6, with Sunday as 0, and returns an empty string for
	 * any other text.
	 */
	private String chenk_d(String st) {
		String s = "";
		switch (st) {
		case "周一":
			s = "1";
			break;
		case "周三":
			s = "3";
			break;
		case "周二":
			s = "2";
			break;
		case "周五":
			s = "5";
			break;
		case "周六":
			s = "6";
			break;
		case "周四":
			s = "4";
			break;
		case "周日":
			s = "0";
			break;

		}

		return s;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);
		Log.i(TAG, "onCreate,DeviceSn------>" + Device.DeviceSn);
		initView();
	    pres = getSharedPreferences("spark3",MODE_PRIVATE);
	    editor = pres.edit();
		mContext = this;
		// HttpThread gets han, so fetch and delete results come back as handler messages.
		httpThread = new HttpThread(this, han);
		httpThread.checkTimer(Device.DeviceSn,"all");
		diyDialog = new DIYProgressDialog(TimerActivity.this, han);
		diyDialog.startDIYProgressDialog();
	    diyDialog.setMessage("正在获取数据");
	    // onStart runs right after onCreate, and a count of 0 keeps it from reloading preferences
	    // while the fetch is still pending.
	    TimerJavaInfo.listTimerNum=0;
	}

	private void initView() {
		timer_bt1 = (Button) findViewById(R.id.timer_bt1);
		timer_bt1.setOnClickListener(listener);
		timer_bt2 = (Button) findViewById(R.id.timer_bt2);
		timer_bt2.setOnClickListener(listener);

	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.timer_bt1:
				finish();
				break;

			case R.id.timer_bt2:
				// Both items open TimerInfoActivity, and the "info" extra tells it whether to set
				// a power-on or a power-off time.
				new ActionSheetDialog(TimerActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
						.addSheetItem("定时开机", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								Log.i(TAG, "定时开机");
								Intent intent = new Intent(TimerActivity.this, TimerInfoActivity.class);
								intent.putExtra("info", "开机时间");
								startActivity(intent);

							}
						})

						.addSheetItem("定时关机", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								Log.i(TAG, "定时关机");
								Intent intent1 = new Intent(TimerActivity.this, TimerInfoActivity.class);
								intent1.putExtra("info", "关机时间");
								startActivity(intent1);
							}
						}).show();
				break;
			}
		}
	};

	/**
	 * Each stored string is split on '&', and the text after the first '=' of each part is kept.
	 * At least five parts are needed, and the fifth must be "开启" for the timer to be on. Example:
	 * "a=x&b=y&c=z&d=w&e=开启" gives x, y, z, w and on.
	 */
	private void initDatas() {
		list = new ArrayList<TimerJavaInfo>();
		for (int i = 0; i < TimerJavaInfo.listTimerNum; i++) {
			String[] infoList = TimerJavaInfo.timerList[i].split("&");
			for (int j = 0; j < infoList.length; j++) {
				infoList[j] = infoList[j].substring(infoList[j].indexOf("=") + 1);
			}
			if (infoList[4].equals("开启")) {
				list.add(new TimerJavaInfo(infoList[0], infoList[1], infoList[2], infoList[3], true));
			} else {
				list.add(new TimerJavaInfo(infoList[0], infoList[1], infoList[2], infoList[3], false));
			}

		}

	}

	private void initDatasview() {
		lvShow = (ListView) findViewById(R.id.lvShow);
		timerJavaAdapter = new TimerJavaAdapter(mContext, han, list);
		lvShow.setAdapter(timerJavaAdapter);
	}
/**
 * Entries shorter than 5 characters, including the "NO" default for a missing key, are dropped,
 * and the rest are packed to the front. Example: 3 stored with entry 1 missing gives m 2. The two
 * good entries are then rewritten as keys 0 and 1.
 */
private void getDateToDis(){
	int errorData=0;
	TimerJavaInfo.listTimerNum = pres.getInt("listTimerNum", 0);
	  Log.i(TAG, "listTimerNum:" + TimerJavaInfo.listTimerNum );
    if(TimerJavaInfo.listTimerNum>0) {   	
    	TimerJavaInfo.timerList=null;
    	TimerJavaInfo.timerList = new String[TimerJavaInfo.listTimerNum];    
    	int m=0;
  	    for (int i = 0; i < TimerJavaInfo.listTimerNum; i++) {			
			String str = pres.getString("listTimer:" + i,"NO");  
			if(str.length()<5){
				errorData++;
				Log.i(TAG, "errorData:" + i+"--"+ str);
				}else{
					TimerJavaInfo.timerList[m]=str;	
					m++;					
					  Log.i(TAG, "timerList-" + (m)	+ ":" + str);
				}			    
		}    
  	    if(errorData!=0){
  	    	 Log.i(TAG, "有错误数据,清除" );
  	    	editor.putInt("listTimerNum", m);
  	    	for (int i = 0; i < m; i++) {			
  				editor.putString("listTimer:" + i, TimerJavaInfo.timerList[i]);
  				      		      
  			}		
  			editor.commit(); 	  		
  	    }
  	  TimerJavaInfo.listTimerNum=m;	  
	  initDatas();
	  initDatasview();
    }
}
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	    // A non-zero count means the list was loaded before, for example after returning from
	    // TimerInfoActivity, so the list is rebuilt from preferences.
	    if(TimerJavaInfo.listTimerNum!=0){
  	   getDateToDis();
	}
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

}
