/*
 * Drives the diary tab of the main screen against a PayServer that holds trades made through the
 * app's own requester. It covers the list of day headers and trade rows, paging and refreshing by
 * touch drags on its PullToRefreshLayout, search filters coming back as an activity result, and
 * the fragment's view being rebuilt. Each test starts the server and logs in as administrator
 * through start, reaches the list through list, and stop closes the server after each test. Rows
 * are read as the texts of all their TextViews, joined with " | ".
 */
package com.melvitix.payment.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.melvitix.payment.AppHost;
import com.melvitix.payment.R;
import com.melvitix.payment.adapter.TradeListAdapter;
import com.melvitix.payment.server.PayServer;
import com.melvitix.payment.ui.DiaryRefundListDetailsActivity;
import com.melvitix.payment.ui.MainActivity;
import com.melvitix.payment.ui.manage.DiarySearchActivity;
import com.melvitix.payment.util.PayConfig;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryFragmentTest {
	/**
	 * Set by start and list and shared by the helpers; stop needs server to be set.
	 */
	private PayServer server;
	private MainActivity main;
	private View diary;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void listShowsDaysPagesAndReloads() throws Exception {
		// Twelve scanned payments of 1.00 to 1.11 plus the 5.00 QR payment make 14 trades; the
		// first page holds the day header and 10 trades, which makes 11 rows.
		String refundNo = start(12);
		ListView list = list();
		assertEquals(11, list.getCount());
		// Day total: 5.00 + 12 × 1.00 + (0.00 + … + 0.11) = 5 + 12 + 0.66 = 17.66, and the refund
		// is summed apart.
		assertEquals(LocalDate.now() + " | 收款:￥17.66 | 退款:￥1.00", row(list, 0));
		// Newest first: the refund leads, followed by the last scanned payment, 1.11.
		assertTrue(row(list, 1), row(list, 1).matches("-1\\.00 \\| \\d\\d:\\d\\d:\\d\\d \\| 退款成功"));
		assertTrue(row(list, 2), row(list, 2).matches("\\+1\\.11 \\| .* \\| 收款成功"));
		View payment = list.getAdapter().getView(2, null, list);
		assertEquals(main.getColor(R.color.tradestatus_success), ((TextView) payment.findViewById(R.id.tv_tramount)).getCurrentTextColor());
		assertEquals(R.drawable.diary_weixin, shadowOf(((ImageView) payment.findViewById(R.id.iv_trchanel)).getDrawable()).getCreatedFromResId());
		list.getAdapter().getView(1, null, list).findViewById(R.id.linear_detail).performClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Joining the class name and the extra checks both in one assert.
		assertEquals(DiaryRefundListDetailsActivity.class.getName() + refundNo, details.getComponent().getClassName() + details.getStringExtra("transSeqNo"));
		View bare = new TradeListAdapter(main, Arrays.asList(new JSONObject("{\"trans_type\":\"00\",\"TransDateTime\":\"12:00\"}"))).getView(0, null, list);
		assertEquals("12:00", ((TextView) bare.findViewById(R.id.tv_tradetime)).getText().toString()); // a short time is shown as it is

		PayConfig.payUrl = "http://localhost:1/pay"; // a failed load-more loses no page
		pull(list, -300);
		PayConfig.payUrl = server.url();
		pull(list, -300); // the rest of the same day: no second header
		// 11 rows plus the 4 trades still left of the 14 gives 15.
		assertEquals(15, list.getCount());
		// The oldest row is the 5.00 QR payment, shown as partly refunded.
		assertTrue(row(list, 14), row(list, 14).matches("5\\.00 \\| .* \\| 部分退货"));
		pull(list, -300);
		// A third load-more finds nothing and prompts instead of adding rows.
		assertEquals("温馨提示 | 暂无更多数据 | 确定", AppHost.promptText());
		assertEquals(15, list.getCount());
		AppHost.prompt().dismiss();
		// A new 2.00 payment that the refresh must put first.
		AppHost.send("{\"trans_id\":\"MPCP\",\"total_fee\":\"200\",\"auth_code\":\"134567890123456789\"}");
		PayConfig.payUrl = server.url().replace("/pay", "/download/app.apk"); // a reply that is no JSON ends the refresh
		pull(list, 300);
		PayConfig.payUrl = server.url();
		pull(list, 300);
		// A refresh reloads only the first page (a header and 10 trades), not the 15 rows loaded
		// before.
		assertEquals(11, list.getCount());
		assertTrue(row(list, 1), row(list, 1).startsWith("+2.00 | "));
	}

	@Test
	public void searchFiltersReloadAndShowInHeader() throws Exception {
		// One scanned payment, the QR payment and the refund make 3 trades, so the full list has 4
		// rows.
		start(1);
		ListView list = list();
		DiarySearchActivity search = openSearch();
		Spinner cashier = (Spinner) search.findViewById(R.id.sp_cashier);
		// The cashier list fills from the server with two entries, the first being 全部.
		assertTrue(AppHost.runUntil(5000, () -> cashier.getCount() == 2));
		AppHost.run(300); // the spinner reports its selection after its next layout
		assertEquals("全部", cashier.getSelectedItem().toString());
		// A second click on the Alipay chip clears it again (its mark is hidden below), which
		// leaves WeChat; the header shows the success status clicked last.
		for (int chip : new int[] {R.id.ll_zfb, R.id.ll_zfb, R.id.ll_wx, R.id.ll_trade_undo, R.id.ll_trade_success}) search.findViewById(chip).performClick();
		assertEquals(View.INVISIBLE, search.findViewById(R.id.image_zfb).getVisibility());
		back(search);
		// The header and the single 1.00 WeChat payment.
		assertEquals(2, list.getCount());
		assertTrue(row(list, 1), row(list, 1).startsWith("+1.00 | "));
		// The totals line appears only while a single status is chosen.
		assertEquals("交易成功 | 交易总笔数:1笔 | \u00a51.00", text(R.id.tv_paystatus) + " | " + text(R.id.tv_totalCount) + " | " + text(R.id.tv_totalAmt));
		assertEquals(View.VISIBLE, diary.findViewById(R.id.tv_totalAmt).getVisibility());

		search = openSearch();
		assertEquals(View.VISIBLE, search.findViewById(R.id.image_wx).getVisibility());
		search.findViewById(R.id.reset).performClick();
		// Reset starts the range six days back.
		assertEquals(LocalDate.now().minusDays(6).toString(), ((TextView) search.findViewById(R.id.tv_date_start)).getText().toString());
		back(search);
		// With no filter the 4 rows come back and the total is hidden.
		assertEquals(4, list.getCount());
		assertEquals("全部", text(R.id.tv_paystatus));
		assertEquals(View.INVISIBLE, diary.findViewById(R.id.tv_totalAmt).getVisibility());

		search = openSearch();
		search.findViewById(R.id.ll_trade_failed).performClick();
		back(search);
		// A status with no trades empties the list and shows the no-data view.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, diary.findViewById(R.id.tv_nodata).getVisibility());
		assertEquals("交易失败", text(R.id.tv_paystatus));
	}

	@Test
	public void aRecreatedViewShowsTheSameTwoLivePages() throws Exception {
		start(1);
		list();
		FragmentManager manager = main.getSupportFragmentManager();
		Fragment fragment = null;
		for (Fragment f : manager.getFragments()) if (f instanceof DiaryFragment) fragment = f;
		// Detaching and attaching again destroys and rebuilds the fragment's view while the
		// fragment stays.
		manager.beginTransaction().detach(fragment).commitNow();
		manager.beginTransaction().attach(fragment).commitNow();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(4, list().getCount());
	}

	/**
	 * Returns the refund number from trades.
	 */
	private String start(int scanned) throws Exception {
		server = AppHost.startServer();
		main = AppHost.login(AppHost.ADMIN, AppHost.ADMIN_PASSWORD);
		return trades(scanned);
	}

	private ListView list() {
		// radio_2 opens the diary tab; the parent of its pager is taken as the diary's root view.
		main.findViewById(R.id.radio_2).performClick();
		assertTrue(AppHost.runUntil(5000, () -> main.findViewById(R.id.viewpager) != null));
		diary = (View) main.findViewById(R.id.viewpager).getParent();
		ListView list = (ListView) ((PullToRefreshLayout) diary.findViewById(R.id.diary_trade_detail_ptl)).getPullableView();
		// Waits for the first load to fill the list.
		assertTrue(AppHost.runUntil(5000, () -> list.getCount() > 0));
		return list;
	}

	private DiarySearchActivity openSearch() {
		assertEquals(View.VISIBLE, diary.findViewById(R.id.main_search).getVisibility());
		diary.findViewById(R.id.main_search).performClick();
		return AppHost.next(DiarySearchActivity.class, 1000);
	}

	/** Taps 查询 and hands the result back to the diary as the system would. */
	private void back(DiarySearchActivity search) {
		search.findViewById(R.id.search).performClick();
		assertTrue(search.isFinishing());
		// Passes the search screen's own intent as the request, so the diary receives the result
		// as if it had started the search.
		shadowOf(main).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search).getResultIntent());
		AppHost.run(1000);
	}

	private String text(int id) {
		return ((TextView) diary.findViewById(id)).getText().toString();
	}

	/** Drags the list by dy (down positive) from its end that way and lets go. */
	private static void pull(ListView list, int dy) {
		// Scrolls to the end the drag starts from: the top for a pull down (refresh), the bottom
		// for a pull up (load more).
		list.setSelection(dy > 0 ? 0 : list.getCount() - 1);
		AppHost.run(200);
		View layout = (View) list.getParent();
		int x = layout.getWidth() / 2, y = layout.getHeight() / 2;
		// For dy = -300: down at the centre, a move to y - 30, then y - 300, and the finger is
		// lifted there.
		int[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, dy / 10}, {MotionEvent.ACTION_MOVE, dy}, {MotionEvent.ACTION_UP, dy}};
		for (int[] step : steps) layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], x, y + step[1], 0));
		AppHost.run(1000);
	}

	private static String row(ListView list, int position) {
		StringBuilder text = new StringBuilder();
		texts(list.getAdapter().getView(position, null, list), text);
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		// Unlike AppHost's reader, this one also takes hidden and empty TextViews, so an empty
		// field still adds a separator.
		if (view instanceof TextView) text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
	}

	/** A 5.00 QR payment paid by its code_url, scanned-code payments, a 1.00 refund of the first; returns the refund's number. */
	private static String trades(int scanned) throws Exception {
		// A QR payment of 500 cents; opening its code_url pays it.
		JSONObject qr = AppHost.send("{\"trans_id\":\"TPCP\",\"total_fee\":\"500\"}");
		new URL(qr.getString("code_url")).openStream().close();
		// The amounts run 100, 101, … cents, that is 1.00, 1.01 and on.
		for (int i = 0; i < scanned; i++) AppHost.send("{\"trans_id\":\"MPCP\",\"total_fee\":\"" + (100 + i) + "\",\"auth_code\":\"134567890123456789\"}");
		// Refunds 100 of the QR payment's 500, confirmed with the administrator's password.
		return AppHost.send("{\"trans_id\":\"SQTK\",\"total_fee\":\"500\",\"refund_fee\":\"100\",\"checkflag\":\"1\",\"password\":\"" + AppHost.ADMIN_PASSWORD
				+ "\",\"out_trade_no\":\"" + qr.getString("out_trade_no") + "\"}").getString("out_refund_no");
	}
}
