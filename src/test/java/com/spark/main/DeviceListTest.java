package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.spark.device.Device;
import com.spark.http.HttpHelper;
import com.spark.java.EnCoded;
import com.spark.smarthome.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device list after login: own and shared devices, the relay, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	AppRun app = new AppRun();

	@After
	public void tearDown() {
		app.close();
	}

	static String name(ListView lv, int i) {
		return ((TextView) lv.getChildAt(i).findViewById(R.id.tvPname)).getText().toString();
	}

	@Test
	public void listsOwnAndSharedDevicesAndHeartbeats() throws Exception {
		AppRun.account("13950000001", "[SPKABC004000041=SocketB][SPKABC003000051=CupC]");
		// the first share no longer matches (the sharer no longer has that device): it is skipped
		RuntimeEnvironment.getApplication().getSharedPreferences("spark", 0).edit().putInt("ShareNum", 2)
				.putString("ShareDevice:0", EnCoded.enCodedData("13800000002", "abc123", "SPKABC101000021"))
				.putString("ShareDevice:1", EnCoded.enCodedData("13800000002", "abc123", "SPKABC001000011")).commit();
		DeviceMainActivity main = app.login("13950000001", AppRun.PWD);
		ListView lv = AppRun.rows(main, 3);
		assertEquals("CupC", name(lv, 0));
		assertEquals("SocketB", name(lv, 1));
		assertEquals("Purifier0011", name(lv, 2));
		assertEquals(R.drawable.iconfont_jinghuaqi_share_039df5, Device.listItemAll.get(2).get("tvptype"));

		// 30 ticks of the 1 s timer send one heartbeat, to the next device of the list
		int before = Files.readAllLines(Paths.get("stubs/run/stub.log")).size();
		for (int i = 0; i < 30; i++)
			main.han.sendEmptyMessage(0x1234);
		AppRun.waitFor("heartbeat", () -> {
			try {
				List<String> log = Files.readAllLines(Paths.get("stubs/run/stub.log"));
				return log.subList(before, log.size()).stream().anyMatch(l -> l.matches("TCP .* > 10 SPKABC004000041 .*"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void loginWithNoDevicesShowsAnEmptyList() {
		DeviceMainActivity main = app.login("13800000003", "abc123");
		AppRun.rows(main, 0);
		assertTrue(Device.listItemUser.isEmpty());
		assertFalse(main.isFinishing());
	}

	/** Swipes row i, taps 编辑 and types the new name; returns the rename screen before saving. */
	DeviceSetPnameActivity rename(DeviceMainActivity main, int i, String name) {
		ViewGroup menu = AppRun.swipeOpen(AppRun.list(main), i);
		assertEquals("编辑", ((TextView) menu.getChildAt(0)).getText());
		menu.getChildAt(0).performClick();
		DeviceSetPnameActivity set = app.next(DeviceSetPnameActivity.class);
		((EditText) set.findViewById(R.id.pickname_Et1)).setText(name);
		return set;
	}

	@Test
	public void renamesADeviceOnTheServer() {
		AppRun.account("13950000002", "[SPKABC004000041=SocketB][SPKABC003000051=CupC]");
		DeviceMainActivity main = app.login("13950000002", AppRun.PWD);
		AppRun.rows(main, 2);
		DeviceSetPnameActivity set = rename(main, 0, "客厅水杯");
		assertEquals("CupC", set.getIntent().getStringExtra("name"));
		set.findViewById(R.id.pickname_bt2).performClick();
		AppRun.waitFor("saved", set::isFinishing);
		String reply = HttpHelper.login("13950000002", AppRun.PWD);
		assertTrue(reply, reply.contains("[SPKABC003000051=客厅水杯]") && reply.contains("[SPKABC004000041=SocketB]"));
	}

	@Test
	public void renameRefusedByTheServerKeepsTheScreen() {
		AppRun.account("13950000003", "[SPKABC004000041=SocketB][SPKABC003000051=CupC]");
		DeviceMainActivity main = app.login("13950000003", AppRun.PWD);
		AppRun.rows(main, 2);
		DeviceSetPnameActivity set = rename(main, 1, "NewName");
		HttpHelper.forgestSetSec("13950000003", "other99", "");     // the password changed elsewhere
		set.findViewById(R.id.pickname_bt2).performClick();
		AppRun.waitFor("refused", () -> "更改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(set.isFinishing());
		assertTrue(HttpHelper.login("13950000003", "other99").contains("=SocketB]"));
	}

	@Test
	public void deletesOwnDeviceOnTheServerAndSharedOneLocally() {
		AppRun.account("13950000004", "[SPKABC004000041=SocketB][SPKABC003000051=CupC]");
		RuntimeEnvironment.getApplication().getSharedPreferences("spark", 0).edit().putInt("ShareNum", 1)
				.putString("ShareDevice:0", EnCoded.enCodedData("13800000002", "abc123", "SPKABC001000011")).commit();
		DeviceMainActivity main = app.login("13950000004", AppRun.PWD);
		ListView lv = AppRun.rows(main, 3);
		ViewGroup menu = AppRun.swipeOpen(lv, 1);
		assertEquals("删除", ((TextView) menu.getChildAt(1)).getText());
		menu.getChildAt(1).performClick();
		AppRun.waitFor("deleted", () -> "删除设备成功".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.rows(main, 2);
		assertEquals("Purifier0011", name(lv, 1));
		String reply = HttpHelper.login("13950000004", AppRun.PWD);
		assertTrue(reply, reply.contains("[SPKABC003000051=CupC]") && !reply.contains("SocketB"));

		AppRun.swipeOpen(lv, 1).getChildAt(1).performClick();      // the shared one: only forgotten here
		AppRun.rows(main, 1);
		assertEquals(0, main.getSharedPreferences("spark", 0).getInt("ShareNum", -1));
		assertTrue(HttpHelper.login("13800000002", "abc123").contains("SPKABC001000011"));
	}
}
