/*
 * Base for the device-list and menu tests: each test points at StandIn, sets up accounts on the
 * server and share codes on the phone, then runs the app from its splash screen through login to
 * the device list. The helpers wait on wall-clock deadlines while moving the paused main looper on
 * in small steps, and take started activities from the application, so whichever screen started
 * them does not matter. Each controller built through login or next is recorded in started and
 * torn down after the test; drag and swipeOpen send raw touch events to reach a row's swipe menu.
 */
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
import com.spark.java.EnCoded;
import com.spark.smarthome.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app from its start (MainActivity -> login -> device list) against the stand-in. */
abstract class AppRun {
	/**
	 * Password given to every account made by account.
	 */
	static final String PWD = "abc123";
	final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void point() {
		StandIn.point();
	}

	/**
	 * Registers and then resets the phone with PWD so the password holds either way, then replaces
	 * its server list with list; the reply must contain "1" in quotes.
	 */
	static void account(String phone, String list) throws Exception {
		HttpHelper.submitSetSec(phone, PWD, "");
		HttpHelper.forgestSetSec(phone, PWD, "");
		assertTrue(HttpHelper.changeDeviceList(phone, PWD, "&usrList=" + list).contains("\"1\""));
	}

	/** Share codes of 13800000002's devices, kept on the phone. A finger: drag(). */
	static void shares(String... sn) {
		// Writes into the app's "spark" preferences: share code i under "ShareDevice:i" and the
		// count under "ShareNum"; commit writes them before the test goes on.
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("spark", 0).edit();
		for (int i = 0; i < sn.length; i++)
			e.putString("ShareDevice:" + i, EnCoded.enCodedData("13800000002", "abc123", sn[i]));
		e.putInt("ShareNum", sn.length).commit();
	}

	static void idle() {
		// Moves the paused main looper on by 50 ms of its own clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * The deadline is in wall-clock ms; each round moves the looper 50 ms and sleeps 20 ms of real
	 * time, and what names the wait in the failure message.
	 */
	static void waitFor(String what, int ms, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + ms;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
			SystemClock.sleep(20);
		}
	}

	static Intent started(Class<?> cls) {
		Intent[] in = new Intent[1];
		// Reads from the application, so a start from any screen counts, and each start is taken
		// only once.
		waitFor(cls.getSimpleName(), 10000, () -> (in[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), in[0].getComponent().getClassName());
		return in[0];
	}

	<T extends Activity> T next(Class<T> cls) {
		// Recorded so close destroys it after the test.
		ActivityController<T> c = Robolectric.buildActivity(cls, started(cls)).setup();
		started.add(c);
		return c.get();
	}

	DeviceMainActivity login(String phone, String pwd) {
		// The splash screen is expected to start the login screen.
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		DeviceLoginActivity login = next(DeviceLoginActivity.class);
		((EditText) login.findViewById(R.id.editloginnum)).setText(phone);
		((EditText) login.findViewById(R.id.editloginsec)).setText(pwd);
		login.findViewById(R.id.login_bt2).performClick();
		DeviceMainActivity main = next(DeviceMainActivity.class);
		// at once: a lost first connect report would only be retried after 10 s
		waitFor("relay", 5000, () -> main.is_ConnectServer);
		return main;
	}

	static ListView rows(Activity a, int n) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Waits for the adapter count to reach n, then gives the looper two more 50 ms rounds
		// before the rows are used.
		waitFor(n + " rows", 10000, () -> lv.getCount() == n);
		idle();
		idle();
		return lv;
	}

	static float mid(View row) {
		// The row's vertical centre within the list, the y that drag and tap add to the list's own
		// window position.
		return row.getTop() + row.getHeight() / 2f;
	}

	static void drag(View v, float x0, float x1, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Sends seven events 10 ms apart: one down at x0, five moves and one up; x moves in fifths
		// from x0 to x1 from the first move on, so for x0 1070 and x1 10 the steps are 212 px.
		for (int i = -1; i <= 5; i++)
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 10, i < 0 ? MotionEvent.ACTION_DOWN
					: i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, at[0] + x0 + (x1 - x0) * Math.max(i, 0) / 5, at[1] + y, 0));
		idle();
	}

	static ViewGroup swipeOpen(ListView lv, int i) {
		ViewGroup row = (ViewGroup) lv.getChildAt(i);
		// Right to left across almost the whole width, at the row's height.
		drag(lv, lv.getWidth() - 10, 10, mid(row));
		assertTrue("menu shown", row.getScrollX() > 0);
		// The row's second child is its menu; the tests use its child 0 for rename and child 1 for
		// delete.
		return (ViewGroup) row.getChildAt(1);
	}

	@After
	public void close() {
		for (ActivityController<?> c : started)
			try {
				// A failure while closing one screen is swallowed so the remaining controllers are
				// still destroyed.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
	}
}
