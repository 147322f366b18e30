/*
 * Drives the purifier, fresh-air purifier, cup and host control screens under Robolectric against
 * the relay at StandIn's address, reading device records with ControlScreenRun.query and writing
 * them with set. A typical test reads the records, opens a screen with open, uses waitFor until
 * the labels match, waits for the screen's private is_LoginServer flag (read by reflection),
 * clicks, uses waitRelay until the relay holds the new value, and then checks the screen again.
 * waitFor idles the main looper between polls so that messages posted by network threads reach the
 * views. Every controller goes into opened so close can tear it down.
 */
package com.spark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.view.ViewPager;

import com.spark.aqi.Aqi;
import com.spark.device.DeviceObj;
import com.spark.deviceairpurifier.AirpurifierControlMainActivity;
import com.spark.deviceairpurifier.AirpurifierTiponControlMainActivity;
import com.spark.deviceairpurifier.AirpurifierTiponControlMoreActivity;
import com.spark.devicecup.CupControlMainActivity;
import com.spark.devicehost.HostControlMainFragmentActivity;
import com.spark.main.SysSetActivity;
import com.spark.smarthome.R;
import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

/** The control screens against the stand-in's devices (the purifier screens bind UDP 26684). */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

	private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

	/**
	 * Runs before each test, so every screen a test builds reads StandIn's server and broadcast
	 * addresses.
	 */
	@Before
	public void point() {
		StandIn.point();
	}

	@After
	public void close() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		// Tcp is reached through a static accessor, not through any activity, so its link is
		// stopped here as well as the screens.
		Tcp.getTcp().stopTcp();
	}

	/**
	 * Polls the relay until the record holds want, then pauses a further 600 ms.
	 */
	static void waitRelay(String sn, int record, int want) throws Exception {
		waitFor("stand-in " + sn + " record " + record + "=" + want, () -> {
			try {
				// A missing record makes get return null, and unboxing it for == throws
				// NullPointerException. The catch below treats that, like a refused or timed-out
				// query, as not yet.
				return ControlScreenRun.query(sn).get(record) == want;
			} catch (Exception e) {
				return false;
			}
		});
		// the relay's status frame follows its ack; a press before it lands would be overwritten
		long settle = System.currentTimeMillis() + 600;
		// waitFor serves as a timed pause here, so the main looper keeps running and the screen
		// handles that frame during the 600 ms.
		waitFor("status frame", () -> System.currentTimeMillis() > settle);
	}

	/** Sets records on the stand-in device as the app's own control frame does. */
	static void set(String sn, int... idValue) throws Exception {
		// Arguments come in id, value pairs, and each pair becomes a 3-byte record. For example,
		// set(sn, 1, 2, 0x1A, 2) builds {3,1,2, 3,0x1A,2}.
		byte[] cmds = new byte[idValue.length / 2 * 3];
		for (int i = 0; i < idValue.length; i += 2) {
			// The leading 3 is the record's length, the same byte query uses to step through
			// records (i += f[i]) and to tell a one-byte value (3) from a two-byte one.
			cmds[i / 2 * 3] = 3;
			cmds[i / 2 * 3 + 1] = (byte) idValue[i];
			cmds[i / 2 * 3 + 2] = (byte) idValue[i + 1];
		}
		// StandIn.SERVER is the same address point writes into ServerInfo.serverIp.
		try (Socket s = new Socket(StandIn.SERVER, ServerInfo.serverPort)) {
			s.getOutputStream().write(MT7681Data.ControlMore(sn, cmds));
			s.setSoTimeout(5000);
			// Reads and discards one reply of up to 200 bytes, so the socket closes only after the
			// relay has answered. The 5 s timeout makes a silent relay throw instead of blocking.
			s.getInputStream().read(new byte[200]);
		}
	}

	/**
	 * Checks the condition before idling, so one that already holds returns at once. After 20 s
	 * the assertion fails with the description.
	 */
	static void waitFor(String what, BooleanSupplier ok) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	<T extends Activity> T open(Class<T> cls, String sn) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		// The name extra is "测试" plus the serial from index 11; for "SPKABC001000011" that is
		// "0011". This open leaves the relay link to the screen itself.
		i.putExtra("id", sn).putExtra("name", "测试" + sn.substring(11)).putExtra("share", "NO");
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		opened.add(c);
		return c.get();
	}

	static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A view that is not VISIBLE reads as "", so waiting for a label's text also waits for it
		// to be shown. The view must be a TextView.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void purifierShowsAndSetsPowerWithFeedbackSettings() throws Exception {
		// 声音、震动、控制反馈 switched on in the settings screen
		ActivityController<SysSetActivity> set = Robolectric.buildActivity(SysSetActivity.class).setup();
		for (int id : new int[] { R.id.voice_tx3, R.id.zd_tx3, R.id.control_tx3 })
			click(set.get(), id);
		// The settings screen is destroyed before the control screen opens.
		set.pause().stop().destroy();

		String sn = "SPKABC001000011";
		// The records are read before the screen opens, so the expected labels follow whatever
		// state the relay holds now.
		Map<Integer, Integer> r = ControlScreenRun.query(sn);
		AirpurifierControlMainActivity a = open(AirpurifierControlMainActivity.class, sn);
		String[] modes = { "模式:睡眠", "模式:手动", "模式:自动" };
		// Power record 1 equal to 1 shows "关机"; otherwise record 4 indexes modes. For example,
		// record 1 = 2 and record 4 = 2 gives "模式:自动".
		String shown = r.get(1) == 1 ? "关机" : modes[r.get(4)];
		// Only one of the two labels is visible at a time; text gives "" for the hidden one, so
		// either may match.
		waitFor("state shown", () -> text(a, R.id.poweron).equals(shown) || text(a, R.id.modedis).equals(shown));
		assertEquals("温度:" + r.get(0x0B) + "°C", text(a, R.id.tempdis));
		assertEquals(String.valueOf(r.get(9)), text(a, R.id.newwindpm25));
		// Bands: below 50 is green, 50 to 99 yellow, 100 and up red; 100 gives icon_pm25in_red.
		int colour = r.get(9) < 50 ? R.drawable.icon_pm25in_green : r.get(9) < 100 ? R.drawable.icon_pm25in_yellow : R.drawable.icon_pm25in_red;
		assertEquals(colour, shadowOf(a.findViewById(R.id.pm25inside).getBackground()).getCreatedFromResId());

		// Waits for login so the press is not made before the screen has logged in to the relay.
		waitFor("relay login", () -> (Boolean) field(a, "is_LoginServer"));
		// Cleared so that an earlier toast cannot satisfy the wait for "控制成功".
		ShadowToast.reset();
		click(a, R.id.power);
		// Power toggles between 1 (shown as "关机") and 2.
		int want = r.get(1) == 1 ? 2 : 1;
		waitRelay(sn, 1, want);
		waitFor("toast", () -> "控制成功".equals(ShadowToast.getTextOfLatestToast()));
		// When powered on, the mode comes from a fresh query rather than from r.
		String after = want == 1 ? "关机" : modes[ControlScreenRun.query(sn).get(4)];
		waitFor("new state shown", () -> text(a, R.id.poweron).equals(after) || text(a, R.id.modedis).equals(after));
		// The 100 ms vibration and the button13 sound below come from the feedback settings
		// switched on at the start.
		assertEquals(100, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
		assertTrue(shadowOf(((com.spark.java.VoicePlay) field(a, "voicePlay")).pool).wasResourcePlayed(R.raw.button13));
	}

	@Test
	public void purifierAqiFromPm25() throws Exception {
		String sn = "SPKABC001000011";
		set(sn, 9, 100);
		try {
			AirpurifierControlMainActivity a = open(AirpurifierControlMainActivity.class, sn);
			waitFor("pm2.5 shown", () -> text(a, R.id.newwindpm25).equals("100"));
			// the band 75-115 gives 101-150: 101 + 25 * 49 / 40
			assertEquals("AQI:131", text(a, R.id.newwindaqi));
		} finally {
			set(sn, 9, 35);
		}
	}

	@Test
	public void freshAirPurifierAndItsMoreScreen() throws Exception {
		String sn = "SPKABC101000021";
		set(sn, 1, 2, 0x1A, 2);
		Map<Integer, Integer> r = ControlScreenRun.query(sn);
		// outdoor AQI as the login screen leaves it: city in "logincity", AQI fetched by Aqi
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("spark", 0).edit().putString("logincity", "上海").commit();
		new Aqi(app, null).getPM25("上海");
		AirpurifierTiponControlMainActivity a = open(AirpurifierTiponControlMainActivity.class, sn);
		// Indexed by record 0x19: 1 gives "新风:关闭" and 2 gives "新风:开启".
		String[] fresh = { "", "新风:关闭", "新风:开启" };
		waitFor("state shown", () -> text(a, R.id.timerdis).equals(fresh[r.get(0x19)]));
		assertEquals(String.valueOf(r.get(9)), text(a, R.id.newwindpm25));
		// Record 0x12 is shown in thousandths to two decimals; 1234 gives "1.23" under the default
		// locale.
		assertEquals(String.format("%.2f", r.get(0x12) / 1000f), text(a, R.id.ch2ovalue));
		assertEquals("户外AQI:60", text(a, R.id.aqidis));

		waitFor("relay login", () -> (Boolean) field(a, "is_LoginServer"));
		click(a, R.id.newwind);
		// 3 - value toggles 1 and 2.
		int want = 3 - r.get(0x19);
		waitRelay(sn, 0x19, want);
		waitFor("new state shown", () -> text(a, R.id.timerdis).equals(fresh[want]));

		click(a, R.id.more);
		// The more screen is built from the intent the click started, so it receives the same
		// extras.
		Intent next = shadowOf(a).getNextStartedActivity();
		ActivityController<AirpurifierTiponControlMoreActivity> mc = Robolectric.buildActivity(AirpurifierTiponControlMoreActivity.class, next).setup();
		opened.add(mc);
		AirpurifierTiponControlMoreActivity m = mc.get();
		// Record 0x17 packs two percentages: the high byte for pm25filternum and the low byte for
		// ch2ofilternum. For example, 0x5A3C shows "90%" and "60%".
		int filter = ControlScreenRun.query(sn).get(0x17);
		assertEquals((filter >> 8) + "%", text(m, R.id.pm25filternum));
		assertEquals((filter & 0xFF) + "%", text(m, R.id.ch2ofilternum));
		// The lock record toggles between 0 and 1, and icon is indexed by its new value.
		int lock = 1 - r.get(0x16);
		click(m, R.id.lock_tx3);
		click(m, R.id.jiaozun_rl); // calibration: 1 = run; both go in one frame
		waitRelay(sn, 0x16, lock);
		waitRelay(sn, 0x1A, 1);
		int[] icon = { R.drawable.icon_setoff, R.drawable.icon_seton };
		waitFor("lock shown", () -> shadowOf(m.findViewById(R.id.lock_tx3).getBackground()).getCreatedFromResId() == icon[lock]);
	}

	@Test
	public void cupShowsAndSwitchesHeating() throws Exception {
		String sn = "SPKABC003000051";
		Map<Integer, Integer> r = ControlScreenRun.query(sn);
		CupControlMainActivity a = open(CupControlMainActivity.class, sn);
		// Record 0x6E equal to 1 means idle ("空闲中"); baowen starts heating (2) and stop returns to
		// idle (1).
		boolean idle = r.get(0x6E) == 1;
		waitFor("state shown", () -> text(a, R.id.info).equals(idle ? "空闲中" : "加热中"));
		assertEquals(String.valueOf(r.get(0x0B)), text(a, R.id.tempvalue));
		waitFor("relay login", () -> (Boolean) field(a, "is_LoginServer"));
		click(a, idle ? R.id.baowen : R.id.stop);
		waitRelay(sn, 0x6E, idle ? 2 : 1);
		// The stop label must be shown (non-empty) after heating starts and hidden after it stops.
		waitFor("new state shown", () -> text(a, R.id.info).equals(idle ? "加热中" : "空闲中") && text(a, R.id.stop).isEmpty() != idle);
	}

	@Test
	public void hostPagesAndOfflineDevices() throws Exception {
		HostControlMainFragmentActivity h = open(HostControlMainFragmentActivity.class, "SPKABC000000001");
		waitFor("host logged in", () -> (Boolean) field(h, "is_LoginServer"));
		assertEquals("在线", text(h, R.id.devicestate));
		click(h, R.id.deviceother);
		// Clicking deviceother switches the pager to page 2.
		assertEquals(2, ((ViewPager) h.findViewById(R.id.id_viewpager)).getCurrentItem());
		HostControlMainFragmentActivity off = open(HostControlMainFragmentActivity.class, "SPKABC000139701");
		waitFor("host offline", () -> text(off, R.id.devicestate).equals("离线"));

		// a purifier the relay does not know: byte 4 = 3, no answer on the LAN either
		assertEquals(3, (int) ControlScreenRun.query("SPKABC001139702").get(-1));
		AirpurifierControlMainActivity a = open(AirpurifierControlMainActivity.class, "SPKABC001139702");
		waitFor("offline shown", () -> text(a, R.id.poweron).equals("离线"));
		// The offline flag is static on DeviceObj, not held by the screen.
		assertTrue(DeviceObj.is_OutLine);
		click(a, R.id.power);
		waitFor("toast", () -> "设备离线".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * getDeclaredField looks only at the runtime class, so the field must be declared on the
	 * activity class itself. Reflection failures become AssertionError so the test fails with the
	 * cause.
	 */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
