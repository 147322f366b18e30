package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.spark.deviceairpurifier.AirpurifierTiponControlMainActivity;
import com.spark.devicecup.CupControlMainActivity;
import com.spark.java.SysValue;
import com.spark.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The device list's swipe menu, sliding left menu, settings and add sheet. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {
	AppRun app = new AppRun();

	@After
	public void tearDown() {
		app.close();
	}

	static void tap(View v, float x, float y) {
		AppRun.drag(v, x, x, y);
	}

	@Test
	public void swipeMenuOpensClosesAndKeepsRowTaps() {
		DeviceMainActivity main = app.login("13800000001", "abc123");
		ListView lv = AppRun.rows(main, 9);
		View row0 = AppRun.row(lv, 0);
		float y = row0.getTop() + row0.getHeight() / 2f;
		AppRun.drag(lv, lv.getWidth() - 10, lv.getWidth() - 40, y);      // less than half the menu: snaps back
		assertEquals(0, row0.getScrollX());
		ViewGroup menu = AppRun.swipeOpen(lv, 0);
		assertEquals(2, menu.getChildCount());
		assertEquals(menu.getWidth(), row0.getScrollX());
		AppRun.drag(lv, 10, lv.getWidth() - 10, y);                      // back to the right: closes the row only
		assertEquals(0, row0.getScrollX());
		assertFalse(main.is_openSliding);

		AppRun.swipeOpen(lv, 0).getChildAt(0).performClick();            // 编辑; the listener returns false
		assertEquals(0, row0.getScrollX());
		assertEquals("SPKABC000000001", AppRun.started(DeviceSetPnameActivity.class).getStringExtra("id"));

		View row2 = AppRun.row(lv, 2);
		tap(lv, 50, row2.getTop() + row2.getHeight() / 2f);               // the row itself opens its screen
		Intent in = AppRun.started(AirpurifierTiponControlMainActivity.class);
		assertEquals("SPKABC101000021", in.getStringExtra("id"));
		assertEquals("NO", in.getStringExtra("share"));
	}

	static ListView leftMenu(DeviceMainActivity main) {
		main.findViewById(R.id.device_bt1).performClick();
		AppRun.idle();
		assertTrue(main.is_openSliding);
		return (ListView) main.findViewById(R.id.id_listview_categories);
	}

	static void pick(ListView menu, int i) {
		menu.performItemClick(menu.getChildAt(i), i, i);
		AppRun.idle();
	}

	@Test
	public void slidingLeftMenuRows() {
		DeviceMainActivity main = app.login("13800000001", "abc123");
		ListView lv = AppRun.rows(main, 9);
		ListView menu = leftMenu(main);
		assertEquals(4, menu.getChildCount());
		assertEquals("立即购买", ((TextView) menu.getChildAt(1).findViewById(R.id.tvtitle)).getText());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.is_openSliding);                                 // Back closes the menu first
		AppRun.drag(lv, 5, lv.getWidth() * 0.8f, 30);                      // a swipe from the left opens it
		assertTrue(main.is_openSliding);
		View screen = main.getWindow().getDecorView();
		tap(screen, screen.getWidth() - 5, 200);                          // the content beside it closes it
		assertFalse(main.is_openSliding);

		pick(leftMenu(main), 1);
		WebView web = (WebView) app.next(WebConnectActivity.class).findViewById(R.id.webView1);
		assertEquals("http://10.26.84.2/", shadowOf(web).getLastLoadedUrl());
		pick(menu, 2);
		AboutUsActivity about = app.next(AboutUsActivity.class);
		assertEquals("智能家居", ((TextView) about.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("版本号:V1.0", ((TextView) about.findViewById(android.R.id.text2)).getText().toString());
		about.findViewById(R.id.aboutus_bt1).performClick();
		assertTrue(about.isFinishing());
		pick(menu, 3);                                                     // 退出登录 forgets the password
		assertEquals("", main.getSharedPreferences("spark", 0).getString("login.pass", null));
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsAreSavedAndReadBackByControlScreens() {
		AppRun.account("13950000005", "[SPKABC003000051=CupC]");
		DeviceMainActivity main = app.login("13950000005", AppRun.PWD);
		ListView lv = AppRun.rows(main, 1);
		main.findViewById(R.id.device_bt1).performClick();
		main.findViewById(R.id.setrel).performClick();
		SysSetActivity set = app.next(SysSetActivity.class);
		set.findViewById(R.id.voice_tx3).performClick();
		set.findViewById(R.id.control_tx3).performClick();
		AppRun.idle();
		assertEquals(R.drawable.icon_seton, shadowOf(set.findViewById(R.id.voice_tx3).getBackground()).getCreatedFromResId());
		SharedPreferences p = main.getSharedPreferences("spark", 0);
		assertEquals("true", p.getString("SysValue.is_HaveVoice:", null));
		assertEquals("false", p.getString("SysValue.is_HaveVibrate:", "false"));
		set.findViewById(R.id.sysset_bt1).performClick();

		SysValue.is_HaveVoice = SysValue.is_ControlBack = "false";          // as in a new run of the app
		main.findViewById(R.id.device_bt1).performClick();                 // close the menu, tap the row
		View row = AppRun.row(lv, 0);
		tap(lv, 50, row.getTop() + row.getHeight() / 2f);
		app.next(CupControlMainActivity.class);
		assertEquals("true", SysValue.is_HaveVoice);
		assertEquals("true", SysValue.is_ControlBack);
		assertEquals("false", SysValue.is_HaveVibrate);
	}

	@Test
	public void addSheetOpensTheAddScreens() {
		DeviceMainActivity main = app.login("13800000003", "abc123");
		String[] items = { "添加新设备", "添加分享设备" };
		Class<?>[] screens = { DeviceAddNewDevice.class, DeviceAddShareDevice.class };
		for (int i = 0; i <= 2; i++) {
			main.findViewById(R.id.device_bt2).performClick();
			Dialog sheet = ShadowDialog.getLatestDialog();
			assertTrue(sheet.isShowing());
			ViewGroup content = (ViewGroup) sheet.findViewById(R.id.lLayout_content);
			assertEquals(2, content.getChildCount());
			if (i < 2) {
				assertEquals(items[i], ((TextView) content.getChildAt(i)).getText());
				content.getChildAt(i).performClick();
				AppRun.started(screens[i]);
			} else {
				sheet.findViewById(R.id.txt_cancel).performClick();
				AppRun.idle();
				assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			}
			assertFalse(sheet.isShowing());
		}
		main.findViewById(R.id.device_bt1).performClick();
		pick((ListView) main.findViewById(R.id.id_listview_categories), 0);  // 个人登录: back to the login screen
		assertTrue(main.isFinishing());
		assertEquals("abc123", main.getSharedPreferences("spark", 0).getString("login.pass", null));
	}
}
