/*
 * Fetches the outdoor AQI for a city from the configured server and stores it in the app's "spark"
 * preferences under "outSideAqi". getPM25FromServer starts a background thread that runs getPM25.
 * getPM25 turns the city name into comma-separated pinyin candidates, posts each one through
 * getHttp, and keeps the AQI field of the first long enough JSON reply. getAqiFromPM25 is a
 * separate static conversion that shares no state with the rest.
 */
package com.spark.aqi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.spark.tcp.ServerInfo;

public class Aqi {
    public static final String TAG = "Aqi";
    Context mContext;
    Handler handler;
    SharedPreferences pres; 
    SharedPreferences.Editor editor;
    public Aqi(Context cont,Handler hand){
    	handler = hand;
    	mContext = cont;
    	// The preferences and their editor are opened once here and reused by every later getPM25
    	// call.
    	pres = mContext.getSharedPreferences("spark", Context.MODE_PRIVATE);
		editor = pres.edit();
    }
    /**
     * Integer piecewise-linear mapping from a PM2.5 reading to AQI; the last branch still
     * offsets from 35. Example: pm25=100 gives 101 + 25*49/40 = 101 + 30 = 131.
     */
    public static int getAqiFromPM25(int pm25){
    	int aqi = 0;
    	if (pm25>=0 && pm25<=35) {
    		// A reading of 20 gives 1000/35 = 28 (integer division), and 35 gives 50.
    		aqi = pm25*50/35;
    	}else if(pm25>35 && pm25<=75){
    		// The upper edge maps to 51 + 40*49/40 = 100, so this band covers 51..100.
    		aqi = 51 + (pm25-35)*49/40;
    	}else if(pm25>75 && pm25<=115){
    		aqi = 101 + (pm25-75)*49/40;
    	}else{
    		aqi = 104 + (pm25-35)*48/164 + 50;
    	}
    	return aqi;
    }
    /**
     * Returns at once; the result can only be read from the preferences once the thread has
     * finished.
     */
    public void getPM25FromServer(final String str){
    	new Thread(){
			@Override
			public void run() {  //在子线程中请求室外AQI
				getPM25(str);
			}
		}.start();
    }
    public void getPM25(String city){
    	// The candidates are tried in order until one succeeds.
    	String [] citys = HanziToPinyin.getPinyinToLowerCase( city ).split(",");
		for(int i=0;i<citys.length;i++){
			Log.i(TAG,"小写输出->"+citys[i]);
			try {
				String resultJson = getHttp(citys[i]);
				Log.i(TAG,"resultJson->"+resultJson+",长度"+resultJson.length());
				// Only a reply longer than 60 characters counts as valid. An empty string from a
				// failed getHttp is skipped, and a reply without "AQI" throws; the catch below
				// logs it and moves on to the next candidate.
				if (resultJson.length()>60) {
					 JSONObject jNum = new JSONObject(resultJson);
					String AQI = jNum.getString("AQI");
					 
					editor.putString("outSideAqi",AQI);
					editor.commit();
					Log.i(TAG,city+"的AQI:"+AQI);
					// The first accepted candidate wins, and the rest are not queried.
					break; 
				}
							
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
    }
    /**
     * Sends a POST with no body and the city as a query parameter. Any exception is logged and
     * swallowed, so the caller gets the empty string.
     */
    public static String getHttp(String str) throws Exception {
    	String registJson = "";
    	try{
    		String regeditUrl = "http://" + ServerInfo.serverIp + "/api/pm25.php?cityName=" + str;
    		HttpClient httpClient = new DefaultHttpClient();
    		Log.i(TAG,regeditUrl);
    		HttpPost httpPost = new HttpPost(regeditUrl);
    		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    		HttpResponse httpResponse = httpClient.execute(httpPost);// 发送请求并获取反馈  
    		HttpEntity httpEntity = httpResponse.getEntity();   	
    		registJson = EntityUtils.toString(httpEntity);
    	}catch(Exception e){
    		Log.i(TAG,"报错问题:"+e.toString());
    	}
    	return registJson;
    }
}
