package com.spark.devicemb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.spark.ControlScreenRun;
import com.spark.device.Device;
import com.spark.device.DeviceObj;
import com.spark.java.EnCoded;
import com.spark.main.DeviceMoreActivity;
import com.spark.main.SysSetActivity;
import com.spark.smarthome.R;
import com.spark.tcp.Tcp;
import com.spark.udp.DataCache;

@RunWith(RobolectricTestRunner.class)
public class PanelControlTest extends ControlScreenRun {

	/**
	 * Indexed by a road's value: 1 off, 2 on; index 0 is never shown.
	 */
	private static final String[] WORD = { "", "关闭", "开启" };

	/**
	 * Once both login answers are in, waits for the screen to show the stand-in's roads, presses the
	 * switches and the Wi-Fi LED together (one control frame), and checks the stand-in and the screen.
	 */
	private void press(Activity a, String sn, Callable<Boolean> loggedIn, int[] roads, int[] switches, int[] states) throws Exception {
		assertTrue(until(loggedIn));
		final Map<Integer, Integer> before = query(sn);
		for (int i = 0; i < roads.length; i++) {
			final TextView t = (TextView) a.findViewById(states[i]);
			// The label counts switches from 1 whatever the road id, e.g. road 0x65 on a one-gang
			// screen is "1路".
			final String shown = (i + 1) + "路:" + WORD[before.get(roads[i])];
			assertTrue(until(() -> t.getText().toString().equals(shown)));
			a.findViewById(switches[i]).performClick();
		}
		// Pressed after the switches so all changes go in one frame.
		a.findViewById(R.id.wifiled).performClick();
		assertTrue(until(() -> {
			Map<Integer, Integer> now = query(sn);
			for (int r : roads)
				if (now.get(r) + before.get(r) != 3)
					return false;
			return now.get(0x18) + before.get(0x18) == 3;
		}));
		for (int i = 0; i < roads.length; i++)
			assertTrue(((TextView) a.findViewById(states[i])).getText().toString().endsWith(WORD[3 - before.get(roads[i])]));
		// Record 0x18 is the Wi-Fi LED; a previous value of 1 means the on icon after the flip.
		assertEquals(before.get(0x18) == 1 ? R.drawable.icon_wifiled_on : R.drawable.icon_wifiled_off,
				shadowOf(a.findViewById(R.id.wifipic).getBackground()).getCreatedFromResId());
	}

	/** One gang (road2), with voice, vibrate and control feedback switched on in SysSetActivity. */
	@Test
	public void oneGangWithSettings() throws Exception {
		// The settings screen stays open through the test.
		SysSetActivity set = Robolectric.buildActivity(SysSetActivity.class).setup().get();
		set.findViewById(R.id.voice_tx3).performClick();
		set.findViewById(R.id.zd_tx3).performClick();
		set.findViewById(R.id.control_tx3).performClick();
		String sn = "SPKABC002100031";
		MbControlOneActivity a = open(MbControlOneActivity.class, sn);
		press(a, sn, () -> a.is_LoginServer && !a.is_UdpOutLine, new int[] { 0x65 }, new int[] { R.id.mbswitch }, new int[] { R.id.state });
		assertTrue(shadowOf(a.voicePlay.pool).wasResourcePlayed(R.raw.button13));
		assertEquals(100, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(until(() -> "控制成功".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Two gangs: the second switch is road3 (0x66), state2 shows it. */
	@Test
	public void twoGangs() throws Exception {
		String sn = "SPKABC002200032";
		MbControlTwoActivity a = open(MbControlTwoActivity.class, sn);
		press(a, sn, () -> a.is_LoginServer && !a.is_UdpOutLine, new int[] { 0x64, 0x66 }, new int[] { R.id.lled1, R.id.lled2 },
				new int[] { R.id.state1, R.id.state2 });
		Device.savephone = "13980000001";
		Device.savepwd = "abc123";
		a.findViewById(R.id.mb_share).performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceMoreActivity.class.getName(), more.getComponent().getClassName());
		// The share extra is EnCoded of the saved phone, password and serial.
		assertEquals(EnCoded.enCodedData("13980000001", "abc123", sn), more.getStringExtra("share"));
	}

	/** MbControlMainActivity lists the three roads with SwitchAdapter; a row's off/on button posts 272/256 and the road follows. */
	@Test
	public void switchList() throws Exception {
		String sn = "SPKABC002300033";
		MbControlMainActivity a = open(MbControlMainActivity.class, sn);
		// before is 1 or 2; after is the other.
		final int before = query(sn).get(0x65), after = 3 - before;
		// List index 1 is road 0x65, the row titled "第2路".
		assertTrue(until(() -> a.is_LoginServer && a.list.get(1).isTrunOn() == (before == 2)));
		ListView lv = (ListView) a.findViewById(R.id.lvShow);
		assertEquals(3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("第2路", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		row.findViewById(after == 2 ? R.id.ivTurnOn : R.id.ivTurnOff).performClick();
		assertTrue(until(() -> query(sn).get(0x65) == after));
		assertTrue(until(() -> a.list.get(1).isTrunOn() == (after == 2)));
		// A fresh row view, as the earlier one keeps the old image.
		row = lv.getAdapter().getView(1, null, lv);
		// On shows the red icon, off the green one.
		assertEquals(after == 2 ? R.drawable.icon_pm25in_red : R.drawable.icon_pm25in_green,
				shadowOf(((ImageView) row.findViewById(R.id.ivPic)).getDrawable()).getCreatedFromResId());
	}

	/** The relay link drops before the screen handles its connect report: the tick connects again and logs in. */
	@Test
	public void switchListReconnects() throws Exception {
		MbControlMainActivity a = open(MbControlMainActivity.class, "SPKABC002300033");
		// Waits up to 5 s for message 34696 to be queued; the main looper is not idled, so the
		// link is dropped before the screen handles it.
		for (int i = 0; i < 50 && !a.han.hasMessages(34696); i++)
			Thread.sleep(100);
		Tcp.getTcp().stopTcp();
		assertTrue(until(() -> a.is_LoginServer && Tcp.getTcp().tcpIsConnected()));
	}

	/**
	 * SPKABC004000071 answers on the LAN only (the relay says offline). Once logged in over UDP it
	 * leaves the LAN (frames go where nothing answers) and a press leaves a frame pending: after
	 * three unanswered resends the screen shows the device offline.
	 */
	private void lanDeviceGone(Activity a, Callable<Boolean> udpOutLine) throws Exception {
		// Offline on the relay but logged in over the LAN.
		assertTrue(until(() -> DeviceObj.is_OutLine && !udpOutLine.call()));
		String lan = DataCache.gateWayBroadcastIP;
		// Frames now go to loopback, where no device answers; finally restores the broadcast
		// address.
		DataCache.gateWayBroadcastIP = "127.0.0.1";
		try {
			a.findViewById(R.id.lled1).performClick();
			assertTrue(until(() -> udpOutLine.call() && "离线".equals(((TextView) a.findViewById(R.id.state1)).getText().toString())));
		} finally {
			DataCache.gateWayBroadcastIP = lan;
		}
	}

	@Test
	public void twoGangsLanDeviceGone() throws Exception {
		MbControlTwoActivity a = open(MbControlTwoActivity.class, "SPKABC004000071");
		lanDeviceGone(a, () -> a.is_UdpOutLine);
	}

	@Test
	public void threeGangsLanDeviceGone() throws Exception {
		MbControlThreeActivity a = open(MbControlThreeActivity.class, "SPKABC004000071");
		lanDeviceGone(a, () -> a.is_UdpOutLine);
	}

	@Test
	public void threeGangs() throws Exception {
		String sn = "SPKABC002300033";
		MbControlThreeActivity a = open(MbControlThreeActivity.class, sn);
		press(a, sn, () -> a.is_LoginServer && !a.is_UdpOutLine, new int[] { 0x64, 0x65, 0x66 },
				new int[] { R.id.lled1, R.id.lled2, R.id.lled3 }, new int[] { R.id.state1, R.id.state2, R.id.state3 });
	}
}
