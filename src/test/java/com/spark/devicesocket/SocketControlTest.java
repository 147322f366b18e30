/*
 * Controls the socket screen two ways, using ControlScreenRun's open, until and query. Over the
 * relay, record 0x01 must flip on the relay, the state label follows and neiwang stays GONE. For a
 * serial the relay reports offline, neiwang must become visible and the press must go over the
 * LAN. That press is confirmed by a new "SET serial 01=value" line in stubs/run/stub.log.
 */
package com.spark.devicesocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.TextView;

import com.spark.ControlScreenRun;
import com.spark.smarthome.R;

@RunWith(RobolectricTestRunner.class)
public class SocketControlTest extends ControlScreenRun {

	/**
	 * Indexed by record value: 1 gives "关闭" and 2 gives "开启". Index 0 is never used.
	 */
	private static final String[] WORD = { "", "关闭", "开启" };

	@Test
	public void socketOverRelay() throws Exception {
		final String sn = "SPKABC004000041";
		SocketControlMainActivity a = open(SocketControlMainActivity.class, sn);
		assertTrue(until(() -> a.is_LoginServer && !a.is_UdpOutLine));
		final int before = query(sn).get(0x01);
		final TextView state = (TextView) a.findViewById(R.id.state);
		assertTrue(until(() -> WORD[before].equals(state.getText().toString())));
		a.findViewById(R.id.socketswitch).performClick();
		// 3 - before toggles between 1 and 2.
		final int after = 3 - before;
		assertTrue(until(() -> query(sn).get(0x01) == after));
		assertEquals(WORD[after], state.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.neiwang).getVisibility());
	}

	/** SPKABC004000071 is lanonly: the relay says offline, the device answers UDP broadcasts on 10.26.84.255. */
	@Test
	public void socketOverLanWhenRelaySaysOffline() throws Exception {
		final String sn = "SPKABC004000071";
		SocketControlMainActivity a = open(SocketControlMainActivity.class, sn);
		final TextView state = (TextView) a.findViewById(R.id.state);
		final View neiwang = a.findViewById(R.id.neiwang);
		assertTrue(until(() -> neiwang.getVisibility() == View.VISIBLE && !state.getText().toString().equals("离线")));
		// The target is the opposite of the label now shown, because the relay holds no state for
		// this serial.
		final int after = state.getText().toString().equals("关闭") ? 2 : 1;
		final String set = "SET " + sn + " 01=" + after;
		// Counts matching lines before the click, so the same SET line from an earlier run cannot
		// satisfy the wait.
		final long sets = sets(set);
		a.findViewById(R.id.socketswitch).performClick();
		assertTrue(until(() -> sets(set) > sets));
		assertEquals(WORD[after], state.getText().toString());
	}

	/**
	 * Rereads the whole log on each poll and counts only exact matches.
	 */
	private static long sets(String line) throws Exception {
		return Files.readAllLines(Paths.get("stubs/run/stub.log"), StandardCharsets.UTF_8).stream().filter(l -> l.equals(line)).count();
	}
}
