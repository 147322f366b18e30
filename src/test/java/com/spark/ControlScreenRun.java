package com.spark;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.spark.tcp.ServerInfo;
import com.spark.tcp.Tcp;
import com.spark.udp.MT7681Data;

/** Opens a device control screen as DeviceMainActivity's item click does and asks the stand-in's relay for a device's state. */
public abstract class ControlScreenRun {

	private ActivityController<? extends Activity> screen;

	@Before
	public void point() {
		StandIn.point();
	}

	@After
	public void close() {
		// screen stays null when a test fails before open(); the relay link is still closed so the
		// next test starts without one.
		if (screen != null)
			screen.pause().stop().destroy();
		Tcp.getTcp().stopTcp();
	}

	/** Extras id, name, share; the relay link is opened as DeviceMainActivity leaves it open. */
	protected <T extends Activity> T open(Class<T> cls, String sn) {
		// Drops any link left by an earlier screen, so the connect below is the only one the test
		// uses.
		Tcp.getTcp().stopTcp();
		// The name is "设备" plus the serial from index 11 on, e.g. "SPKABC001000011" gives "0011";
		// a serial under 12 characters throws here.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("id", sn).putExtra("name", "设备" + sn.substring(11))
				.putExtra("share", "NO");
		ActivityController<T> c = Robolectric.buildActivity(cls, it).setup();
		screen = c;
		Tcp.getTcp().startConnectWanServer(ServerInfo.serverIp, ServerInfo.serverPort);
		return c.get();
	}

	/** Runs the main looper until the condition holds (at most 12 s). */
	protected static boolean until(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 12000;
		while (System.currentTimeMillis() < end) {
			// Handler messages posted from the link threads run only when the main looper is
			// idled, so the condition is read after them.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return true;
			Thread.sleep(200);
		}
		return false;
	}

	/** The device's records as the relay answers a query frame (0x03 -> 0x04); -1 is byte 4 (3 offline). */
	protected static Map<Integer, Integer> query(String sn) throws Exception {
		Map<Integer, Integer> m = new HashMap<Integer, Integer>();
		try (Socket s = new Socket(ServerInfo.serverIp, ServerInfo.serverPort)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(MT7681Data.QueryData(sn));
			InputStream in = s.getInputStream();
			byte[] f = new byte[128];
			int n = 0;
			// Reads until the 23-byte head is in and then until the total length in byte 22 (read
			// unsigned) has arrived.
			while (n < 23 || n < (f[22] & 0xFF))
				n += in.read(f, n, f.length - n);
			m.put(-1, (int) f[4]);
			// Records start at byte 26, each led by its own length and stopping before the tail
			// byte: length 3 holds one value byte, longer ones a big-endian 16-bit value; e.g.
			// {3,0x0B,25} gives 0x0B=25 and {4,9,1,0x2C} gives 9=300.
			for (int i = 26; i < n - 1 && f[i] >= 3; i += f[i])
				m.put(f[i + 1] & 0xFF, f[i] == 3 ? f[i + 2] & 0xFF : ((f[i + 2] & 0xFF) << 8) | (f[i + 3] & 0xFF));
		}
		return m;
	}
}
