/*
 * Checks the device list after login: own devices from the server and shared ones from the phone's
 * stored codes, the heartbeat sent over the relay, renaming an own device on the server, a refused
 * rename, and deleting an own device on the server against only forgetting a shared one. Accounts
 * and share codes are set up through AppRun before each login, and rows are reached through its
 * swipe menu helpers.
 */
package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.spark.device.Device;
import com.spark.http.HttpHelper;
import com.spark.smarthome.R;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The device list after login: own and shared devices, the relay, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppRun {
	/**
	 * Server list format: each device as [serial=name]; the list shows these two in the opposite
	 * order.
	 */
	static final String TWO = "[SPKABC004000041=SocketB][SPKABC003000051=CupC]";

	static String name(ListView lv, int i) {
		// Reads the name view of the visible row i, so the row must already be laid out.
		return ((TextView) lv.getChildAt(i).findViewById(R.id.tvPname)).getText().toString();
	}

	static List<String> log() {
		try {
			// Read again on each call, so a wait can see lines added since it began.
			return Files.readAllLines(Paths.get("stubs/run/stub.log"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void listsOwnAndSharedDevicesAndHeartbeats() throws Exception {
		account("13950000001", TWO);
		// Two stored share codes, of which only the second should give a row.
		shares("SPKABC101000021", "SPKABC001000011"); // the sharer no longer has the first
		DeviceMainActivity main = login("13950000001", PWD);
		// Two own devices plus the one shared device that is still in the sharer's list.
		ListView lv = rows(main, 3);
		assertEquals("CupC", name(lv, 0));
		assertEquals("SocketB", name(lv, 1));
		assertEquals("Purifier0011", name(lv, 2));
		// The shared row is told apart by its share icon in the "tvptype" field.
		assertEquals(R.drawable.iconfont_jinghuaqi_share_039df5, Device.listItemAll.get(2).get("tvptype"));

		// Only lines written after this point count for the heartbeat.
		int from = log().size();
		for (int i = 0; i < 30; i++) // 30 ticks of the 1 s timer: one heartbeat
			main.han.sendEmptyMessage(0x1234);
		waitFor("heartbeat", 5000, () -> {
			List<String> l = log();
			// The heartbeat line names the socket's serial.
			return l.subList(from, l.size()).toString().contains(" > 10 SPKABC004000041 ");
		});
	}

	@Test
	public void loginWithNoDevicesShowsAnEmptyList() {
		// An existing account with no devices.
		DeviceMainActivity main = login("13800000003", "abc123");
		rows(main, 0);
		assertTrue(Device.listItemUser.isEmpty());
		assertFalse(main.isFinishing());

		// unlocking the phone keeps one 1 s timer: 3 or 4 ticks in 3.5 s, not 6 or more
		main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// Resets the tick counter after the broadcast has been handled, so only ticks from here on
		// are counted.
		main.is_LoginServerTimer = 0;
		long end = System.currentTimeMillis() + 3500;
		waitFor("3.5 s", 6000, () -> System.currentTimeMillis() > end);
		assertTrue("ticks: " + main.is_LoginServerTimer, main.is_LoginServerTimer <= 4);
	}

	/**
	 * Logs in with the two devices, swipes row i open, presses its rename item and types name; the
	 * caller decides whether to save.
	 */
	DeviceSetPnameActivity rename(String phone, int i, String name) throws Exception {
		account(phone, TWO);
		ListView lv = rows(login(phone, PWD), 2);
		swipeOpen(lv, i).getChildAt(0).performClick();
		DeviceSetPnameActivity set = next(DeviceSetPnameActivity.class);
		((EditText) set.findViewById(R.id.pickname_Et1)).setText(name);
		return set;
	}

	@Test
	public void renamesADeviceOnTheServer() throws Exception {
		// Row 0 is the cup, renamed to a Chinese name that the server list must then hold, with
		// the socket unchanged.
		DeviceSetPnameActivity set = rename("13950000002", 0, "客厅水杯");
		set.findViewById(R.id.pickname_bt2).performClick();
		waitFor("saved", 5000, set::isFinishing);
		String reply = HttpHelper.login("13950000002", PWD);
		assertTrue(reply, reply.contains("[SPKABC003000051=客厅水杯]") && reply.contains("[SPKABC004000041=SocketB]"));
	}

	@Test
	public void renameRefusedByTheServerKeepsTheScreen() throws Exception {
		DeviceSetPnameActivity set = rename("13950000003", 1, "NewName");
		// After this the credentials the app logged in with no longer match the server's.
		HttpHelper.forgestSetSec("13950000003", "other99", ""); // password changed elsewhere
		set.findViewById(R.id.pickname_bt2).performClick();
		waitFor("refused", 5000, () -> "更改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(set.isFinishing());
		// The socket keeps its old name on the server, read with the new password.
		assertTrue(HttpHelper.login("13950000003", "other99").contains("=SocketB]"));
	}

	@Test
	public void deletesOwnDeviceOnTheServerAndSharedOneLocally() throws Exception {
		account("13950000004", TWO);
		shares("SPKABC001000011");
		DeviceMainActivity main = login("13950000004", PWD);
		ListView lv = rows(main, 3);
		// Row 1 is the own socket; its menu's second item is the delete item.
		ViewGroup menu = swipeOpen(lv, 1);
		assertEquals("删除", ((TextView) menu.getChildAt(1)).getText());
		menu.getChildAt(1).performClick();
		waitFor("deleted", 5000, () -> "删除设备成功".equals(ShadowToast.getTextOfLatestToast()));
		rows(main, 2);
		// With the socket gone the shared purifier moves up to row 1.
		assertEquals("Purifier0011", name(lv, 1));
		String reply = HttpHelper.login("13950000004", PWD);
		// The server list keeps the cup and no longer has the socket.
		assertTrue(reply, reply.contains("[SPKABC003000051=CupC]") && !reply.contains("SocketB"));

		swipeOpen(lv, 1).getChildAt(0).performClick(); // shared: not renamed
		idle();
		assertEquals("分享设备不支持修改昵称", ShadowToast.getTextOfLatestToast());
		swipeOpen(lv, 1).getChildAt(1).performClick(); // shared: only forgotten here
		rows(main, 1);
		// Deleting the shared row empties the stored share codes; the sharer's own server list
		// still holds the serial.
		assertEquals(0, main.getSharedPreferences("spark", 0).getInt("ShareNum", -1));
		assertTrue(HttpHelper.login("13800000002", "abc123").contains("SPKABC001000011"));
	}
}
