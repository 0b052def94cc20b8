/*
 * Runs the splash screen against different servers and checks where startup goes. No network or an
 * unreachable server prompts and closes, and a current version opens login. An offered or forced
 * update shows its dialog, and a refused or unreadable answer prompts without opening login. The
 * @Before method resets the VersionChecker's static instance so each test checks anew, and the
 * @After method stops the local pay server when a test started one. click and the two find methods
 * locate views by type and text in the latest dialog, and the last test drives UpdateManager
 * directly on a bare activity.
 */
package com.melvitix.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui2.UpdateInfo;
import com.melvitix.payment.ui2.UpdateManager;
import com.melvitix.payment.ui2.VersionChecker;
import com.melvitix.payment.util.PayConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	private PayServer server;

	@Before
	public void forgetLastCheck() throws Exception {
		// VersionChecker is one for the process; each test starts with a new one.
		Field instance = VersionChecker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is private, hence the reflection; null makes the next startup build a new
		// checker.
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		// Only some tests start the pay server.
		if (server != null) server.stop();
	}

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
		// Binds port 0 to get a free port and closes it again, so nothing listens there and
		// connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// payUrl is a static field, so the splash started next uses the closed port.
		PayConfig.payUrl = "http://localhost:" + port + "/pay";
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
		assertTrue(AppHost.promptText(), AppHost.promptText().contains("连接服务器失败！"));
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashWithLatestVersionOpensLogin() throws Exception {
		server = AppHost.startServer();
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		LoginActivity login = AppHost.next(LoginActivity.class, 10000);
		assertTrue(login.findViewById(R.id.image_login).isShown());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void updateNowDownloadsAndRefusesPackageSignedByOthers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With these server arguments the version check offers an update that can be taken now or
		// later.
		server = AppHost.startServer("2", "1");
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
		assertTrue(AppHost.promptText(), AppHost.promptText().startsWith("更新提示"));
		click("现在更新");
		// The bar is taken right after the click, while the progress dialog is the latest one.
		ProgressBar bar = find(ProgressBar.class, null);
		assertTrue(AppHost.runUntil(10000, () -> String.valueOf(AppHost.promptText()).contains("客户端更新失败！")));
		// The download ran to 100% before the package was refused, and no file is left under
		// download.
		assertEquals(100, bar.getProgress());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download/秒收.apk").exists());
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void forcedUpdateCancelsAndUpdateLaterOpensLoginOnce() throws Exception {
		// With these arguments the update is forced: the prompt offers only 立即更新.
		server = AppHost.startServer("2", "2");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
		assertEquals("更新提示 | 你好，检测到新版本，是要立即更新吗? | 立即更新", AppHost.promptText());
		click("立即更新");
		// Cancelling the forced download ends in the update failure prompt instead of login.
		click("取消更新");
		AppHost.run(200);
		assertTrue(AppHost.promptText(), AppHost.promptText().contains("客户端更新失败！"));
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		server.stop();

		server = AppHost.startServer("2", "1");
		// Taken before launch so that the click below lands about 1.5 s after the splash started.
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
		// Chosen between the countdown's last two ticks, where both used to open login.
		AppHost.run(1500 - (System.currentTimeMillis() - start));
		click("稍后更新");
		// Login must open within 1 s of the click.
		AppHost.next(LoginActivity.class, 1000);
		// A further 1.2 s must start no second activity.
		AppHost.run(1200);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void refusedVersionCheckShowsReturnMsgAndCloses() throws Exception {
		// A local server answering with ReturnCode 000002, whose ReturnMsg the prompt must show as
		// it stands.
		HttpServer refusing = AppHost.answering("{\"ReturnCode\":\"000002\",\"ReturnMsg\":\"密钥错误\"}", request -> {});
		try {
			LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
			assertEquals("温馨提示 | 密钥错误 | 确定", AppHost.promptText());
			// Waits 2.5 s first so that any automatic move to login would show up in the check
			// below.
			AppHost.run(2500);
			AppHost.prompt().findViewById(R.id.btnright).performClick();
			assertTrue(splash.isFinishing());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			refusing.stop(0);
		}
	}

	/** Clicks the view showing this text in the dialog opened last. */
	private static void click(String text) {
		find(TextView.class, text).performClick();
	}

	private static <T extends View> T find(Class<T> type, String text) {
		// Searches from the decor view of the dialog opened last.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, text);
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// Depth-first: a view matches when it is of the type and, if text is given, shows exactly
		// that text. A non-null text therefore needs a TextView type for the cast.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		// The loop runs only for view groups. The first match in child order wins, and null means
		// nothing under this view matched.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void unreadableAnswerAfterAPassedCheckFailsAndOpensNoLogin() throws Exception {
		server = AppHost.startServer();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// A first startup passes the check with the normal server. The VersionChecker from it
		// stays for the second startup, since it is only reset before each test.
		AppHost.next(LoginActivity.class, 10000);
		// The second server answers with plain text that is not JSON.
		HttpServer garbled = AppHost.answering("ok", request -> {});
		try {
			LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			assertTrue(AppHost.runUntil(10000, () -> AppHost.prompt() != null));
			assertTrue(AppHost.promptText(), AppHost.promptText().contains("连接服务器失败！"));
			AppHost.run(2500);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			AppHost.prompt().findViewById(R.id.btnright).performClick();
			assertTrue(splash.isFinishing());
		} finally {
			garbled.stop(0);
		}
	}

	@Test
	public void failedDownloadClosesTheProgressDialogEvenWithoutACallback() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		UpdateInfo info = new UpdateInfo();
		info.setFlag("1");
		info.setUrl("http://localhost:" + port + "/app.apk");
		// A bare activity and a null callback: the progress dialog must still close when the
		// download from the closed port fails.
		new UpdateManager(Robolectric.buildActivity(Activity.class).setup().get()).checkUpdate(info, null);
		click("现在更新");
		// The progress dialog opened by the click.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.runUntil(10000, () -> !progress.isShowing()));
	}
}
