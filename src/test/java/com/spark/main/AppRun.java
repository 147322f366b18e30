package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.spark.StandIn;
import com.spark.http.HttpHelper;
import com.spark.smarthome.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app from its start (MainActivity -> login -> device list) against the stand-in. */
class AppRun {
	static final String PWD = "abc123";
	final List<ActivityController<?>> started = new ArrayList<>();

	AppRun() {
		StandIn.point();
	}

	/** A user of our own on the stand-in, with a known password and this device list. */
	static void account(String phone, String list) {
		HttpHelper.submitSetSec(phone, PWD, "");
		HttpHelper.forgestSetSec(phone, PWD, "");
		assertTrue(HttpHelper.login(phone, PWD).contains("\"1\""));
		try {
			HttpHelper.changeDeviceList(phone, PWD, "&usrList=" + list);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void waitFor(String what, BooleanSupplier ok) {
		waitFor(what, 15000, ok);
	}

	static void waitFor(String what, int ms, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + ms;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/** The next screen the app starts, which must be of this class. */
	static Intent started(Class<?> cls) {
		Intent[] in = new Intent[1];
		waitFor("start of " + cls.getSimpleName(),
				() -> (in[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), in[0].getComponent().getClassName());
		return in[0];
	}

	/** Builds the next screen the app starts. */
	<T extends Activity> T next(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, started(cls)).setup();
		started.add(c);
		return c.get();
	}

	DeviceMainActivity login(String phone, String pwd) {
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		DeviceLoginActivity login = next(DeviceLoginActivity.class);
		((EditText) login.findViewById(R.id.editloginnum)).setText(phone);
		((EditText) login.findViewById(R.id.editloginsec)).setText(pwd);
		login.findViewById(R.id.login_bt2).performClick();
		DeviceMainActivity main = next(DeviceMainActivity.class);
		// the relay connects at once (a lost first report would only be retried after 10 s)
		waitFor("relay", 5000, () -> main.is_ConnectServer);
		return main;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** Rows of the list once it shows n of them. */
	static ListView rows(Activity a, int n) {
		ListView lv = list(a);
		waitFor(n + " rows", () -> lv.getCount() == n);
		idle();
		idle();
		return lv;
	}

	/** Drags a finger across the screen, from (x0, y) to (x1, y) of view v, through the window. */
	static void drag(View v, float x0, float x1, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View w = v.getRootView();
		long t = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y, 0));
		for (int i = 1; i <= 5; i++)
			w.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + x0 + (x1 - x0) * i / 5, at[1] + y, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y, 0));
		idle();
	}

	static View row(ListView lv, int i) {
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	/** Swipes row i of the list to the left; returns its menu (the buttons). */
	static ViewGroup swipeOpen(ListView lv, int i) {
		ViewGroup row = (ViewGroup) row(lv, i);
		drag(lv, lv.getWidth() - 10, 10, row.getTop() + row.getHeight() / 2f);
		assertTrue("menu shown", row.getScrollX() > 0);
		return (ViewGroup) row.getChildAt(1);
	}

	void close() {
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
	}
}
