package com.melvitix.payment.ui;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.util.PayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Test
	public void splashWithoutNetworkPromptsAndCloses() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AppHost.run(100);
		assertTrue(AppHost.promptText(), AppHost.promptText().contains("服务器无法连接,请检查网络！"));
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashWithServerUnreachablePromptsAndCloses() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PayConfig.payUrl = "http://localhost:" + port + "/pay";
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
		assertTrue(AppHost.promptText(), AppHost.promptText().contains("连接服务器失败！"));
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		assertTrue(splash.isFinishing());
	}
}
