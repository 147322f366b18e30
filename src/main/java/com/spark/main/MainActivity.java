/*
 * Shows a splash screen and then opens DeviceLoginActivity, offering an update first when the
 * server reports a newer build. A background thread fetches and parses the server's version string
 * and posts the result to the handler `han`. If the server's version code is higher, an update
 * dialog either starts a four-thread APK download or goes straight to login. A second timer then
 * shows download progress, and the finished APK is installed only when its package name and
 * signing certificates match this app. The `turn` flag guards every path to login, so
 * DeviceLoginActivity is started at most once.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.welnora.update.DownConst;
import com.welnora.update.MultiThreadDownload;
import com.spark.device.Device;
import com.spark.http.HttpHelper;
import com.spark.iosdialog.AlertDialog;
import com.spark.java.DIYProgressDialog;
import com.spark.location.City;
import com.spark.location.LocationGet;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {   
	public final static String TAG = "MainActivity";	

	int isNewVision = 0;//是否是新版本,1为是

	int timeTick = 0;

	int    upDataFlag = 0;

	Context mContext;

	int    newVersionCode;
	
	String newVersionName;
	
	int currentVersionCode;
	
	String currentVersionName;

	LocationGet getadd;

	DIYProgressDialog diyDialog;

	Timer timer;

	/**
	 * Starts at 0 and becomes 1 once DeviceLoginActivity has been started. Every path to login
	 * (splash tick, cancel button, cancelled progress dialog, rejected APK) checks and sets it.
	 */
	int turn = 0;
	/**
	 * 配置文件的声明
	 */
	SharedPreferences pres;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i(TAG, "MainActivity-->onCreate");

		// These static device lists are cleared so a fresh launch starts with empty lists.
		Device.listItemAll.clear(); 
		Device.listItemUser.clear(); 
		Device.listItemOther.clear(); 

		upDataFlag = 0;

		turn = 0;
		
		// The reply arrives as a message to `han`, which runs on the main thread only after
		// onCreate returns. So readCurrentVersion below has already filled the current version by
		// the time compareVersion reads it.
		doGetVision();
		
		pres = getSharedPreferences("spark", MODE_PRIVATE);
    	editor = pres.edit();

		isNewVision = 0;

		mContext = MainActivity.this;

		readCurrentVersion();

		// Fires first after 3000 ms and then every 1000 ms. If no update dialog has cancelled it
		// by then, the first tick opens login.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				han.sendEmptyMessage(1);
				
			}
		}, 3000, 1000);

		City.getFlag = false;

		getadd = new LocationGet(this);

		getadd.getAddress();

	}
	
	 @Override
	 protected void onDestroy() {  
		 super.onDestroy();

		 stopDIYProgressDialog();

		 // Cancelling the timer stops ticks from posting messages to a destroyed activity.
		 if(timer!=null){
			 timer.cancel();
			 timer=null;
		 }

	 }
	
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			// Cancelling the splash timer here keeps message 1 from leaving the screen while the
			// update dialog is showing. A reply after the splash has finished is ignored.
			case 34952://检查版本号结果

				compareVersion();

				if (isNewVision == 1 && !isFinishing()) {

					timer.cancel();
					timer=null;

					displayDialog();

				}
				break;
			// MultiThreadDownload posts this code to the handler passed in startDown.
			case MultiThreadDownload.DOWN_OVER://更新APK包

				update();
						  
				break;
			// Sent every second by the download timer. The shared percentage `DownConst.per` is
			// shown until it reaches 100, then the dialog is closed.
			case 2:

				timeTick ++ ;

				if(DownConst.per < 100)
					diyDialog.setMessage(DownConst.per+"%");
				else
					stopDIYProgressDialog();

				break;
			// The `turn` check makes ticks arriving after navigation do nothing.
			case 1:		
		
				if(turn == 0){
					Intent intent = new Intent(MainActivity.this,
							DeviceLoginActivity.class);
					startActivity(intent);	
					finish();	
					turn = 1;		
				}
					

				break;
		
			}
		};
	};

	//多线程下载APK
	private MultiThreadDownload mtd =null;
	String                      targetPath;

	@SuppressLint("SimpleDateFormat")
	private void startDown() {

		// Cutting at the first space keeps only the date part. Removing the CJK range then drops
		// the three unit characters, leaving eight digits (yyyyMMdd), so there is one file name
		// per day.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日    hh:mm:ss");

		String date = sDateFormat.format(new Date());

		date = date.substring(0, date.indexOf(" ")).replaceAll("[\u4e00-\u9fa5]","");

		Log.i(TAG, "date---------------->"+date);

		String  Path = Environment.getExternalStorageDirectory().getPath()+"/apksmart";

		File pathFile = new File(Path);

		if (!pathFile.exists()) {
			// mkdir creates only the last directory, under external storage.
			pathFile.mkdir();
			Log.i(TAG, "没有目录创建----------------");
		}
		
		targetPath = Path + File.separator + "smarthome"+"_"+date+".apk";

		File file = new File(targetPath);

		// A file from an earlier download the same day is deleted so the new download writes from
		// scratch.
		if (file.exists()) {
			System.out.println("已经存在，大小为： "+file.length());
			file.delete();
			System.out.println("删除该文件");
		}

		// Downloads with 4 threads and reports completion to `han` as DOWN_OVER.
		mtd = new MultiThreadDownload("http://" + ServerInfo.serverIp + "/androidVsion/smarthome.apk", targetPath,han,4);

		mtd.start();

	}

	//更新下载大的包文件
	private void update(){
		//下载完成后，自动安装

		if (!isSignedLikeThisApp(targetPath)) {
			// A rejected archive is deleted and the user goes on to login, as with the cancel
			// button.
			Log.i(TAG, "APK签名与当前应用不一致, 不安装: " + targetPath);
			new File(targetPath).delete();
			if(turn == 0){
				Intent intent = new Intent(MainActivity.this,
						DeviceLoginActivity.class);
				startActivity(intent);
				finish();
				turn = 1;
			}
			return;
		}

		// Opens the system package installer on the downloaded file. NEW_TASK lets the installer
		// run in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(targetPath)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns true only when the archive can be parsed, carries signatures and has this app's
	 * package name, and its signature set equals the installed app's set. Comparing sets ignores
	 * order, so every certificate on one side must appear on the other.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<>(Arrays.asList(archive.signatures))
					.equals(new HashSet<>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap, so the user must choose update or
	 * cancel.
	 */
	private void displayDialog() {		

		new AlertDialog(this).builder()
		.setTitle("版本更新")
		.setCancelable(false)
		.setMsg("当前版本号:"+currentVersionName+ " ,最新版本号:"+newVersionName).setPositiveButton("更新", new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				
				upDataFlag = 1;

				timeTick = 0;

				startDIYProgressDialog();
				
				startDown();

				// Clears a value left by an earlier download; a leftover 100 would close the
				// progress dialog on the first tick.
				DownConst.per = 0;

				// The splash timer was cancelled and set to null when this dialog opened, so a new
				// timer is created for progress ticks.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {				
						han.sendEmptyMessage(2);				
					}
				}, 1000, 1000);
			}

		}).setNegativeButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(turn == 0){
					
					Intent intent = new Intent(MainActivity.this,
							DeviceLoginActivity.class);
					startActivity(intent);
					finish();
					turn = 1;
				}
				
			}
		}).show();

	}

	private void compareVersion(){

		Log.i(TAG, "当　前版本信息-->"+currentVersionName+",Code->"+currentVersionCode);
		
		Log.i(TAG, "服务器版本信息-->"+newVersionName+",Code->"+newVersionCode);

		// Only the integer codes are compared; the names are just displayed. Equal or lower server
		// codes give 0.
		if(newVersionCode > currentVersionCode){  //判断当前版本和服务器相同类型的版本号。
			isNewVision = 1;
		}else{
			isNewVision = 0;
		}	
	}

	/**
	 * 获取版本信息
	 */
	private void readCurrentVersion(){

		try {
			//获取packagemanager的实例
			PackageManager manager = this.getPackageManager();
			//获取packageinfo
			PackageInfo info;

			// Flag 0 asks only for basic info. If the lookup fails, the code stays 0 and the name
			// stays null.
			info = manager.getPackageInfo(this.getPackageName(), 0);

			currentVersionCode = info.versionCode;

			currentVersionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void doGetVision(){

		// The network call runs off the main thread. Any failure is only printed and posts no
		// message, so the splash timer still opens login.
		new Thread() {
			public void run() {
				String jsonString = "";
				try {
					jsonString = HttpHelper.dogetVisionFromServer();

					Log.i(TAG, "版本信息:"+jsonString+"-len:"+jsonString.length());
					
					if(jsonString.length() != 0){
						
						// Expects a name like "x_<name>_C?<code>.apk". After the first cut the
						// text runs from just after the first "_" up to ".apk"; the name is the
						// part after the last "_" before "_C". A missing marker throws, and the
						// catch drops the result.
						jsonString = jsonString.substring(jsonString.indexOf("_")+1,jsonString.indexOf(".apk"));
						
						// Worked example: "a_b_1.0_C_7.apk" is cut to "b_1.0_C_7". indexOf("_C")
						// is 5, and the last "_" before index 5 is at 1, so the name is "1.0". The
						// first "C" is at 6, so the code is parsed from index 8 as 7.
						newVersionName = jsonString.substring(jsonString.lastIndexOf("_",jsonString.indexOf("_C")-1)+1,jsonString.indexOf("_C"));
						
						newVersionCode = Integer.parseInt(jsonString.substring(jsonString.indexOf("C")+2));
						
						han.sendEmptyMessage(34952);
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();		

	}
	
	/**
	 * Safe to call repeatedly; after the first dismissal the field is null and nothing more is
	 * dismissed.
	 */
	public void stopDIYProgressDialog()
	{

		if(diyDialog != null){
			diyDialog.dismiss(); 
			diyDialog=null; 
		}

		Log.i(TAG, "stopDIYProgressDialog");
	}

	public void startDIYProgressDialog()
	{
		diyDialog = DIYProgressDialog.createDialog(this);
		diyDialog.setMessage("0%");
		// Cancelling the progress dialog stops the progress ticks and goes to login; `mtd` is not
		// touched here.
		diyDialog.setOnCancelListener(new DialogInterface.OnCancelListener()  
        {  
            public void onCancel(DialogInterface dialog)  
            {  
               
    			if(timer!=null){
    				timer.cancel();
    				timer=null;
    			}
    			
				if(turn == 0){
					Intent intent = new Intent(MainActivity.this,
							DeviceLoginActivity.class);
					startActivity(intent);
					finish();
					turn = 1;
				}
                
            }  
        }); 

		diyDialog.show();

	} 
}
