/*
 * Lets the user switch voice, vibration and control feedback on or off, and choose a language.
 * Each setting is a "true"/"false" string saved in the "spark" preferences and copied into static
 * SysValue fields. onCreate loads the saved strings, using the SysValue back-up values when a key
 * is missing, and then draws the switches. Each click flips or sets the static value, commits it,
 * and posts message 0 so updateUI redraws the screen.
 */
package com.spark.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.spark.java.SysValue;
import com.spark.smarthome.R;

public class SysSetActivity extends Activity {
	public static final String TAG="SysSetActivity";
	
	private  Button sysset_bt1;	
	private  TextView voice_tx3;	
	private  TextView zd_tx3;	
	private  TextView china_tx3;	
	private  TextView english_tx3;
	private  RelativeLayout china_rl;
	private  RelativeLayout english_rl;
	private  TextView control_tx3;
	
	// 配置文件的声明
	SharedPreferences pres;
	/**
	 * This one editor is shared by all click cases, and each change is saved with a synchronous
	 * commit().
	 */
	SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysset);
		
	    this.initView();
		
	    pres = getSharedPreferences("spark", MODE_PRIVATE);
    	editor = pres.edit();
    	
    	// The stored keys end with a colon and must match the keys written in the listener
    	// exactly. "NO" marks a missing key.
    	SysValue.is_HaveVoice   = pres.getString("SysValue.is_HaveVoice:", "NO");
    	SysValue.is_HaveVibrate = pres.getString("SysValue.is_HaveVibrate:", "NO");
    	SysValue.is_LangChinese = pres.getString("SysValue.is_LangChinese:", "NO");
    	SysValue.is_ControlBack = pres.getString("SysValue.is_ControlBack:", "NO");
    	
    	// A length under 3 catches the default "NO" (2 characters) and an empty value, while
    	// "true" (4) and "false" (5) are kept. For example, a missing key gives "NO", so the value
    	// falls back to is_BackHaveVoice.
    	if(SysValue.is_HaveVoice.length()<3)
    		SysValue.is_HaveVoice = SysValue.is_BackHaveVoice;
    	
    	if(SysValue.is_HaveVibrate.length()<3)
    		SysValue.is_HaveVibrate = SysValue.is_BackHaveVibrate;
    	
    	if(SysValue.is_LangChinese.length()<3)
    		SysValue.is_LangChinese = SysValue.is_BackLangChinese;
    	
    	if(SysValue.is_ControlBack.length()<3)
    		SysValue.is_ControlBack = SysValue.is_BackControlBack;
    	
	    
	    this.updateUI();
	    
	}
	
	/**
	 * Any value other than exactly "true" is drawn as off, or as English for the language setting.
	 */
	private void updateUI()
	{
	 	if(SysValue.is_HaveVoice.equals("true"))
	 		voice_tx3.setBackgroundResource(R.drawable.icon_seton);
	 	else
	 		voice_tx3.setBackgroundResource(R.drawable.icon_setoff);
	 	
	 	if(SysValue.is_HaveVibrate.equals("true"))
	 		zd_tx3.setBackgroundResource(R.drawable.icon_seton);
	 	else
	 		zd_tx3.setBackgroundResource(R.drawable.icon_setoff);
	 	
	 	// Only one language mark is visible at a time.
	 	if(SysValue.is_LangChinese.equals("true")){
	 		china_tx3.setVisibility(View.VISIBLE);
	 		english_tx3.setVisibility(View.GONE);
	 	}else{
	 		china_tx3.setVisibility(View.GONE);
	 		english_tx3.setVisibility(View.VISIBLE);
	 	}
	 	
	 	if(SysValue.is_ControlBack.equals("true"))
	 		control_tx3.setBackgroundResource(R.drawable.icon_seton);
	 	else
	 		control_tx3.setBackgroundResource(R.drawable.icon_setoff);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}
	
	private void initView() {

		sysset_bt1 = (Button) findViewById(R.id.sysset_bt1);
		sysset_bt1.setOnClickListener(listener);
		
		voice_tx3 = (TextView) findViewById(R.id.voice_tx3);
		voice_tx3.setOnClickListener(listener);
		
		control_tx3 = (TextView) findViewById(R.id.control_tx3);
		control_tx3.setOnClickListener(listener);
		
		zd_tx3    = (TextView) findViewById(R.id.zd_tx3);
		zd_tx3.setOnClickListener(listener);
		china_tx3  = (TextView) findViewById(R.id.china_tx3);
		english_tx3  = (TextView) findViewById(R.id.english_tx3);
		
		china_rl   = (RelativeLayout) findViewById(R.id.china_rl);
		china_rl.setOnClickListener(listener);
		english_rl = (RelativeLayout) findViewById(R.id.english_rl);
		english_rl.setOnClickListener(listener);
		
		// Both language rows are hidden while the screen opens, and a hidden view receives no
		// clicks.
		china_rl.setVisibility(View.GONE);
		english_rl.setVisibility(View.GONE);

	}
	
	@SuppressLint("HandlerLeak")
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0://刷新设置界面
				updateUI();
				break;	
			}  
		};

	};
	
    private View.OnClickListener listener = new View.OnClickListener() {
		
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                
                // Clicking flips the stored value: "true" becomes "false", and any other value
                // becomes "true".
                case R.id.voice_tx3:
                	
                	if(SysValue.is_HaveVoice.equals("true")){
                		
                		SysValue.is_HaveVoice = "false";
                		
                		editor.putString("SysValue.is_HaveVoice:", "false");
        				editor.commit();
                		
                		Log.i(TAG, "保存为无声音");
                	}
                	else{
                		
                		SysValue.is_HaveVoice = "true";
                		
                		editor.putString("SysValue.is_HaveVoice:", "true");
        				editor.commit();
        				
        				Log.i(TAG, "保存为有声音");
                	}             	
                	
                	// The redraw is posted to the main thread's queue and runs after this click
                	// returns.
                	han.sendEmptyMessage(0);
                	
                    break;
                    
                case R.id.zd_tx3:
                	
                	if(SysValue.is_HaveVibrate.equals("true")){
                		
                		SysValue.is_HaveVibrate = "false";
                		
                		editor.putString("SysValue.is_HaveVibrate:", "false");
        				editor.commit();
        				
        				Log.i(TAG, "保存为无震动");
                	}
                	else{
                		
                		SysValue.is_HaveVibrate = "true";
                		
                		editor.putString("SysValue.is_HaveVibrate:", "true");
        				editor.commit();
        				
        				Log.i(TAG, "保存为有震动");
                	}             
                	
                	 han.sendEmptyMessage(0);
                	 
                    break;
                    
                case R.id.control_tx3:
                	
                	if(SysValue.is_ControlBack.equals("true")){
                		
                		SysValue.is_ControlBack = "false";
                		
                		editor.putString("SysValue.is_ControlBack:", "false");
        				editor.commit();
        				
        				Log.i(TAG, "保存为无反馈");
                	}
                	else{
                		
                		SysValue.is_ControlBack = "true";
                		
                		editor.putString("SysValue.is_ControlBack:", "true");
        				editor.commit();
        				
        				Log.i(TAG, "保存为有反馈");
                	}             
                	
                	 han.sendEmptyMessage(0);
                	 
                    break;
                    
                // Unlike the toggles, the language rows set a fixed value, so clicking the same
                // row again changes nothing.
                case R.id.china_rl:
                	
            		SysValue.is_LangChinese = "true";
            		editor.putString("SysValue.is_LangChinese:", "true");
    				editor.commit();
    				
                    han.sendEmptyMessage(0);
                    
    				Log.i(TAG, "保存为中文");
                    
                	break;
                	
                case R.id.english_rl:
                	
            		SysValue.is_LangChinese = "false";
            		editor.putString("SysValue.is_LangChinese:", "false");
    				editor.commit();
    				
                    han.sendEmptyMessage(0);
                    
    				Log.i(TAG, "保存为英文");
    				
                	break;
                	
                // Closing needs no save, because every change was committed when it was clicked.
                case R.id.sysset_bt1:
                
                	finish();
                	break;
               
            }
        }
    };

}
