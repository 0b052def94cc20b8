/*
 * Shows a paged, pull-to-refresh list of transactions grouped by day, loaded with an LSCX request
 * built from the current filters. onRefresh reloads page 1 and onLoadMore asks for the next page;
 * both go through loadPage. loadPage's callback merges the reply into dataList and posts the
 * totals and filters to DiaryFragment as a 559509 event. New filters arrive as 559505 events, and
 * 559511 resets the cashier by permission; either one starts a refresh. pageNo and lastDate
 * persist between calls, so a refresh resets both before loading.
 */
package com.melvitix.payment.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.adapter.TradeListAdapter;
import com.melvitix.payment.ui.LoadingFragment;
import com.melvitix.payment.ui2.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.util.ResponseBean;
import com.jingchen.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeListFragment extends LoadingFragment implements PullToRefreshLayout.OnPullListener {
	private View rootView;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;

	private TradeListAdapter adapter;

	// 请求页面码
	private final int firstPageCode = 136;
	/**
	 * Neither code is sent to the server; the callback uses them to choose between clearing with
	 * refreshFinish and appending with loadmoreFinish.
	 */
	private final int moreCode = 153;
	/**
	 * Page numbers start at 1. onLoadMore advances the page and a failed load steps it back.
	 */
	private int pageNo = 1;

	private TextView emptyView;
	// 交易数据集合
	private ArrayList<JSONObject> dataList = new ArrayList<>();

	private String beginDate;
	private String endDate;

	// 交易状态
	private String payStatus;
	// 支付类型
	private String payType;
	// 门店号
	private String departmentId;
	// 订单号
	private String payOrder;
	// 交易金额和交易笔数
	private String totalAmt;
	private String totalCount;
	/**
	 * Date of the last day header added, kept across pages so that a day split over two pages gets
	 * only one header row.
	 */
	private String lastDate = "";
	/**
	 * The user's own id when seqAuthority is "1", otherwise empty; a 559505 event can replace it
	 * with the searched cashier.
	 */
	private String cashierId;
	private String userId;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		Bundle bundle = getArguments();
		if (bundle != null) {
			beginDate = bundle.getString("beginDate");
			endDate = bundle.getString("endDate");
		}

		// optString yields an empty string when jsonCache has no userId.
		userId = PayConfig.jsonCache.optString("userId");
		String authority = PayConfig.jsonCache.optString("seqAuthority", "");
		if ("1".equals(authority))
			cashierId = userId;
		else
			cashierId = "";

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_trade_list, container, false);
		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.diary_trade_detail_ptl);
		listView = (ListView) refreshLayout.getPullableView();
		emptyView = (TextView) rootView.findViewById(R.id.tv_nodata);
		adapter = new TradeListAdapter(getActivity(), dataList);
		listView.setAdapter(adapter);
		// 设置下拉刷新监听
		refreshLayout.setOnPullListener(this);
		//发起查询请求
		refreshLayout.autoRefresh();
		return rootView;
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ResponseBean t) {
		switch (t.getCode()) {
			//刷新条件
			case 559505:
				Map<String, String> params = t.getParams();
				// The dates change only when their keys are present, so a map without them keeps
				// the current range.
				if (params.containsKey("beginDate"))
					beginDate = params.get("beginDate");
				if (params.containsKey("endDate"))
					endDate = params.get("endDate");
				// The other filters are overwritten even when their keys are missing, and become
				// null.
				payType = params.get("payType");
				payStatus = params.get("payStatus");
				departmentId = params.get("departmentId");
				payOrder = params.get("payOrder");
				cashierId = params.get("cashierId");
				lastDate = "";
				//发起查询请求
				refreshLayout.autoRefresh();
				break;
			//按权限重置收银员
			case 559511:
				// Recomputes the cashier from the current seqAuthority with the same rule as
				// onCreate, keeping all other filters.
				String authority = PayConfig.jsonCache.optString("seqAuthority", "");
				if ("1".equals(authority))
					cashierId = userId;
				else
					cashierId = "";
				//发起查询请求
				refreshLayout.autoRefresh();
				break;

		}

	}

	/**
	 * 网络请求
	 */
	private void loadPage(final int requestCode) {
		JSONObject reqJSON = new JSONObject();
		try {
			reqJSON.put("trans_id", "LSCX");
			reqJSON.put("sub_mch_id", PayConfig.jsonCache.getString("merId"));
			reqJSON.put("cashierId", cashierId);
			reqJSON.put("bankId", "9999");
			reqJSON.put("pageNum", "10");
			reqJSON.put("departmentId", departmentId);
			// Both page fields come from the shared pageNo that onRefresh and onLoadMore set
			// before calling.
			reqJSON.put("pageNo", pageNo);
			reqJSON.put("endDate",
					endDate.replaceAll("-", "").replaceAll(" ", "")
							.replaceAll(":", ""));
			reqJSON.put("beginDate",
					beginDate.replaceAll("-", "").replaceAll(" ", "")
							.replaceAll(":", ""));
			// org.json drops a key whose put value is null, so unset filters are left out of the
			// request.
			reqJSON.put("payType", payType);
			reqJSON.put("transSeqNo", payOrder);
			reqJSON.put("pageNo", String.valueOf(pageNo));
			reqJSON.put("userId", userId);

			// 将交易状态转换为请求的transStatus和transType
			if ("99".equals(payStatus)) {
				// 99 and 100 select transType 01 with status 00 or 01, while 00, 01 and 05 select
				// transType 00 with the same status.
				reqJSON.put("transStatus", "00");
				reqJSON.put("transType", "01");
			} else if ("100".equals(payStatus)) {
				reqJSON.put("transStatus", "01");
				reqJSON.put("transType", "01");
			} else if ("00".equals(payStatus)) {//交易成功
				reqJSON.put("transStatus", "00");
				reqJSON.put("transType", "00");
			} else if ("01".equals(payStatus)) {//交易失败
				reqJSON.put("transStatus", "01");
				reqJSON.put("transType", "00");
			} else if ("05".equals(payStatus)) {//转入退款
				reqJSON.put("transStatus", "05");
				reqJSON.put("transType", "00");
			} else {
				// Any other value is sent as transType with no transStatus; a null payStatus
				// leaves both keys out.
				reqJSON.put("transType", payStatus);
			}

		} catch (JSONException e) {
			// A JSONException here, such as a missing merId, is only logged, and the request still
			// goes out with the fields put so far.
			e.printStackTrace();
		}
		emptyView.setVisibility(View.GONE);//网络请求时，界面不显示无数据界面
		PaymentRequester.getInstance(getActivity()).sendRequest(
				PayConfig.payUrl, 0, reqJSON.toString(),
				new PaymentRequester.ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						// A null or empty reply is treated like onFailure.
						if (result != null
								&& !TextUtils.isEmpty(result.toString())) {
							// 首页请求时清空数据
							if (requestCode == firstPageCode){
								// The list is cleared only after a non-empty reply to a first-page
								// request, so a failed refresh keeps the old rows.
								dataList.clear();
							}
							try {
								JSONObject resJSON = new JSONObject(
										result.toString());
								//总交易笔数和交易金额
								totalAmt = resJSON.optString("TotalAmt", "0.00");
								totalCount = resJSON.optString("TotalCount", "0");

								ResponseBean responseBean = new ResponseBean();
								// Posted on every parsed reply, load-more pages included, so
								// DiaryFragment's trade header follows the latest totals and
								// filters.
								responseBean.setCode(559509);
								Map<String, String> map = new HashMap<String, String>();
								map.put("TotalAmt", totalAmt);
								map.put("TotalCount", totalCount);
								map.put("payType", payType);
								map.put("departmentId", departmentId);
								map.put("payOrder", payOrder);
								map.put("cashierId", cashierId);
								map.put("payStatus", payStatus);
								map.put("beginDate", beginDate);
								map.put("endDate", endDate);
								responseBean.setParams(map);
								EventBus.getDefault().post(responseBean);//刷新头部数据

								// 处理交易详情数据

								JSONArray detailsArray = resJSON
										.optJSONArray("SendList");

								// An empty SendList, or one whose first element is an empty
								// object, adds no rows; only a load-more then shows the
								// no-more-data dialog.
								if (detailsArray != null && detailsArray.length() > 0 && !"{}".equals(detailsArray.get(0).toString())) {

									for (int i = 0; i < detailsArray.length(); i++) {
										JSONObject daySaleJSON = detailsArray.getJSONObject(i);
										//构造当日汇总数据
										String date = daySaleJSON.optString("date");
										JSONObject dateJSON = new JSONObject();
										dateJSON.put("date", date);
										dateJSON.put("refundAmt", daySaleJSON.optString("refundAmt"));
										dateJSON.put("transAmt", daySaleJSON.optString("transAmt"));
										//如果日期不同，在数据集合中添加一条数据
										if (!lastDate.equals(date)) {
											dataList.add(dateJSON);
										}
										lastDate = date;
										JSONArray orderArray = daySaleJSON.optJSONArray("orderList");
										if (orderArray != null	&& orderArray.length() > 0) {
											for (int j = 0; j < orderArray.length(); j++) {
												JSONObject orderJSON = orderArray.getJSONObject(j);
												dataList.add(orderJSON);
											}

										}
									}
								} else {
									if (requestCode == moreCode) {
										DialogUtil.showDefaultDialog(getActivity(), "暂无更多数据", null);
									}
								}


								if (requestCode == firstPageCode) {
									refreshLayout.refreshFinish(0);
								} else {
									refreshLayout.loadmoreFinish(0);

								}
								adapter.notifyDataSetChanged();
							} catch (JSONException e) {
								// A reply that is not JSON, or a list element that is no object,
								// ends the pull as failed and shows what dataList now holds.
								e.printStackTrace();
								if (requestCode == firstPageCode) {
									refreshLayout.refreshFinish(1);
								} else {
									// Undoes onLoadMore's increment, so the next pull retries the
									// same page.
									pageNo--;
									refreshLayout.loadmoreFinish(1);
								}
								adapter.notifyDataSetChanged();
							}
						} else {
							if (requestCode == firstPageCode) {
								refreshLayout.refreshFinish(1);
							} else {
								pageNo--;
								refreshLayout.loadmoreFinish(1);
							}
						}
						//如果没有数据，就显示无数据界面
						if (dataList.size() == 0){
							emptyView.setVisibility(View.VISIBLE);
						}else{
							emptyView.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(Object result) {
						// Unlike onSuccess, this path leaves the empty view hidden and does not
						// notify the adapter.
						if (requestCode == firstPageCode) {
							refreshLayout.refreshFinish(1);
						} else {
							pageNo--;
							refreshLayout.loadmoreFinish(1);
						}
					}
				});
	}


	/**
	 * 刷新加载回调接口
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Resetting both before loadPage ensures the new first page is requested and its first day
		// gets a header row.
		pageNo = 1;
		lastDate = "";
		loadPage(firstPageCode); //重新加载数据
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// pageNo advances before the request is sent and goes back if the load fails.
		pageNo++;
		loadPage(moreCode); //上滑加载数据
	}
}
