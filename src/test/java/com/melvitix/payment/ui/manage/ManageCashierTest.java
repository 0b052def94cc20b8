/*
 * Tests the cashier management screens against a local PayServer, and both tests expect that
 * server to start with the single cashier 李收银. Before each test the admin logs in and clicks the
 * manage tab's cashier item, and the list activity is built from the intent that click started.
 * rows() reads the list back as one string; search() types and submits a condition; back() waits
 * for an add or detail screen to finish and then pauses and resumes the list, after which the
 * tests expect the list to show the changes.
 */
package com.melvitix.payment.ui.manage;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.fragment.ManageFragmentTest;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.util.PayConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageCashierTest {
	/**
	 * Started in openList and stopped in stop, so each test talks to its own server.
	 */
	private PayServer server;
	/**
	 * Kept as a controller rather than an activity so back() can pause and resume this same list.
	 */
	private ActivityController<ManageCashierListActivity> list;

	@Before
	public void openList() throws Exception {
		// Started before logging in, since the login request goes to this server.
		server = AppHost.startServer();
		ManageFragmentTest.manageTab(AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD))
				.findViewById(R.id.manage_cashier1).performClick();
		// One-element array so the polling lambda below can store the intent it finds.
		Intent[] started = new Intent[1];
		// Polls for up to 10000 ms until the cashier click's started intent shows up; the list is
		// then built from that intent so it gets the same extras.
		AppHost.runUntil(10000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// setup() takes the activity through create, start and resume, so its first load request
		// is already sent.
		list = Robolectric.buildActivity(ManageCashierListActivity.class, started[0]).setup();
	}

	@After
	public void stop() {
		// Stops this test's server before the next test starts one.
		server.stop();
	}

	/** Each shown row as "name phone badge". */
	private String rows() {
		// The loading dialog closing marks the list's request as done; the looper then runs a
		// further 50 ms before the rows are read.
		AppHost.runUntil(10000, () -> !list.get().getLoadingDialog().isShowing());
		AppHost.run(50);
		ListView view = list.get().findViewById(R.id.manage_cashier_lv);
		String rows = "";
		// When the list view is hidden, for example after search("王五") finds nothing, no row is
		// read and the result is "".
		for (int i = 0; view.isShown() && i < view.getChildCount(); i++) {
			// Every row ends in ";", so the single starting cashier reads "李收银 13900000002 已开启;".
			rows += texts(view.getChildAt(i), R.id.cashier_name, R.id.cashier_phone, R.id.userStatus) + ";";
		}
		return rows;
	}

	private static String texts(View root, int... ids) {
		String shown = "";
		// Joins the texts with single spaces and no leading space; every id must name a TextView
		// under root or the cast fails.
		for (int id : ids) shown += (shown.isEmpty() ? "" : " ") + ((TextView) root.findViewById(id)).getText();
		return shown;
	}

	private String search(String condition) {
		((EditText) list.get().findViewById(R.id.condition_input)).setText(condition);
		list.get().findViewById(R.id.condition_submit).performClick();
		return rows();
	}

	/** Back on the list after the screen above it closed. */
	private String back(Activity above) {
		// runUntil's result is asserted, so the test fails if the screen has not finished within
		// 10000 ms.
		assertTrue(AppHost.runUntil(10000, above::isFinishing));
		// Taking the list through pause and resume makes it refresh, which the tests rely on to
		// see an added, edited or deleted cashier.
		list.pause().resume();
		return rows();
	}

	private ManageCashierDetailActivity openFirstRow() {
		((ListView) list.get().findViewById(R.id.manage_cashier_lv)).getChildAt(0).performClick();
		// Waits up to 1000 ms for the detail screen the row click started.
		ManageCashierDetailActivity detail = AppHost.next(ManageCashierDetailActivity.class, 1000);
		AppHost.runUntil(10000, () -> !detail.getLoadingDialog().isShowing());
		return detail;
	}

	@Test
	public void addCashierFromContactThenListAndSearch() {
		assertEquals("李收银 13900000002 已开启;", rows());
		list.get().findViewById(R.id.main_add).performClick();
		ManageCashierAddActivity add = AppHost.next(ManageCashierAddActivity.class, 1000);
		EditText name = add.findViewById(R.id.cashier_name), phone = add.findViewById(R.id.cashier_phone);
		// Triples of name, phone and expected prompt: empty name gives 姓名不能为空, a name with no
		// phone gives 手机号不能为空, and the 10-digit 1370000000 gives 请输入11位手机号码.
		String[] typed = {"", "", "姓名不能为空", "张三", "", "手机号不能为空", "张三", "1370000000", "请输入11位手机号码"};
		for (int i = 0; i < typed.length; i += 3) {
			name.setText(typed[i]);
			phone.setText(typed[i + 1]);
			add.findViewById(R.id.cashier_save).performClick();
			assertTrue(AppHost.promptText().contains(typed[i + 2]));
			// Each prompt is closed before the next round so promptText reads the new one.
			AppHost.prompt().findViewById(R.id.btnright).performClick();
		}
		RoboCursor contact = new RoboCursor(); // the phone book's row of the picked phone
		contact.setColumnNames(Arrays.asList(Phone.NUMBER));
		// The picked number carries a +86 prefix and dashes; the add screen is expected to reduce
		// it to 13700000003.
		contact.setResults(new Object[][] {{"+86 137-0000-0003"}});
		Uri picked = ContentUris.withAppendedId(Phone.CONTENT_URI, 1);
		// When the add screen queries the picked phone's URI it receives this one-row cursor.
		shadowOf(add.getContentResolver()).setCursor(picked, contact);
		add.findViewById(R.id.address_book).performClick();
		// The contact picker's result is delivered by hand: the intent address_book started,
		// RESULT_OK and the picked URI.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("13700000003", phone.getText().toString());
		add.findViewById(R.id.cashier_save).performClick();
		// The new cashier is listed after the existing one.
		assertEquals("李收银 13900000002 已开启;张三 13700000003 已开启;", back(add));
		assertEquals("张三 13700000003 已开启;", search("张"));
		assertEquals("李收银 13900000002 已开启;", search("1390"));
		assertEquals("", search("王五"));
		assertTrue(list.get().findViewById(R.id.manage_cashier_lv_none).isShown());
		// An empty condition lists both cashiers again; split drops the trailing empty piece,
		// giving 2.
		assertEquals(2, search("").split(";").length);
	}

	@Test
	public void detailsEditSaveAndDelete() {
		// Waits for the list to load so the first row exists to be clicked.
		rows();
		ManageCashierDetailActivity detail = openFirstRow();
		String shown = texts(detail.getWindow().getDecorView(), R.id.cashier_number, R.id.cashier_name_edit) + " ";
		for (int id : new int[] {R.id.permission1, R.id.permission2, R.id.permission3, R.id.permission4, R.id.permission5}) {
			// Checked maps to "0", so "11010" means only permission3 and permission5 are on.
			shown += ((ToggleButton) detail.findViewById(id)).isChecked() ? "0" : "1";
		}
		assertEquals("13900000002 李收银 11010", shown);
		assertFalse(detail.findViewById(R.id.permission5).isClickable());
		detail.findViewById(R.id.main_add).performClick();
		// permission5 only becomes clickable after main_add is pressed on the detail screen.
		assertTrue(detail.findViewById(R.id.permission5).isClickable());
		detail.findViewById(R.id.permission5).performClick();
		((EditText) detail.findViewById(R.id.cashier_name_edit)).setText("李四");
		detail.findViewById(R.id.cashier_save).performClick();
		// Turning permission5 off and renaming shows up in the list as 李四 with status 已关闭.
		assertEquals("李四 13900000002 已关闭;", back(detail));
		// Editing the cashier's permissions leaves the admin's cached seqAuthority at "0".
		assertEquals("0", PayConfig.jsonCache.optString("seqAuthority")); // the admin's own stays
		detail = openFirstRow();
		detail.findViewById(R.id.main_add).performClick();
		detail.findViewById(R.id.cashier_delete).performClick();
		// Delete asks for confirmation; the right button confirms it.
		assertTrue(AppHost.promptText().contains("确认删除该收银员？"));
		AppHost.prompt().findViewById(R.id.btnright).performClick();
		assertEquals("", back(detail));
	}
}
