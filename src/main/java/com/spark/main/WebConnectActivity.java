package com.spark.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.spark.http.HttpHelper;
import com.spark.smarthome.R;

/**
 * 立即购买：在WebView里打开服务器上的商城页面
 */
public class WebConnectActivity extends Activity {
	public static final String TAG = "WebConnectActivity";
	private WebView webView1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicebuy);
		Log.i(TAG, "onCreate");
		webView1 = (WebView) findViewById(R.id.webView1);
		//页面里的链接也在本界面打开
		webView1.setWebViewClient(new WebViewClient());
		webView1.loadUrl(HttpHelper.URL_HEAD + "/");
	}
}
