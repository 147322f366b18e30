package com.spark.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.spark.StandIn;
import com.spark.smarthome.R;
import com.welnora.update.DownConst;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Splash (MainActivity): version check against the stand-in, then login screen or update download. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/*
	 * The version file the stand-in serves, read on every request. stubs/run is the running
	 * stand-in's directory (stubs/start writes its log there), so its parent is the stand-in's own
	 * stubs/ (CI starts the stand-in from the tree under test).
	 */
	static final File VERSION = new File("stubs/run/../androidVsion/version_smartlink.txt");
	static final File APK = new File("stubs/run/../androidVsion/smarthome.apk");
	static final File LOG = new File("stubs/run/stub.log");

	@Before
	public void setUp() {
		StandIn.point();
	}

	/**
	 * Starts the splash with the given version file served and puts the original back as soon as
	 * the stand-in logs that it sent it (the file is shared with every other run).
	 */
	static MainActivity splash(String version) throws Exception {
		return splash(version, false);
	}

	/** With gone, the splash is only created, then finished and destroyed before the reply can be handled. */
	static MainActivity splash(String version, boolean gone) throws Exception {
		byte[] original = Files.readAllBytes(VERSION.toPath());
		// Log length before the write, so the wait below scans only the lines this run appends to
		// the shared log.
		long logged = LOG.length();
		Files.write(VERSION.toPath(), version.getBytes(StandardCharsets.UTF_8));
		try {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
			MainActivity a = gone ? c.create().get() : c.setup().get();
			if (gone) {
				a.finish();
				c.destroy();
			}
			// Gives up after 5 seconds and returns anyway; the caller's asserts then fail instead
			// of this helper.
			long end = System.currentTimeMillis() + 5000;
			while (!new String(Arrays.copyOfRange(Files.readAllBytes(LOG.toPath()), (int) logged, (int) LOG.length()),
					StandardCharsets.UTF_8).contains("version_smartlink.txt -> 200 " + version) && System.currentTimeMillis() < end)
				Thread.sleep(20);
			return a;
		} finally {
			// In finally, so the shared version file is put back even when building the activity
			// throws.
			Files.write(VERSION.toPath(), original);
		}
	}

	static Intent nextStarted(MainActivity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the one found inside the
		// lambda is kept in the array.
		AccountTest.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void splashGoesToLoginWhenNoNewerVersion() throws Exception {
		// the stand-in's own file: same code as the manifest's
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(DeviceLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void malformedVersionFileOffersNoUpdate() throws Exception {
		// a higher code, but no ".apk" to end the name: the reply is dropped
		MainActivity a = splash("smartlink_smarthome_9.0_C_9");
		assertEquals(DeviceLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void versionNameAfterOneUnderscoreIsRead() throws Exception {
		MainActivity a = splash("smartlink_2.0_C_2.apk");
		AccountTest.until(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("2.0", a.newVersionName);
	}

	@Test
	public void newerVersionAfterTheSplashIsGoneIsIgnored() throws Exception {
		splash("smartlink_smarthome_2.0_C_2.apk", true);
		// Lets the reply arrive before the looper runs, so anything it posts to the main looper
		// runs in the idle below.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void updateOfferedDownloadedAndForeignApkDropped() throws Exception {
		MainActivity a = splash("smartlink_smarthome_2.0_C_2.apk");
		AccountTest.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.btn_pos).performClick();
		assertFalse(offer.isShowing());

		// Waits without running the main looper, so message 291 (update) is held back while the
		// downloaded file is compared with the served one.
		long end = System.currentTimeMillis() + 10000;
		// Ends when progress reaches 100 or after 10 seconds; the byte comparison runs either way.
		while (DownConst.per < 100 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		File apk = new File(a.targetPath);
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));

		// The served file is no APK of this app: deleted, and the login screen follows.
		assertEquals(DeviceLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertFalse(apk.exists());
	}
}
