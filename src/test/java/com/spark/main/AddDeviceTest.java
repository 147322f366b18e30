/*
 * Drives the device-adding flows end to end under Robolectric: the Wi-Fi set-up of a new serial,
 * the checks on a serial and on Wi-Fi, a device that never answers, reading a serial or share code
 * from a QR camera frame, showing a share code as a QR image, and adding or refusing a shared
 * device. Most tests start at the splash screen, log in as PHONE and reach the add screens through
 * the device list's sheet; startApp keeps that list's controller in main so a test can cycle it
 * and check the refreshed list. Results are read from the screens, from toasts, from HttpHelper
 * replies and from the stub log file.
 */
package com.spark.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mediatek.elian.SmartConnectionActivity;
import com.spark.StandIn;
import com.spark.device.Device;
import com.spark.devicecup.CupControlMainActivity;
import com.spark.http.HttpHelper;
import com.spark.java.EnCoded;
import com.spark.smarthome.R;
import com.zaldetia.qrdemo.QRDemoActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Adding devices: Wi-Fi set-up, QR scan of a serial, sharing by QR, adding a shared device (stand-in of stubs/). */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * PHONE and PASS are the account each test logs in with; SETUP_SN is a 15-character serial
	 * that passes the serial checks.
	 */
	static final String PHONE = "13960000006", PASS = "abc123", SETUP_SN = "SPKABC001000061";
	/**
	 * SHARER owns SHARED_SN, which the share tests add to PHONE's list through a share code.
	 */
	static final String SHARER = "13800000002", SHARED_SN = "SPKABC001000011";
	/**
	 * Set by startApp, so only tests that went through the app's start can use it.
	 */
	ActivityController<DeviceMainActivity> main;

	@Before
	public void setUp() throws Exception {
		// Runs before any HttpHelper call below, since the account set-up already goes through it.
		StandIn.point();
		// the lists are static: an earlier test's devices would count as already added
		Device.listItemAll.clear();
		// own account (registered or reset) holding only the cup
		HttpHelper.submitSetSec(PHONE, PASS, "");
		// Calling both the register and the reset call leaves PASS in force whether or not PHONE
		// already existed.
		HttpHelper.forgestSetSec(PHONE, PASS, "");
		// Replaces the server-side list with the one cup, so every test starts from a single
		// listed device.
		HttpHelper.changeDeviceList(PHONE, PASS, "&usrList=[SPKABC003000051=cup0051]");
		// The nanoTime suffix makes each run's network name unique, so the log check in the set-up
		// test can only match this run's entry.
		wifi(true, "h6net" + System.nanoTime());
	}

	@Test
	public void newDeviceSetUpOverWifiIsListed() throws Exception {
		// Goes through login and the add sheet, so main is set for the refresh at the end of the
		// test.
		DeviceAddNewDevice add = fromAddMenu("添加新设备", DeviceAddNewDevice.class).get();
		((EditText) add.findViewById(R.id.notice_tx1)).setText(SETUP_SN);
		// The confirm button is expected to start the smart-connection screen with the serial
		// passed as the "id" extra.
		add.findViewById(R.id.sureconnect).performClick();
		Intent i = shadowOf(add).getNextStartedActivity();
		assertEquals(SETUP_SN, i.getStringExtra("id"));
		// Built from the very intent the add screen sent, so it receives the serial just as the
		// app would.
		SmartConnectionActivity smart = Robolectric.buildActivity(SmartConnectionActivity.class, i).setup().get();
		// The SSID field is filled from the Wi-Fi info that setUp set, hence the prefix check
		// below.
		String ssid = ((EditText) smart.findViewById(R.id.mEditSSID)).getText().toString();
		assertTrue(ssid.startsWith("h6net"));
		((EditText) smart.findViewById(R.id.mEditPassword)).setText("wifipass1");
		// Starts the set-up; the screen finishes by itself on success, which the next line waits
		// up to 30 s for.
		smart.findViewById(R.id.addll1).performClick();
		until(smart::isFinishing, 30);
		// Success is read from static flags on the add screens, not from anything the test
		// returns.
		assertTrue(DeviceAddNewDevice.smartlink);
		assertEquals(1, DeviceAddDevice.is_AddDeviceSucess);
		assertTrue(log().contains("ELIAN " + ssid)); // the Wi-Fi name reached the device
		// The serial must now be in the account's list on the server, not only on the phone.
		assertTrue(HttpHelper.login(PHONE, PASS).contains(SETUP_SN));
		// Cycling the list screen through pause, stop, restart and resume runs its
		// return-to-screen path; the new serial must appear in Device.listItemAll within 10 s.
		main.pause().stop().restart().resume();
		until(() -> listed(SETUP_SN), 10);
	}

	@Test
	public void serialRulesAndWifiAreChecked() {
		// Built directly rather than from the menu, since no login or list is needed for the local
		// checks.
		DeviceAddNewDevice add = Robolectric.buildActivity(DeviceAddNewDevice.class).setup().get();
		EditText sn = add.findViewById(R.id.notice_tx1);
		// The first candidate is one character short of the 15 in SETUP_SN; the second has the
		// right length but ends in '-'.
		for (String bad : new String[] { "SPKABC00100006", "SPKABC00100006-" }) {
			// Reset in each round, so the assertion sees this round's toast and not the previous
			// one's.
			ShadowToast.reset();
			sn.setText(bad);
			add.findViewById(R.id.sureconnect).performClick();
			idle();
			assertEquals("请正确输入设备序列号", ShadowToast.getTextOfLatestToast());
			// A refused serial must not start the smart-connection screen.
			assertNull(shadowOf(add).getNextStartedActivity());
		}
		// Disconnects Wi-Fi; the now valid serial must then be refused for the missing router
		// connection instead.
		wifi(false, null);
		sn.setText(SETUP_SN);
		add.findViewById(R.id.sureconnect).performClick();
		assertEquals("配置设备需先连接路由器Wi-Fi", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void deviceThatNeverAnswersStopsSetUp() {
		// Runs the Wi-Fi info reading on the application context before the set-up screen is
		// built.
		new com.mediatek.elian.WiFiInfo(RuntimeEnvironment.getApplication()).GetWiFiInfomation();
		// Serial ending 099 is not set up by this test anywhere else, and the test expects no
		// answer for it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SmartConnectionActivity.class).putExtra("id", "SPKABC001000099");
		SmartConnectionActivity smart = Robolectric.buildActivity(SmartConnectionActivity.class, i).setup().get();
		smart.findViewById(R.id.addll1).performClick();
		// Advances the paused main looper by 62 one-second steps, just past a minute of screen
		// time, with no device answer arriving.
		for (int s = 0; s < 62; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		TextView result = smart.findViewById(R.id.txtResult1);
		assertEquals("设备没有响应，配置失败", result.getText().toString());
		// Five more seconds must change nothing: the failure text stays, the screen stays open and
		// the start button is visible again for a retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("设备没有响应，配置失败", result.getText().toString());
		assertFalse(smart.isFinishing());
		assertEquals(View.VISIBLE, smart.findViewById(R.id.addll1).getVisibility());
	}

	/** Opens the scanner from the add screen, shows it a QR code of text and returns to the add screen. */
	static void scan(ActivityController<?> add, String text) throws Exception {
		// The code button on the add screen is expected to start the scanner screen.
		add.get().findViewById(R.id.code).performClick();
		QRDemoActivity qr = next(add.get(), QRDemoActivity.class).get();
		SurfaceView preview = qr.findViewById(R.id.preview_view);
		// The fake surface never reports creation by itself, so each registered callback is told
		// directly; this is what starts the camera preview in the scanner.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		// The scanner's private camera field is read by reflection to get the camera it opened and
		// the preview size it uses.
		Camera camera = ReflectionHelpers.getField(qr, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Feeds one NV21 frame of the preview's exact size through the camera's preview callback,
		// as a real camera frame would arrive.
		shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height));
		// The scanner finishes once it has decoded the frame; 10 s is the limit.
		until(qr::isFinishing, 10);
		// Cycles the add screen as on return from the scanner, then drains the looper so the
		// scanned text is in its field when the caller reads it.
		add.pause().stop().restart().resume();
		idle();
	}

	@Test
	public void serialScannedFromQrFrame() throws Exception {
		ActivityController<DeviceAddNewDevice> add = fromAddMenu("添加新设备", DeviceAddNewDevice.class);
		scan(add, SETUP_SN);
		assertEquals(SETUP_SN, ((EditText) add.get().findViewById(R.id.notice_tx1)).getText().toString());
	}

	@Test
	public void shareCodeScannedIsShownAndNotLogged() throws Exception {
		// A share code for SHARER's serial, made with the same encoder the app uses.
		String code = EnCoded.enCodedData(SHARER, "abc123", SHARED_SN);
		ActivityController<DeviceAddShareDevice> add = fromAddMenu("添加分享设备", DeviceAddShareDevice.class);
		scan(add, code);
		assertEquals(code, ((EditText) add.get().findViewById(R.id.notice_tx1)).getText().toString());
		// No log line of the run may contain the scanned share code.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse(l.msg, l.msg.contains(code));
	}

	@Test
	public void shareCodeShownAsQrDecodesBack() throws Exception {
		DeviceMainActivity m = startApp();
		// The cup from setUp must be listed before row 0 can be clicked.
		until(() -> listed("SPKABC003000051"), 10);
		ListView list = m.findViewById(R.id.listView);
		list.performItemClick(null, 0, 0);
		CupControlMainActivity cup = next(m, CupControlMainActivity.class).get();
		cup.findViewById(R.id.cup_share).performClick();
		DeviceShareActivity share = next(cup, DeviceShareActivity.class).get();
		// The code shown as text must decode, and its decoded fields, read from EnCoded's static
		// fields, must give back this account's phone, password and the cup's serial.
		String code = ((TextView) share.findViewById(R.id.sharetext)).getText().toString();
		assertTrue(EnCoded.deCodeData(code));
		assertEquals(PHONE + PASS + "SPKABC003000051", EnCoded.EnCodedphone + EnCoded.EnCodedpwd + EnCoded.EnCodedsn);
		Bitmap b = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
		// The image view's pixels are read into an ARGB array so ZXing can decode the QR image and
		// compare it with the shown text.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
		// The close button must finish the share screen.
		share.findViewById(R.id.deviceshare_bt1).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void sharedDeviceAddedFromCode() {
		DeviceAddShareDevice add = fromAddMenu("添加分享设备", DeviceAddShareDevice.class).get();
		((EditText) add.findViewById(R.id.notice_tx1)).setText(EnCoded.enCodedData(SHARER, "abc123", SHARED_SN));
		add.findViewById(R.id.sureconnect).performClick();
		// The screen finishes on success; the toast then names the added serial.
		until(add::isFinishing, 10);
		assertEquals("分享设备添加成功:" + SHARED_SN, ShadowToast.getTextOfLatestToast());
		// Same refresh of the list screen as in the set-up test; the shared serial must appear in
		// the list.
		main.pause().stop().restart().resume();
		until(() -> listed(SHARED_SN), 10);
	}

	@Test
	public void badShareCodesAreRefused() {
		// Set by hand because this screen is built without logging in, which is what the other
		// tests go through.
		Device.savephone = PHONE;
		// Built directly, so no list or login is involved in the refusals.
		DeviceAddShareDevice add = Robolectric.buildActivity(DeviceAddShareDevice.class).setup().get();
		EditText code = add.findViewById(R.id.notice_tx1);
		// A string that is not a share code must be refused at once with the invalid-QR toast.
		code.setText("7e01020304");
		add.findViewById(R.id.sureconnect).performClick();
		idle();
		assertEquals("二维码无效", ShadowToast.getTextOfLatestToast());
		// a sharer whose list lacks the serial
		code.setText(EnCoded.enCodedData(SHARER, "abc123", "SPKABC004000041"));
		add.findViewById(R.id.sureconnect).performClick();
		// The second refusal only comes back after a server round trip, hence the wait rather than
		// a single idle.
		until(() -> "分享设备添加失败".equals(ShadowToast.getTextOfLatestToast()), 10);
		// A refused share code keeps the add screen open.
		assertFalse(add.isFinishing());
	}

	/** MainActivity -> login as PHONE -> device list. */
	DeviceMainActivity startApp() {
		// The splash screen is expected to move on to the login screen.
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity login = next(splash, DeviceLoginActivity.class).get();
		((EditText) login.findViewById(R.id.editloginnum)).setText(PHONE);
		((EditText) login.findViewById(R.id.editloginsec)).setText(PASS);
		// The login button must lead to the device list; its controller is kept in main.
		login.findViewById(R.id.login_bt2).performClick();
		main = next(login, DeviceMainActivity.class);
		return main.get();
	}

	/** From the app's start, the device list's add menu item named item. */
	<T extends Activity> ActivityController<T> fromAddMenu(String item, Class<T> c) {
		DeviceMainActivity m = startApp();
		// Opens the add sheet as a dialog; the latest dialog is that sheet.
		m.findViewById(R.id.device_bt2).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// Finds the sheet item by its visible text; if no item matches, nothing starts and next
		// fails after its 15 s wait.
		click(sheet.getWindow().getDecorView(), item);
		// The added screen is started from the list screen, so its started intent is read from
		// there.
		return next(m, c);
	}

	/**
	 * Depth-first search from v: the first TextView whose text equals text is clicked, and the
	 * search stops on the first click that returns true; false means no match or no click
	 * listener.
	 */
	static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				if (click(((ViewGroup) v).getChildAt(k), text))
					return true;
		return false;
	}

	/**
	 * Waits until from has started an activity, checks that it is class c, and builds and sets up
	 * c from that intent; each started intent is taken off Robolectric's list once read, so two
	 * calls see two different starts.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
		Intent[] i = new Intent[1];
		// The one-element array lets the lambda hand the intent out of the wait.
		until(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null, 15);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return Robolectric.buildActivity(c, i[0]).setup();
	}

	/**
	 * Looks only at the static list that the app fills, matching the serial under the "tvSn" key.
	 */
	static boolean listed(String sn) {
		for (Map<String, Object> item : Device.listItemAll)
			if (sn.equals(item.get("tvSn")))
				return true;
		return false;
	}

	/**
	 * Sets what the app reads about Wi-Fi: the connectivity state for the Wi-Fi type, the DHCP
	 * info and the connection info.
	 */
	static void wifi(boolean on, String ssid) {
		Context ctx = RuntimeEnvironment.getApplication();
		// on selects both the detailed and the simple state, so connected and disconnected never
		// mix.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		WifiManager wm = ctx.getSystemService(WifiManager.class);
		DhcpInfo d = new DhcpInfo();
		d.ipAddress = 1 << 24 | 84 << 16 | 26 << 8 | 10; // 10.26.84.1, low byte first
		// Low byte first, as for the address: this is 255.255.255.0.
		d.netmask = 0x00ffffff;
		shadowOf(wm).setDhcpInfo(d);
		WifiInfo w = ShadowWifiInfo.newInstance();
		// With a null ssid the Wi-Fi info keeps its default name.
		if (ssid != null)
			shadowOf(w).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(w);
	}

	/** A camera preview frame (NV21) showing a QR code of text. */
	static byte[] nv21(String text, int w, int h) throws Exception {
		// The QR square is three quarters of the shorter side; for a 640x480 preview s is 360.
		int s = Math.min(w, h) * 3 / 4;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s, s);
		// NV21 holds a full-size luma plane followed by a half-size chroma plane: 640x480 gives
		// 307200 plus 153600, 460800 bytes.
		byte[] f = new byte[w * h * 3 / 2];
		// 128 in the chroma bytes means no colour; only the luma plane is rewritten below.
		java.util.Arrays.fill(f, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Centres the code: for 640x480 and s 360 it spans x 140 to 499 and y 60 to 419,
				// and pixels outside stay white.
				int qx = x - (w - s) / 2, qy = y - (h - s) / 2;
				boolean black = qx >= 0 && qy >= 0 && qx < s && qy < s && m.get(qx, qy);
				f[y * w + x] = (byte) (black ? 0 : 255);
			}
		return f;
	}

	static String log() throws Exception {
		// The path is relative to the test's working directory.
		return new String(Files.readAllBytes(Paths.get("stubs/run/stub.log")), StandardCharsets.UTF_8);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls cond until it holds, failing with "timed out" after seconds of wall-clock time.
	 */
	static void until(BooleanSupplier cond, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the paused main looper on 100 ms and also sleeps 100 ms of real
			// time, so both posted work and work on other threads can progress; a 10 s limit
			// allows at most about 100 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
