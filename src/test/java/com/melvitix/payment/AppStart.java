package com.melvitix.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melvitix.payment.util.PayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric: launches the manifest's launcher activity, runs the
 * main looper while the screens work, and prints which screen is showing and the text of any prompt.
 * Not named like a test, so the plain test run skips it: `mvn -q test -Dtest=AppStart`, with
 * `-Dpay.url=...` to point the app at another server than PayConfig's default.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		if (System.getProperty("pay.url") != null) PayConfig.payUrl = System.getProperty("pay.url");
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity screen = null;
		String prompt = null, toast = null;
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
			if (launch != null) {
				Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, launch).setup().get();
				System.out.println("screen: " + type.getSimpleName());
			}
			AppHost.run(200);
			launch = shadowOf(screen).getNextStartedActivity();
			String text = AppHost.promptText();
			if (text != null && !text.equals(prompt)) System.out.println("prompt: " + text);
			prompt = text;
			text = ShadowToast.getTextOfLatestToast();
			if (text != null && !text.equals(toast)) System.out.println("toast: " + text);
			toast = text;
		}
		System.out.println("showing: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
	}
}
