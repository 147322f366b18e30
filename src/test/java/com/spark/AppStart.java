package com.spark;

import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.spark.main.AccountTest;
import com.spark.main.MainActivity;

/**
 * The app's start here: MainActivity, the launcher, under Robolectric, its host on this machine,
 * run until the login screen shows; then prints what that screen shows. Not a test: surefire
 * leaves it out, and the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@Config(shadows = AccountTest.CityGeocoder.class)
	public void start() throws Exception {
		StandIn.point();
		Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		// The phone's place: a fix in Beijing, as its Geocoder names it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address place = new Address(Locale.CHINA);
		place.setLocality("北京");
		place.setAddressLine(0, "北京市东城区");
		AccountTest.CityGeocoder.found = Collections.singletonList(place);

		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("Splash: MainActivity");
		Intent next = null;
		long end = System.currentTimeMillis() + 30000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		if (next == null)
			throw new AssertionError("the splash did not move on");
		Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + login.getClass().getSimpleName());
		print(login.getWindow().getDecorView());
		System.out.println("outSideAqi: " + login.getSharedPreferences("spark", 0).getString("outSideAqi", "-"));
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + v.getClass().getSimpleName() + ": " + shown);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
