/*
 * Checks the device list's controls: the per-row swipe menu and plain row taps, the sliding left
 * menu with its shop, about, logout and login items, the settings screen whose values the control
 * screens read back, and the add sheet. Each test logs in through AppRun and drives the list with
 * raw touch events, clicks and menu item clicks, then reads the screens started from the
 * application.
 */
package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The device list's swipe menu, sliding left menu, settings and add sheet. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest extends AppRun {
	/**
	 * A drag that never moves: down, five moves and up at the same point.
	 */
	static void tap(View v, float x, float y) {
		drag(v, x, x, y);
	}

	static ListView leftMenu(DeviceMainActivity main) {
		// The first button toggles the sliding menu, which must be open after the click.
		main.findViewById(R.id.device_bt1).performClick();
		assertTrue(main.is_openSliding);
		return (ListView) main.findViewById(R.id.id_listview_categories);
	}

	static void pick(ListView menu, int i) {
		// Passes the visible row view at i, with i as both position and id.
		menu.performItemClick(menu.getChildAt(i), i, i);
		idle();
	}

	@Test
	public void swipeMenuOpensClosesAndKeepsRowTaps() {
		DeviceMainActivity main = login("13800000001", "abc123");
		// This account has nine devices.
		ListView lv = rows(main, 9);
		View row0 = lv.getChildAt(0);
		// A 30 px drag is under half of the menu width, so the row must scroll back to 0.
		drag(lv, lv.getWidth() - 10, lv.getWidth() - 40, mid(row0)); // under half: snaps back
		assertEquals(0, row0.getScrollX());
		// A full swipe scrolls the row by exactly its menu's width.
		assertEquals(swipeOpen(lv, 0).getWidth(), row0.getScrollX());
		// A left-to-right drag over an open row must close it without opening the sliding menu.
		drag(lv, 10, lv.getWidth() - 10, mid(row0)); // to the right: closes the row only
		assertEquals(0, row0.getScrollX());
		assertFalse(main.is_openSliding);

		swipeOpen(lv, 0).getChildAt(0).performClick(); // 编辑; the listener returns false
		assertEquals(0, row0.getScrollX());
		// The rename screen gets the serial of row 0 in "id".
		assertEquals("SPKABC000000001", started(DeviceSetPnameActivity.class).getStringExtra("id"));
		tap(lv, 50, mid(lv.getChildAt(2))); // the row itself opens its screen
		Intent in = started(AirpurifierTiponControlMainActivity.class);
		// A plain tap on row 2 opens that device's control screen, with "NO" in the "share" extra
		// for an own device.
		assertEquals("SPKABC101000021/NO", in.getStringExtra("id") + "/" + in.getStringExtra("share"));
	}

	@Test
	public void slidingLeftMenuRows() {
		DeviceMainActivity main = login("13800000001", "abc123");
		rows(main, 9);
		ListView menu = leftMenu(main);
		// Row 1 of the left menu is the buy-now item, which opens the web page checked below.
		assertEquals("立即购买", ((TextView) menu.getChildAt(1).findViewById(R.id.tvtitle)).getText());
		// With the sliding menu open, Back must close it rather than leave the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.is_openSliding); // Back closes the menu first

		pick(leftMenu(main), 1);
		WebView web = (WebView) next(WebConnectActivity.class).findViewById(R.id.webView1);
		// The web screen loads that address on the local test network.
		assertEquals("http://10.26.84.2/", shadowOf(web).getLastLoadedUrl());
		// The same menu list is used again, since its items stay after the web screen starts.
		pick(menu, 2);
		AboutUsActivity about = next(AboutUsActivity.class);
		// The about screen shows the app name and version text in its two text views.
		assertEquals("智能家居", ((TextView) about.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("版本号:V1.0", ((TextView) about.findViewById(android.R.id.text2)).getText().toString());
		about.findViewById(R.id.aboutus_bt1).performClick();
		assertTrue(about.isFinishing());
		pick(menu, 3); // 退出登录 forgets the password
		// Logout stores an empty password and finishes the list screen.
		assertEquals("", main.getSharedPreferences("spark", 0).getString("login.pass", null));
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsAreSavedAndReadBackByControlScreens() throws Exception {
		account("13950000005", "[SPKABC003000051=CupC]");
		DeviceMainActivity main = login("13950000005", PWD);
		ListView lv = rows(main, 1);
		leftMenu(main);
		main.findViewById(R.id.setrel).performClick();
		SysSetActivity set = next(SysSetActivity.class);
		// Taps one option each in the voice and control settings; both are stored as text in the
		// "spark" preferences.
		set.findViewById(R.id.voice_tx3).performClick();
		set.findViewById(R.id.control_tx3).performClick();
		idle();
		assertEquals("true", main.getSharedPreferences("spark", 0).getString("SysValue.is_HaveVoice:", null));
		// The settings screen's button closes it.
		set.findViewById(R.id.sysset_bt1).performClick();

		SysValue.is_HaveVoice = SysValue.is_ControlBack = "false"; // as in a new run of the app
		// Toggles the sliding menu closed before the row is tapped.
		main.findViewById(R.id.device_bt1).performClick();
		tap(lv, 50, mid(lv.getChildAt(0)));
		next(CupControlMainActivity.class);
		// Opening a control screen must read the saved values back into the static fields.
		assertEquals("true", SysValue.is_HaveVoice);
		assertEquals("true", SysValue.is_ControlBack);
	}

	@Test
	public void addSheetOpensTheAddScreens() {
		DeviceMainActivity main = login("13800000003", "abc123");
		Class<?>[] screens = { DeviceAddNewDevice.class, DeviceAddShareDevice.class };
		// Rounds 0 and 1 press the new-device and share-device items, round 2 presses cancel.
		for (int i = 0; i < 3; i++) { // each item, then 取消
			main.findViewById(R.id.device_bt2).performClick();
			Dialog sheet = ShadowDialog.getLatestDialog();
			ViewGroup items = (ViewGroup) sheet.findViewById(R.id.lLayout_content);
			(i < 2 ? items.getChildAt(i) : sheet.findViewById(R.id.txt_cancel)).performClick();
			if (i < 2)
				started(screens[i]);
			// Each press, cancel included, must close the sheet.
			assertFalse(sheet.isShowing());
		}
		idle();
		// Cancel started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		pick(leftMenu(main), 0); // 个人登录: back to the login screen
		assertTrue(main.isFinishing());
		// Unlike logout, this item keeps the stored password.
		assertEquals("abc123", main.getSharedPreferences("spark", 0).getString("login.pass", null));
	}
}
