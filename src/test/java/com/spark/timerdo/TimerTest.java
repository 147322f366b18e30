/*
 * Robolectric tests for the timer screens, run against an HTTP server that keeps timers between
 * calls. Fixtures are added and removed through HttpHelper, and each test usually removes its own
 * timer in a finally block. The UI flows open screens in a chain: next waits for the Intent an
 * activity started and builds that activity. waitFor keeps idling the main looper, so replies
 * posted back from background requests are handled. Results are checked in three places: the
 * rendered list rows, the phone's "spark3" preferences and the server's own query reply.
 */
package com.spark.timerdo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.spark.StandIn;
import com.spark.device.Device;
import com.spark.http.HttpHelper;
import com.spark.http.HttpThread;
import com.spark.main.MainActivity;
import com.spark.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;

/**
 * Timer jobs against the stand-in (app's UDP port is bound by the purifier screen).
 * Fixtures are weekly timers for a day three days ahead, so the stand-in never fires them.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	static final String SN = "SPKABC001000011";
	static final String[] DAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/**
	 * The 0-6 value has Sunday as 0, matching DAYS, and is three days after today. For example,
	 * Thursday gives getValue 4, and (4+3)%7 = 0 = 周日. Sunday gives (7+3)%7 = 3 = 周三.
	 */
	final int week = (LocalDate.now().getDayOfWeek().getValue() + 3) % 7;

	@Before
	public void point() {
		StandIn.point();
		// This is reset before every test because pastAndRefusedAdds replaces the serial with one
		// the server refuses.
		Device.DeviceSn = SN;
	}

	/**
	 * Polls every 30 ms and idles the main looper between checks, so handler messages posted by
	 * background requests get to run; after 15 s the assertion fails with "timeout".
	 */
	static void waitFor(BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.getAsBoolean()) {
			assertTrue("timeout", System.currentTimeMillis() < end);
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	static Activity next(Activity a) throws Exception {
		Intent[] in = new Intent[1];
		waitFor(() -> (in[0] = shadowOf(a).getNextStartedActivity()) != null);
		// Builds the started activity with the same Intent, extras included, so each screen in a
		// chain is set up as the app would start it. The cast is unchecked because Class.forName
		// gives Class<?>.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(in[0].getComponent().getClassName()), in[0]).setup().get();
	}

	static String query() {
		// Returns the server's raw JSON for every timer type of SN; tests search this text with
		// contains.
		return HttpHelper.checkTimeFromServer(SN, "all");
	}

	/** The timer list, once the server's reply has been shown. */
	static ListView timerList(Activity timer) throws Exception {
		ListView lv = (ListView) timer.findViewById(R.id.lvShow);
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	/** The row whose time is hhmm, or -1. */
	static int row(ListView lv, String hhmm) {
		// getTimer holds hh:mm without seconds, so callers pass "05:07" and not "05:07:00".
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((TimerJavaInfo) lv.getAdapter().getItem(i)).getTimer().equals(hhmm)) return i;
		return -1;
	}

	static Activity openTimer() throws Exception {
		// Opens the timer screen directly, skipping the login path that listFromAppStart walks;
		// the share extra only has to be present.
		return Robolectric.buildActivity(TimerActivity.class, new Intent().putExtra("share", "x")).setup().get();
	}

	void addWeekly(String hhmm) {
		// The reply has to contain "1" in quotes, meaning success. do_timer is "<day> hh:mm:00",
		// for example week 3 and "05:07" give "3 05:07:00"; init_state=2 is the value the list
		// shows as 开机.
		assertTrue(HttpHelper.AddTimeToServer(SN, "week", week + " " + hhmm + ":00", "init_state=2").contains("\"1\""));
	}

	@Test
	public void listFromAppStart() throws Exception {
		addWeekly("05:07");
		try {
			// The splash starts the login screen by itself; this number and password must be an
			// account the server knows.
			Activity login = next(Robolectric.buildActivity(MainActivity.class).setup().get());
			((EditText) login.findViewById(R.id.editloginnum)).setText("13800000001");
			((EditText) login.findViewById(R.id.editloginsec)).setText("abc123");
			login.findViewById(R.id.login_bt2).performClick();
			Activity devices = next(login);
			ListView dl = (ListView) devices.findViewById(R.id.listView);
			waitFor(() -> dl.getAdapter() != null && dl.getAdapter().getCount() > 0);
			// p ends at the first row whose text contains SN; the device list may hold other
			// devices ahead of it.
			int p = 0;
			while (!dl.getAdapter().getItem(p).toString().contains(SN)) p++;
			dl.performItemClick(null, p, p);
			Activity purifier = next(devices);
			// The share button on the purifier screen opens the more screen, whose timer entry
			// leads to the list.
			purifier.findViewById(R.id.airclean_share).performClick();
			Activity more = next(purifier);
			more.findViewById(R.id.timer_rl).performClick();
			ListView lv = timerList(next(more));
			int r = row(lv, "05:07");
			assertTrue(r >= 0);
			View v = lv.getAdapter().getView(r, null, lv);
			assertEquals("05:07 开机", ((TextView) v.findViewById(R.id.timer)).getText().toString());
			assertEquals(DAYS[week], ((TextView) v.findViewById(R.id.date)).getText().toString());
			// icon_seton marks an enabled timer; switchOff expects icon_setoff after the toggle.
			assertEquals(R.drawable.icon_seton, shadowOf(v.findViewById(R.id.onoff).getBackground()).getCreatedFromResId());
			// kept on the phone
			assertEquals("type=week&时间=05:07&星期=" + DAYS[week] + "&开关机=开机&状态=开启",
					RuntimeEnvironment.getApplication().getSharedPreferences("spark3", 0).getString("listTimer:" + r, ""));
		} finally {
			// Deletion names the timer by "<day> hh:mm", without seconds, and runs even when an
			// assertion above failed.
			HttpHelper.DeleteTimeToServer(SN, "week", week + " 05:07");
		}
	}

	/** Drags a wheel up by n items, slowly enough that it does not fling. */
	static void drag(View wheel, int n) {
		// Each wheel item is taken as 40 dp high. With density 1 and n = 2, the finger ends at y =
		// 100 - 80 = 20.
		float h = 40 * wheel.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		// Ten moves 10 ms apart carry the finger the whole distance within 100 ms.
		for (int k = 1; k <= 10; k++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 50, 100 - n * h * k / 10, 0));
		for (int k = 3; k <= 5; k++) // held still before lifting
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_MOVE, 50, 100 - n * h, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 510, MotionEvent.ACTION_UP, 50, 100 - n * h, 0));
		// One second of looper time lets the wheel settle on its item before the next step reads
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static Activity sheetItem(Activity timer, String item) throws Exception {
		timer.findViewById(R.id.timer_bt2).performClick();
		// The add button on the list opens a sheet dialog whose content children are TextViews,
		// one per item.
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) items.getChildAt(i).performClick();
		return next(timer);
	}

	/** Turns the wheels to hour and minute item m, picks the days and saves; waits for the screen to close. */
	static void add(Activity info, int hour, int m, int... days) throws Exception {
		drag(info.findViewById(R.id.hour), hour);
		drag(info.findViewById(R.id.min), m);
		for (int d : days)
			info.findViewById(d).performClick();
		info.findViewById(R.id.timer_bt2).performClick();
		// The info screen finishes only after a successful save, so this also waits for the
		// server's reply.
		waitFor(info::isFinishing);
	}

	@Test
	public void addDailyAndWeekdays() throws Exception {
		// Twelve hours from the current hour, so the new timers are never due during the run. At
		// 09:xx this gives h = 21 and t = "21:20".
		int h = (LocalTime.now().getHour() + 12) % 24;
		String t = String.format("%02d:20", h);
		try {
			// The controller is kept so the list screen can later be taken through pause, stop and
			// restart.
			ActivityController<TimerActivity> c = Robolectric.buildActivity(TimerActivity.class).setup();
			Activity timer = c.get();
			timerList(timer);
			Activity on = sheetItem(timer, "定时开机");
			// Minute item 2 shows as :20, as the timer_tx2 assertion expects. With all seven days
			// picked, the timer is stored as type day, not as seven weekly ones.
			add(on, h, 2, R.id.dat1, R.id.dat2, R.id.dat3, R.id.dat4, R.id.dat5, R.id.dat6, R.id.dat7);
			assertEquals(t, ((TextView) on.findViewById(R.id.timer_tx2)).getText().toString());
			// dat1 and dat3 become weekly timers on days 1 and 3, read as 周一 and 周三 on the phone;
			// an off timer goes to the server with init_state 1.
			add(sheetItem(timer, "定时关机"), h, 2, R.id.dat1, R.id.dat3);
			String s = query();
			assertTrue(s, s.contains("\"timerType\":\"day\",\"do_timer\":\"" + t + ":00\",\"init_state\":\"2\""));
			assertTrue(s, s.contains("\"timerType\":\"week\",\"do_timer\":\"" + t + ":00\",\"init_state\":\"1\",\"week\":\"1\""));
			assertTrue(s, s.contains("\"timerType\":\"week\",\"do_timer\":\"" + t + ":00\",\"init_state\":\"1\",\"week\":\"3\""));
			// Every saved row is read as one map string, so the tests need not know which
			// listTimer index each row got.
			String kept = timer.getSharedPreferences("spark3", 0).getAll().toString();
			assertTrue(kept, kept.contains("type=day&时间=" + t + "&星期=每天&开关机=开机&状态=开启"));
			assertTrue(kept, kept.contains("type=week&时间=" + t + "&星期=周一 周三 &开关机=关机&状态=开启"));
			// back on the list, the phone's copy is shown
			c.pause().stop().restart().start().resume();
			// The lifecycle round trip reloads the list from the phone's preferences, where the
			// daily row's day text is 每天.
			ListView lv = timerList(timer);
			assertEquals("每天", ((TimerJavaInfo) lv.getAdapter().getItem(row(lv, t))).getData());
			// deleting the weekdays' row removes their weekly timers from the server
			lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performLongClick();
			// The long click posts the confirm dialog to the main looper, and idling runs it
			// before the latest dialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
			waitFor(() -> "删除定时器成功".equals(ShadowToast.getTextOfLatestToast()));
			s = query();
			assertFalse(s, s.contains("\"timerType\":\"week\",\"do_timer\":\"" + t + ":00\""));
		} finally {
			// Each of these cleanup deletions runs whether or not its timer was created.
			HttpHelper.DeleteTimeToServer(SN, "day", t);
			HttpHelper.DeleteTimeToServer(SN, "week", "1 " + t);
			HttpHelper.DeleteTimeToServer(SN, "week", "3 " + t);
		}
	}

	@Test
	public void switchOff() throws Exception {
		addWeekly("05:17");
		try {
			ListView lv = timerList(openTimer());
			int r = row(lv, "05:17");
			lv.getAdapter().getView(r, null, lv).findViewById(R.id.onoff).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			View v = lv.getAdapter().getView(r, null, lv);
			assertEquals(R.drawable.icon_setoff, shadowOf(v.findViewById(R.id.onoff).getBackground()).getCreatedFromResId());
			assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("spark3", 0)
					.getString("listTimer:" + r, "").endsWith("&开关机=开机&状态=关闭"));
		} finally {
			HttpHelper.DeleteTimeToServer(SN, "week", week + " 05:17");
		}
	}

	@Test
	public void deleteAfterConfirming() throws Exception {
		addWeekly("05:27");
		ListView lv = timerList(openTimer());
		// The count before deleting; the wait below ends once the list is one row shorter.
		int n = lv.getAdapter().getCount();
		lv.getAdapter().getView(row(lv, "05:27"), null, lv).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_pos).performClick();
		waitFor(() -> lv.getAdapter().getCount() == n - 1);
		assertEquals(-1, row(lv, "05:27"));
		assertFalse(query().contains("05:27:00"));
		assertEquals("删除定时器成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timerStrings() throws Exception {
		// With a null second argument, only the parsing method is exercised here and no request is
		// sent.
		HttpThread ht = new HttpThread(RuntimeEnvironment.getApplication(), null);
		String body = "{\"result\":\"1\",\"data\":[{\"sn\":\"SPKABC101000021\",\"timerType\":\"day\",\"do_timer\":\"07:30:00\",\"init_state\":\"2\",\"week\":\"\"},"
				+ "{\"sn\":\"SPKABC004000041\",\"timerType\":\"day\",\"do_timer\":\"07:40:00\",\"init_state\":\"2\",\"week\":\"\"},"
				+ "{\"sn\":\"SPKABC001000011\",\"timerType\":\"onetime\",\"do_timer\":\"2030-01-02 21:50:00\",\"init_state\":\"1\",\"week\":\"\"},"
				+ "{\"sn\":\"SPKABC001000011\",\"timerType\":\"week\",\"do_timer\":\"06:00:00\",\"init_state\":\"1\",\"week\":\"0\"}]}";
		// Everything up to and including the first comma is cut off, so checkTimerStr gets text
		// that starts at the data array.
		ht.checkTimerStr(body.substring(body.indexOf(",") + 1));
		// Only three of the four entries are listed; the 07:40 one is absent. The onetime entry
		// keeps only its time and shows 一次. init_state 2 reads as 开机 and 1 as 关机, and week "0"
		// reads as 周日.
		assertEquals(3, TimerJavaInfo.timerListTempNum);
		assertEquals("type=day&时间=07:30&星期=每天&开关机=开机&状态=开启", TimerJavaInfo.timerListTemp[0]);
		assertEquals("type=onetime&时间=21:50&星期=一次&开关机=关机&状态=开启", TimerJavaInfo.timerListTemp[1]);
		assertEquals("type=week&时间=06:00&星期=周日&开关机=关机&状态=开启", TimerJavaInfo.timerListTemp[2]);
		// An empty data array sets the static count back to 0.
		ht.checkTimerStr("\"data\":[]}");
		assertEquals(0, TimerJavaInfo.timerListTempNum);
	}

	@Test
	public void pastAndRefusedAdds() throws Exception {
		// This info extra opens the screen as an on-timer.
		Intent in = new Intent().putExtra("info", "开机时间");
		// wheels left at 00:00, no day: a one-time timer already past
		Activity past = Robolectric.buildActivity(TimerInfoActivity.class, in).setup().get();
		past.findViewById(R.id.timer_bt2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("定时设置错误", ShadowToast.getTextOfLatestToast());
		assertFalse(past.isFinishing());
		// the server refuses a serial it does not accept
		Device.DeviceSn = "SPK_1399";
		Activity refused = Robolectric.buildActivity(TimerInfoActivity.class, in).setup().get();
		for (int d : new int[] { R.id.dat1, R.id.dat2, R.id.dat3, R.id.dat4, R.id.dat5, R.id.dat6, R.id.dat7 })
			refused.findViewById(d).performClick();
		// The count before saving; the stored listTimerNum must still equal it afterwards, so a
		// refused add keeps nothing on the phone.
		int kept = TimerJavaInfo.listTimerNum;
		refused.findViewById(R.id.timer_bt2).performClick();
		waitFor(() -> "添加定时器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());
		// The dialog shown while saving must be closed again after the refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(kept, refused.getSharedPreferences("spark3", 0).getInt("listTimerNum", 0));
	}
}
