/*
 * Tests the fourth tab of the main screen, the management tab, against a PayServer started before
 * and stopped after each test. It checks the merchant details and version shown, the prompts for
 * features not yet open, which tabs a recreated main screen shows, a cashier being refused cashier
 * management, and logout asking first and then clearing the saved login. manageTab is public and
 * static, so other tests can reach the tab the same way.
 */
package com.melvitix.payment.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageFragmentTest {
	private PayServer server;

	@Before
	public void start() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Opens the fourth tab of the main screen as a user does; returns the tab's view. */
	public static View manageTab(MainActivity main) {
		main.findViewById(R.id.radio_4).performClick();
		// Lets the tab switch take effect before its fragments are searched.
		AppHost.run(50);
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			// Only a visible ManageFragment counts, since other tab fragments stay in the manager.
			if (fragment instanceof ManageFragment && fragment.isVisible()) return fragment.getView();
		}
		throw new AssertionError("no management tab");
	}

	@Test
	public void tabShowsMerchantVersionAndNotOpenPrompts() {
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		View tab = manageTab(main);
		String shown = "";
		for (int id : new int[] {R.id.merName, R.id.merId, R.id.manage_version4}) shown += ((TextView) tab.findViewById(id)).getText() + "|";
		// The administrator's merchant name and number come from the server's data.
		assertEquals("秒收示范便利店|8860001|1.0|", shown);
		tab.findViewById(R.id.manage_marketing1).performClick();
		assertTrue(AppHost.promptText().contains("营销活动暂未开通，敬请期待！"));
		// Closes the first prompt so that the check below reads the new prompt.
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		main.findViewById(R.id.radio_3).performClick();
		assertTrue(AppHost.promptText().contains("钱包暂未开通，敬请期待！"));
	}

	/** A main screen recreated (turned, or restored) takes up its restored tabs, the shown one still shown. */
	@Test
	public void recreatedMainScreenKeepsItsTabs() {
		AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		// A second main screen built directly; it relies on the login done just above.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		manageTab(main.get());
		main.recreate();
		AppHost.run(50);
		// The recreated screen holds only the two restored fragments, with the management tab
		// still the one shown.
		assertEquals("ReceiptFragment- ManageFragment+ ", tabs(main.get()));
		main.get().findViewById(R.id.radio_1).performClick();
		AppHost.run(50);
		assertEquals("ReceiptFragment+ ManageFragment- ", tabs(main.get()));
	}

	/**
	 * Fragments in manager order, each marked + when visible and - when hidden.
	 */
	private static String tabs(MainActivity main) {
		String tabs = "";
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			tabs += fragment.getClass().getSimpleName() + (fragment.isVisible() ? "+ " : "- ");
		}
		return tabs;
	}

	@Test
	public void cashierManagementWithoutPermissionPrompts() {
		manageTab(AppHost.login(AppHost.CASHIER, AppHost.CASHIER_PASSWORD)).findViewById(R.id.manage_cashier1).performClick();
		// String.valueOf turns a missing prompt into "null", so contains does not fail before the
		// prompt shows.
		assertTrue(AppHost.runUntil(10000, () -> String.valueOf(AppHost.promptText()).contains("您暂无权限查看收银员信息")));
		AppHost.run(100);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logoutAsksThenForgetsTheLoginAndCloses() {
		MainActivity main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		SharedPreferences login = main.getSharedPreferences("login", Context.MODE_PRIVATE);
		// Saved values that logout must clear.
		login.edit().putString("loginName", "x").putBoolean("isChecked", true).commit();
		View logout = manageTab(main).findViewById(R.id.manage_logout);
		logout.performClick();
		assertTrue(AppHost.promptText().contains("确定要退出吗？"));
		AppHost.prompt().findViewById(R.id.btnleft).performClick();
		assertFalse(main.isFinishing());
		logout.performClick();
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		assertTrue(main.isFinishing());
		// The joined text equals false only when loginName no longer reads x or null and isChecked
		// is false.
		assertEquals("false", login.getString("loginName", null) + login.getBoolean("isChecked", true));
	}
}
