/*
 * Fills the about screen with the app's label and version name from the package manager, and
 * closes it on the back button.
 */
package com.spark.main;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.spark.smarthome.R;

/**
 * 关于我们：显示应用名称和版本号(取自清单)
 */
public class AboutUsActivity extends Activity {
	public static final String TAG = "AboutUsActivity";
	private Button aboutus_bt1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		Log.i(TAG, "onCreate");
		aboutus_bt1 = (Button) findViewById(R.id.aboutus_bt1);
		aboutus_bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Uses the platform ids text1 and text2, so the layout must give its name and version
		// views those ids.
		TextView name = (TextView) findViewById(android.R.id.text1);
		TextView version = (TextView) findViewById(android.R.id.text2);
		PackageManager pm = getPackageManager();
		name.setText(getApplicationInfo().loadLabel(pm));
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			version.setText("版本号:V" + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version view keeps whatever text the layout gave it.
			e.printStackTrace();
		}
	}
}
