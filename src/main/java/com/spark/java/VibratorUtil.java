package com.spark.java;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 * Key-press vibration, used by the control screens when the vibrate setting is on.
 */
public class VibratorUtil {

	//震动milliseconds毫秒
	public static void Vibrate(final Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		// Requires the VIBRATE permission in the manifest.
		vib.vibrate(milliseconds);
	}
}
