/*
 * Runs the account screens under Robolectric against the HTTP server StandIn points at. It covers
 * the splash screen's location lookup and stored outdoor AQI, login checks and refusals, and
 * registration and password reset through the SMS-code screen. The SMS code is read from StandIn's
 * log. started and next take the activity a screen launched and build it, so a flow chains screen
 * to screen; unreachable swaps HttpHelper.URL_HEAD to force network failures. freshPhone gives a
 * random number, so registration can run again.
 */
package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.spark.StandIn;
import com.spark.http.HttpHelper;
import com.spark.location.City;
import com.spark.smarthome.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Location and outdoor AQI, login, register and password reset against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	Application app;

	@Before
	public void setUp() {
		StandIn.point();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Checks before each idle, so a condition that already holds returns at once; the assertion
	 * fails after 10 s.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static Intent started(Activity a) throws InterruptedException {
		// The one-element array lets the lambda keep the intent. getNextStartedActivity consumes
		// it, so each launch is returned once.
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	static <T extends Activity> T next(Activity a, Class<T> c) throws InterruptedException {
		Intent i = started(a);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * "1394" plus seven zero-padded digits, always 11 characters; nextInt giving 42 yields
	 * "13940000042". Locale.ROOT keeps ASCII digits.
	 */
	static String freshPhone() {
		return String.format(Locale.ROOT, "1394%07d", new Random().nextInt(10000000));
	}

	/**
	 * Cleared first so that an older toast cannot match.
	 */
	void toastAfter(Activity a, int click, String toast) throws InterruptedException {
		ShadowToast.reset();
		a.findViewById(click).performClick();
		until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Login screen -> 注册/忘记密码 -> phone and SMS code (a wrong one first) -> password screen. */
	DeviceSetSecActivity phoneAndCode(int button, String phone) throws Exception {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		DeviceInputPhoneActivity input = next(login, DeviceInputPhoneActivity.class);
		type(input, R.id.forget_Et1, phone);
		input.findViewById(R.id.getcode).performClick();
		// The code field showing is the sign that the code request has been answered.
		until(() -> input.findViewById(R.id.forget_Et2).isShown());
		String code = StandIn.smsCode(phone);
		// Any real code other than "1000" gets "1000", and "1000" gets "1001", so the first try is
		// always wrong.
		type(input, R.id.forget_Et2, code.equals("1000") ? "1001" : "1000");
		input.findViewById(R.id.forget_bt3).performClick();
		until(() -> text(input, R.id.txtResult).equals("验证失败"));
		type(input, R.id.forget_Et2, code);
		input.findViewById(R.id.forget_bt3).performClick();
		// Only the right code must lead on to the password screen.
		return next(input, DeviceSetSecActivity.class);
	}

	static void typePassword(DeviceSetSecActivity set, String pass) {
		type(set, R.id.setsec_Et1, pass);
		// The same text goes in both fields, so it passes as a confirmed password.
		type(set, R.id.setsec_Et2, pass);
	}

	/** ShadowGeocoder keeps its results per instance; LocationGet makes its own Geocoder. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Static, so the list set by the test reaches whichever Geocoder instance the screen
		 * creates. It is returned whatever the coordinates.
		 */
		public static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return found;
		}
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void cityFromSplashThenOutdoorAqiStored() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.66);
		here.setLongitude(104.06);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Address addr = new Address(Locale.CHINA);
		addr.setLocality("成都");
		addr.setAddressLine(0, "四川省成都市天府广场");
		CityGeocoder.found = Arrays.asList(addr);
		// Both keys are cleared so that the waits below cannot pass on values from an earlier run.
		app.getSharedPreferences("spark", 0).edit().remove("outSideAqi").remove("logincity").commit();

		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> City.getFlag);
		DeviceLoginActivity login = next(splash, DeviceLoginActivity.class);
		assertEquals("成都", text(login, R.id.iicity));
		// "chengdou" is tried first and refused, then "chengdu" (110 in stubs/cities.txt)
		until(() -> "110".equals(app.getSharedPreferences("spark", 0).getString("outSideAqi", "")));
	}

	@Test
	public void loginChecksPhoneAndPassword() {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		type(login, R.id.editloginnum, "1394000000");
		type(login, R.id.editloginsec, "abc123");
		login.findViewById(R.id.login_bt2).performClick();
		// Asserted right after the click with no looper idle, so these messages are set within the
		// click itself.
		assertEquals("请输入11位手机号码", text(login, R.id.txtResult));
		type(login, R.id.editloginnum, "13940000001");
		type(login, R.id.editloginsec, "abc12");
		login.findViewById(R.id.login_bt2).performClick();
		assertEquals("请输入至少6位的密码", text(login, R.id.txtResult));
	}

	@Test
	public void loginRefusedThenOk() throws Exception {
		DeviceLoginActivity login = Robolectric.buildActivity(DeviceLoginActivity.class).setup().get();
		type(login, R.id.editloginnum, freshPhone());
		type(login, R.id.editloginsec, "abc123");
		// A fresh random number is expected to be unknown to the server.
		toastAfter(login, R.id.login_bt2, "该用户不存在");
		type(login, R.id.editloginnum, "13800000001");
		type(login, R.id.editloginsec, "abc124");
		toastAfter(login, R.id.login_bt2, "密码输入错误");
		type(login, R.id.editloginsec, "abc123");
		// With the server unreachable, the same credentials give "登录失败" instead.
		unreachable(() -> toastAfter(login, R.id.login_bt2, "登录失败"));
		// Only log text written after this point is searched below.
		int logged = AddDeviceTest.log().length();
		login.findViewById(R.id.login_bt2).performClick();
		assertEquals(DeviceMainActivity.class.getName(), started(login).getComponent().getClassName());
		// the password travels in the form body, not in the address
		assertTrue(AddDeviceTest.log().substring(logged).contains("HTTP POST /api/appLogin.php {mode=2, usr=13800000001, psd=abc123}"));
	}

	/**
	 * Like Runnable, but it may throw, so toastAfter's InterruptedException passes through.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Runs the step with the server's address pointed at a closed port. */
	static void unreachable(Step step) throws Exception {
		String head = HttpHelper.URL_HEAD;
		// Port 1 is appended to the address; the finally block restores it even when the step
		// fails, so later tests reach the server again.
		HttpHelper.URL_HEAD = head + ":1";
		try {
			step.run();
		} finally {
			HttpHelper.URL_HEAD = head;
		}
	}

	@Test
	public void codeRequestFailsWithoutServer() throws Exception {
		HttpHelper.whichTurnToSetSec = "Submit";
		DeviceInputPhoneActivity input = Robolectric.buildActivity(DeviceInputPhoneActivity.class).setup().get();
		type(input, R.id.forget_Et1, freshPhone());
		unreachable(() -> toastAfter(input, R.id.getcode, "验证码异常"));
	}

	@Test
	public void registerWithSmsCode() throws Exception {
		String phone = freshPhone();
		// login_bt3 leads to registration; login_bt1 below leads to the password reset.
		DeviceSetSecActivity set = phoneAndCode(R.id.login_bt3, phone);
		typePassword(set, "abc123");
		set.findViewById(R.id.setsec_bt2).performClick();
		assertEquals(DeviceMainActivity.class.getName(), started(set).getComponent().getClassName());
		assertEquals(phone, app.getSharedPreferences("spark", 0).getString("login.phone", ""));
		// The new account must also log in directly through HttpHelper.
		assertTrue(HttpHelper.login(phone, "abc123").contains("\"result\":\"1\""));
	}

	@Test
	public void resetPasswordAndRefusedReset() throws Exception {
		String phone = freshPhone();
		// Creates the account first, so the reset below has one to change.
		HttpHelper.submitSetSec(phone, "abc123", "");
		DeviceSetSecActivity set = phoneAndCode(R.id.login_bt1, phone);
		typePassword(set, "xyz789");
		set.findViewById(R.id.setsec_bt2).performClick();
		assertEquals(DeviceMainActivity.class.getName(), started(set).getComponent().getClassName());
		assertTrue(HttpHelper.login(phone, "xyz789").contains("\"result\":\"1\""));

		// no such account: the stand-in refuses (34680), the screen stays
		Intent i = new Intent(app, DeviceSetSecActivity.class).putExtra("phonenum", freshPhone()).putExtra("phonecode", "1234");
		HttpHelper.whichTurnToSetSec = "ForgetSec";
		DeviceSetSecActivity refused = Robolectric.buildActivity(DeviceSetSecActivity.class, i).setup().get();
		typePassword(refused, "abc123");
		toastAfter(refused, R.id.setsec_bt2, "修改密码失败");
		// A refused reset must leave the screen open.
		assertFalse(refused.isFinishing());
	}
}
