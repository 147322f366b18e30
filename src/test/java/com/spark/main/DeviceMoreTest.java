/*
 * Robolectric tests that drive the device "more" screen and the load-name screen only through
 * their views. Each test builds the activity from an Intent carrying extras, clicks view ids, and
 * then reads back one of four things: the Intent that was started, the finishing flag, the result
 * text, or the latest dialog.
 */
package com.spark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.spark.http.HttpDevice;
import com.spark.smarthome.R;
import com.spark.timerdo.TimerActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceMoreTest {

	@Test
	public void moreOpensTimersAndShareWithTheShareCode() {
		// The share extra is the only input this screen gets, and the test checks that it reaches
		// both screens started from here unchanged.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DeviceMoreActivity.class).putExtra("share", "3153");
		DeviceMoreActivity a = Robolectric.buildActivity(DeviceMoreActivity.class, it).setup().get();
		a.findViewById(R.id.timer_rl).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TimerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3153", next.getStringExtra("share"));
		a.findViewById(R.id.share_rl).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3153", next.getStringExtra("share"));
		// Nothing is read from a started Intent here; this button is expected only to finish the
		// screen.
		a.findViewById(R.id.more_bt1).performClick();
		assertTrue(a.isFinishing());
	}

	/** Opens with deviceSn and road, shows that road's name and checks the name typed; sending stays empty. */
	@Test
	public void loadNameChecksTheNameTyped() {
		// road2name is static, and the assertion right after setup expects it in the edit text, so
		// it has to be set before buildActivity.
		HttpDevice.road2name = "客厅灯";
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DeviceSetLoadName.class).putExtra("deviceSn", "SPKABC002300033")
				.putExtra("road", "1");
		DeviceSetLoadName a = Robolectric.buildActivity(DeviceSetLoadName.class, it).setup().get();
		EditText name = (EditText) a.findViewById(R.id.pickname_Et1);
		TextView result = (TextView) a.findViewById(R.id.txtResult);
		assertEquals("客厅灯", name.getText().toString());
		name.setText("");
		a.findViewById(R.id.pickname_bt2).performClick();
		assertEquals("请输入昵称", result.getText().toString());
		// The hyphen counts as a special symbol, so this name gets the second message rather than
		// the empty-name one.
		name.setText("灯-1");
		a.findViewById(R.id.pickname_bt2).performClick();
		assertEquals("昵称中不能含有特殊符号", result.getText().toString());
		// A name of letters and a digit passes both checks, which shows up only as a dialog being
		// shown; what is sent is not asserted.
		name.setText("卧室灯2");
		a.findViewById(R.id.pickname_bt2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
