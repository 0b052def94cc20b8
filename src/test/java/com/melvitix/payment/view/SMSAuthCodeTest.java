/*
 * Checks that an SMSAuthCode button calls its OnGetSms callback on a click, and that startTimer
 * keeps it unclickable for the 5000 ms set, then restores the text 获取验证码 and clickability.
 */
package com.melvitix.payment.view;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSAuthCodeTest {

	@Test
	public void buttonBuiltInCodeAsksForTheCodeAndCountsDownTheTimeSet() {
		SMSAuthCode button = new SMSAuthCode(RuntimeEnvironment.getApplication());
		int[] asked = {0};
		button.setOnGetSms(() -> asked[0]++);
		button.setCountDownTime(5000);
		button.performClick();
		assertEquals(1, asked[0]);
		button.startTimer();
		// After 2 s of the 5 s the button is still counting down; 4 s more takes it past the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(button.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("获取验证码", button.getText().toString());
		assertTrue(button.isClickable());
	}
}
