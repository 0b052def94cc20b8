/*
 * Hosts a two-page pager, a trade list and a statistics page, under one shared header of date
 * range, pay type, pay status and totals, and switches between them with two tabs. Each page
 * reports its last totals and filters as an EventBus ResponseBean, and those values are kept in
 * per-tab fields. DiaryHandler messages then redraw the header from the fields of the tab named in
 * currentTab. The search button opens DiarySearchActivity seeded with the active tab's filters.
 * Its result is stored, shown and re-posted on EventBus as code 559505 (trade) or 559506
 * (statistics) so the matching page can reload.
 */
package com.melvitix.payment.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.manage.DiarySearchActivity;
import com.melvitix.payment.util.ResponseBean;
import com.melvitix.payment.view.NoScrollViewPager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易详情页面
 */

public class DiaryFragment extends Fragment implements View.OnClickListener {

    //tab切换的参数T和R
    private String currentTab = "T";
    //headtab
    private TextView tradeTab, statisticsTab;
    /**
     * Shown only when the active tab has a filter or a date range other than the default;
     * otherwise DiaryHandler hides and blanks them.
     */
    private TextView totalCountText, totalAmtText;
    /**
     * Made visible on the trade tab and hidden on the statistics tab by DiaryHandler.
     */
    private ImageView searchButton;
    /**
     * The trade* and stat* fields keep each tab's last totals and filters, so switching tabs
     * restores that tab's header without a new request.
     */
    //交易信息
    private String tradeTotalCount, tradeTotalAmt;
    /**
     * Stay null until the first 559509 event arrives, unlike the statistics dates, which
     * initDefaultDates seeds.
     */
    private String tradeBeginDate, tradeEndDate;
    private String tradePayType;
    private String tradeDepartmentId;
    private String tradePayStatus;
    /**
     * Replaced by an empty string when null or empty before it is passed to the search screen.
     */
    private String tradeCashierId;
    private String tradePayOrder;
    //统计信息
    private String statTotalCount, statTotalAmt;
    /**
     * Compared with defaultBeginDate and defaultEndDate in DiaryHandler to decide whether the
     * totals line is shown.
     */
    private String statBeginDate, statEndDate;
    private String statPayType;
    private String statDepartmentId;
    private String statPayStatus;
    private String statCashierId;
    private String statPayOrder;

    /**
     * These header views are shared by both tabs. payTypeText shows the pay type of whichever
     * tab is active.
     */
    private TextView startDateText, endDateText;
    private TextView payTypeText;
    /**
     * Its label depends on the tab: codes 00 and 01 read as trade results on the trade tab and as
     * refund results on the statistics tab.
     */
    private TextView payStatusText;

    /**
     * 视图Viewpager
     */
    private NoScrollViewPager viewPager;
    //Handler
    private final DiaryHandler handler = new DiaryHandler(this);
    /**
     * This fragment's child manager, taken in onCreate; the pager adapter is built on it.
     */
    private FragmentManager fragmentManager;

    /**
     * Filled in onCreateView and read directly by DiaryPagerAdapter, so it must hold both pages
     * before the adapter is set.
     */
    private ArrayList<Fragment> pages;//用于存放fragment界面
    /**
     * Six days before today, so with defaultEndDate the default range covers seven days including
     * today.
     */
    private String defaultBeginDate;//首页默认的日期
    private String defaultEndDate;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public DiaryFragment() {

    }

    /**
     * initDefaultDates must run here, before onCreateView, which writes the default dates into the
     * header and into both pages' arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化默认日期
        initDefaultDates();
        //注册Bus消息
        EventBus.getDefault().register(this);
        fragmentManager = getChildFragmentManager();
        //初始化集合对象
        pages = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //反注册Bus消息
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stores the totals and filters a page reports; the header is redrawn only when the report
     * matches the visible tab, so a background page's load leaves the shown header alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResponseBean t) {
        // Every ResponseBean posted on the bus reaches this method, including this fragment's own
        // 559505/559506 posts; codes other than the two below are ignored.
        switch (t.getCode()) {
            case 559509: //TAB交易信息
                Map<String, String> map = t.getParams();
                // A missing key leaves the field null, which payTypeLabel and payStatusLabel turn
                // into "All".
                tradeTotalAmt = map.get("TotalAmt");
                tradeTotalCount = map.get("TotalCount");
                tradePayType = map.get("payType");
                tradeDepartmentId = map.get("departmentId");
                tradePayOrder = map.get("payOrder");
                tradePayStatus = map.get("payStatus");
                tradeEndDate = map.get("endDate");
                tradeBeginDate = map.get("beginDate");
                tradeCashierId = map.get("cashierId");

                if (currentTab.equals("T")) {
                    // Queued rather than drawn inline, so the redraw runs on the handler's thread
                    // after this event returns.
                    handler.sendEmptyMessage(23);
                }
                break;
            case 559510: //TAB统计信息
                Map<String, String> statisticMap = t.getParams();
                statTotalAmt = statisticMap.get("TotalAmt");
                statTotalCount = statisticMap.get("TotalCount");
                statDepartmentId = statisticMap.get("departmentId");
                statPayType = statisticMap.get("payType");
                statPayOrder = statisticMap.get("payOrder");
                statPayStatus = statisticMap.get("payStatus");
                statEndDate = statisticMap.get("endDate");
                statBeginDate = statisticMap.get("beginDate");
                statCashierId = statisticMap.get("cashierId");

                if (currentTab.equals("R")) {
                    // Redraws the header from the statistics fields, mirroring the trade branch
                    // above.
                    handler.sendEmptyMessage(24);
                }
                break;
        }
    }

    /**
     * Builds the header with "All" labels and the default dates, then creates fresh trade and
     * statistics pages whose arguments carry the default range.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_diary, container, false);
        //查询按钮
        searchButton = (ImageView) view.findViewById(R.id.main_search);
        searchButton.setOnClickListener(this);
        searchButton.setVisibility(View.VISIBLE);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.viewpager);
        totalCountText = (TextView) view.findViewById(R.id.tv_totalCount);
        totalAmtText = (TextView) view.findViewById(R.id.tv_totalAmt);
        startDateText = (TextView) view.findViewById(R.id.tv_startdate);
        endDateText = (TextView) view.findViewById(R.id.tv_enddate);

        payTypeText = (TextView) view.findViewById(R.id.tv_paytype);
        payStatusText = (TextView) view.findViewById(R.id.tv_paystatus);
        // 全部 ("All") is the same text payTypeLabel and payStatusLabel return for an empty filter,
        // so the first redraw does not change it.
        payStatusText.setText("全部");
        payTypeText.setText("全部");
        startDateText.setText(defaultBeginDate);
        endDateText.setText(defaultEndDate);
        //初始化Tab
        tradeTab = (TextView) view.findViewById(R.id.tv_trade);
        tradeTab.setOnClickListener(this);
        statisticsTab = (TextView) view.findViewById(R.id.tv_statistics);
        statisticsTab.setOnClickListener(this);
        // 统计
        view.findViewById(R.id.tv_statistics).setOnClickListener(this);
        // 日历
        view.findViewById(R.id.iv_calendar).setOnClickListener(this);

        //交易列表fragment

        TradeListFragment tradeListFragment = new TradeListFragment();

        // Both pages start with the same default range, so their first loads match the dates shown
        // in the header.
        Bundle tradeBundle = new Bundle();
        tradeBundle.putString("beginDate", defaultBeginDate);
        tradeBundle.putString("endDate", defaultEndDate);
        tradeListFragment.setArguments(tradeBundle);
        StatisticsFragment statisticsFragment = new StatisticsFragment();
        Bundle statisticBundle = new Bundle();

        statisticBundle.putString("beginDate", defaultBeginDate);
        statisticBundle.putString("endDate", defaultEndDate);

        statisticsFragment.setArguments(statisticBundle);

        // Added in the order that the pager indices and the handler expect, to a list emptied
        // first because a recreated view runs this again.
        pages.clear();
        pages.add(tradeListFragment);
        pages.add(statisticsFragment);
        // Built on the child fragment manager, so both pages are nested inside this fragment.
        viewPager.setAdapter(new DiaryPagerAdapter(fragmentManager));
        return view;
    }

    /**
     * Tab clicks set currentTab before queuing the message, because the handler and later bus
     * events read it to choose which fields drive the header.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_search:
                Intent searchIntent = new Intent(getActivity(),
                        DiarySearchActivity.class);
                // onActivityResult reads a tradeFlag extra to pick which tab's fields to update.
                searchIntent.putExtra("Flag", currentTab);
                //交易
                if (currentTab.equals("T")) {
                    searchIntent.putExtra("payType", tradePayType);
                    searchIntent.putExtra("payStatus", tradePayStatus);
                    searchIntent.putExtra("departmentId", tradeDepartmentId);
                    searchIntent.putExtra("beginDate", tradeBeginDate);
                    searchIntent.putExtra("endDate", tradeEndDate);
                    searchIntent.putExtra("payOrder", tradePayOrder);

                    // A null or empty cashier is both stored and sent as an empty string.
                    if (TextUtils.isEmpty(tradeCashierId))
                        tradeCashierId = "";
                    searchIntent.putExtra("cashierId", tradeCashierId);
                } else { //统计
                    searchIntent.putExtra("payType", statPayType);
                    searchIntent.putExtra("departmentId", statDepartmentId);
                    searchIntent.putExtra("payStatus", statPayStatus);
                    searchIntent.putExtra("beginDate", statBeginDate);
                    searchIntent.putExtra("endDate", statEndDate);
                    searchIntent.putExtra("payOrder", statPayOrder);

                    if (TextUtils.isEmpty(statCashierId))
                        statCashierId = "";
                    searchIntent.putExtra("cashierId", statCashierId);
                }
                // onActivityResult does not check request code 101; it acts on any RESULT_OK.
                startActivityForResult(searchIntent, 101);
                break;
            case R.id.tv_trade:
                //交易页面
                currentTab = "T";
                handler.sendEmptyMessage(21);
                break;
            case R.id.tv_statistics:
                //统计页面
                currentTab = "R"; //统计
                handler.sendEmptyMessage(22);
                break;
        }
    }

    /**
     * On RESULT_OK, writes the returned dates into the header and stores the returned filters
     * under the tab given by tradeFlag. It then relabels pay type and status and posts the filter
     * map for the matching page to reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled search, leaves every field and view
        // unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                String beginString = data.getStringExtra("paybegin");
                String endString = data.getStringExtra("payend");
                String tradeFlag = data.getStringExtra("tradeFlag");
                // The header dates are set before tradeFlag is checked, so they change even when
                // the flag is neither T nor R.
                startDateText.setText(beginString);
                endDateText.setText(endString);
                // Uses the same keys that TradeListFragment reads for code 559505.
                Map<String, String> map = new HashMap<>();
                map.put("beginDate", beginString);
                map.put("endDate", endString);
                ResponseBean responseBean = new ResponseBean();

                // The trade date fields are not stored in this branch; they are updated when
                // TradeListFragment reloads and reports back with 559509.
                if ("T".equals(tradeFlag)) {
                    tradePayType = data.getStringExtra("paytype");
                    tradeDepartmentId = data.getStringExtra("departmentId");
                    tradePayStatus = data.getStringExtra("paystatus");
                    tradePayOrder = data.getStringExtra("payorder");
                    payTypeText.setText(payTypeLabel(this.tradePayType, this.tradeDepartmentId));
                    payStatusText.setText(payStatusLabel(this.tradePayStatus, tradeFlag));
                    tradeCashierId = data.getStringExtra("cashierId");
                    map.put("payType", tradePayType);
                    map.put("departmentId", tradeDepartmentId);
                    map.put("payStatus", tradePayStatus);
                    map.put("payOrder", tradePayOrder);
                    map.put("cashierId", tradeCashierId);
                    // TradeListFragment reacts to 559505 by refreshing from page 1, then posts its
                    // totals and filters as 559509, which onMessageEvent stores.
                    responseBean.setCode(559505);
                } else if ("R".equals(tradeFlag)) {
                    statPayType = data.getStringExtra("paytype");
                    statDepartmentId = data.getStringExtra("departmentId");
                    statPayStatus = data.getStringExtra("paystatus");
                    statPayOrder = data.getStringExtra("payorder");

                    payTypeText.setText(payTypeLabel(statPayType, statDepartmentId));
                    payStatusText.setText(payStatusLabel(statPayStatus, tradeFlag));
                    statCashierId = data.getStringExtra("cashierId");

                    map.put("payType", statPayType);
                    map.put("departmentId", statDepartmentId);
                    map.put("payStatus", statPayStatus);
                    map.put("payOrder", statPayOrder);
                    map.put("cashierId", statCashierId);
                    // As in the trade branch, statBeginDate and statEndDate are not stored here;
                    // only the header and the posted map receive the new dates.
                    responseBean.setCode(559506);
                }
                responseBean.setParams(map);
                EventBus.getDefault().post(responseBean);
                break;
            default:
                break;
        }
    }

    /**
     * 根据paytype和departid，类型显示判断具体的支付方式，用于交易查询
     *
     * @param payType      支付方式
     * @param departmentId 支付渠道
     * @return 具体的支付方式
     */
    private String payTypeLabel(String payType, String departmentId) {

        // Falls back to "All" when either value is empty or the pair matches no known combination.
        // For example, NATIVE with weixin gives 微信-扫码支付, while NATIVE with mybank stays 全部.
        String payTypeTemp = "全部";
        if (TextUtils.isEmpty(payType) || TextUtils.isEmpty(departmentId))
            return payTypeTemp;
        if ("weixin".equals(departmentId)) {
            if (payType.equals("JSAPI")) {
                payTypeTemp = "微信-门店二维码";
            } else if (payType.equals("NATIVE")) {
                payTypeTemp = "微信-扫码支付";
            } else if (payType.equals("MICROPAY")) {
                payTypeTemp = "微信-刷卡支付";
            }
        } else if ("mybank".equals(departmentId)) {
            if (payType.equals("JSAPI")) {
                payTypeTemp = "支付宝-门店二维码";
            } else if (payType.equals("MICROPAY")) {
                payTypeTemp = "支付宝-刷卡支付";
            }
        } else if (payType.equals("APP")) {
            payTypeTemp = "APP支付";
        }
        return payTypeTemp;
    }

    /**
     * 根据状态码，显示具体的交易状态或退款状态
     *
     * @param statusCode 状态码
     * @param tradeFlag  需要显示的页面，"T":交易 "R":统计
     * @return 交易状态或退款状态
     */
    private String payStatusLabel(String statusCode, String tradeFlag) {
        // Only 00 and 01 depend on tradeFlag, which must then be non-null. For example, 00 gives
        // 交易成功 for T and 退款成功 otherwise. 05, 09 and 10 have one label each, and any other code
        // stays 全部.
        String status = "全部";
        if (TextUtils.isEmpty(statusCode))
            return status;
        if (statusCode.equals("00")) {
            status = tradeFlag.equals("T") ? "交易成功" : "退款成功";
        } else if (statusCode.equals("01")) {
            status = tradeFlag.equals("T") ? "交易失败" : "退款失败";
        } else if (statusCode.equals("05")) {
            status = "转入退款";
        } else if (statusCode.equals("09")) {
            status = "退款处理中";
        } else if (statusCode.equals("10")) {
            status = "转入代发";
        }
        return status;
    }

    /**
     * 初始化默认日期
     */
    private void initDefaultDates() {
        // Produces yyyy-MM-dd strings in the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        defaultEndDate = simpleDateFormat.format(calendar.getTime());
        // A lenient Calendar rolls DATE across month boundaries: from the 3rd, DATE becomes -3,
        // which resolves to the 28th of a preceding 31-day month.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 6);
        defaultBeginDate = simpleDateFormat.format(calendar.getTime());
        // Only the statistics dates are seeded; the trade dates wait for the first 559509 event.
        statBeginDate = defaultBeginDate;
        statEndDate = defaultEndDate;
    }

    /**
     * Created with the no-looper Handler constructor, so it runs on the thread that built the
     * fragment. It holds the fragment weakly, so queued messages do not keep a destroyed fragment
     * reachable.
     */
    private static class DiaryHandler extends Handler {
        private final WeakReference<DiaryFragment> fragmentRef;

        private DiaryHandler(DiaryFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, and the message is then dropped.
            DiaryFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Messages 21 and 22 restyle the tabs, move the pager and queue 23 or 24; messages 23
            // and 24 only redraw the header from the trade or statistics fields.
            switch (msg.what) {
                case 23: //刷新交易头部数据

                    fragment.payTypeText.setText(fragment.payTypeLabel(fragment.tradePayType, fragment.tradeDepartmentId));
                    fragment.payStatusText.setText(fragment.payStatusLabel(fragment.tradePayStatus, "T"));
                    fragment.startDateText.setText(fragment.tradeBeginDate);
                    fragment.endDateText.setText(fragment.tradeEndDate);
                    //如果存在过滤条件则显示
                    if (!TextUtils.isEmpty(fragment.tradePayStatus) || !TextUtils.isEmpty(fragment.tradeDepartmentId) || !TextUtils.isEmpty(fragment.tradePayType) || !TextUtils.isEmpty(fragment.tradePayOrder)
                            || !fragment.defaultBeginDate.equals(fragment.tradeBeginDate) || !fragment.defaultEndDate.equals(fragment.tradeEndDate)) {
                        // For example, with tradePayType NATIVE and the default dates, the header
                        // shows ¥ followed by tradeTotalAmt; with no filter and the default dates,
                        // both lines are hidden.
                        fragment.totalAmtText.setText("\u00a5" + fragment.tradeTotalAmt);
                        fragment.totalCountText.setText("交易总笔数:" + fragment.tradeTotalCount + "笔");
                        fragment.totalCountText.setVisibility(View.VISIBLE);
                        fragment.totalAmtText.setVisibility(View.VISIBLE);
                    } else {//不存在过滤条件则不显示
                        // INVISIBLE rather than GONE keeps the views' space, so the header layout
                        // does not shift.
                        fragment.totalCountText.setVisibility(View.INVISIBLE);
                        fragment.totalAmtText.setVisibility(View.INVISIBLE);
                        fragment.totalAmtText.setText("");
                        fragment.totalCountText.setText("");
                    }
                    break;
                case 21: //刷新交易页面
                    //设置Tab样式
                    fragment.tradeTab.setTextColor(fragment.getResources()
                            .getColor(R.color.white));
                    // The trade tab takes the filled blue background and the statistics tab the
                    // right-corner outline, the reverse of message 22.
                    fragment.tradeTab.setBackground(fragment.getResources()
                            .getDrawable(R.drawable.bg_corner_blue));
                    fragment.statisticsTab.setTextColor(fragment.getResources()
                            .getColor(R.color.dodgerblue));
                    fragment.statisticsTab.setBackground(fragment.getResources()
                            .getDrawable(R.drawable.shape_corner_right));

                    //显示查询按钮
                    fragment.searchButton.setVisibility(View.VISIBLE);
                    //更新头部数据
                    fragment.handler.sendEmptyMessage(23);
                    //切换到交易列表页
                    fragment.viewPager.setCurrentItem(0);

                    break;
                case 24: //刷新统计头部数据
                    fragment.payTypeText.setText(fragment.payTypeLabel(fragment.statPayType, fragment.statDepartmentId));
                    fragment.payStatusText.setText(fragment.payStatusLabel(fragment.statPayStatus, "R"));
                    fragment.startDateText.setText(fragment.statBeginDate);
                    fragment.endDateText.setText(fragment.statEndDate);
                    //如果存在过滤条件则显示
                    if (!TextUtils.isEmpty(fragment.statPayStatus) || !TextUtils.isEmpty(fragment.statDepartmentId) || !TextUtils.isEmpty(fragment.statPayType) || !TextUtils.isEmpty(fragment.statPayOrder)
                            || !fragment.defaultBeginDate.equals(fragment.statBeginDate) || !fragment.defaultEndDate.equals(fragment.statEndDate)) {
                        fragment.totalAmtText.setText("\u00a5" + fragment.statTotalAmt);
                        fragment.totalCountText.setText("交易总笔数:" + fragment.statTotalCount + "笔");
                        fragment.totalCountText.setVisibility(View.VISIBLE);
                        fragment.totalAmtText.setVisibility(View.VISIBLE);
                    } else {//不存在过滤条件则不显示
                        fragment.totalCountText.setVisibility(View.INVISIBLE);
                        fragment.totalAmtText.setVisibility(View.INVISIBLE);
                        fragment.totalAmtText.setText("");
                        fragment.totalCountText.setText("");
                    }
                    break;
                case 22://刷新统计页面
                    //设置Tab样式
                    fragment.statisticsTab.setTextColor(fragment.getResources()
                            .getColor(R.color.white));
                    // The statistics tab takes the filled background and the trade tab the
                    // left-corner outline.
                    fragment.statisticsTab.setBackground(fragment.getResources()
                            .getDrawable(R.drawable.bg_corner_blue));
                    fragment.tradeTab.setTextColor(fragment.getResources()
                            .getColor(R.color.dodgerblue));
                    fragment.tradeTab.setBackground(fragment.getResources()
                            .getDrawable(R.drawable.shape_corner_left));

                    //不显示查询按钮
                    fragment.searchButton.setVisibility(View.INVISIBLE);
                    //更新头部数据
                    fragment.handler.sendEmptyMessage(24);
                    //切换到统计页
                    fragment.viewPager.setCurrentItem(1);

                    //发送刷新数据广播
                    Intent intent = new Intent("refresh_data");
                    // Sent on every switch to the statistics tab; getActivity() must be non-null
                    // when this message runs.
                    fragment.getActivity().sendBroadcast(intent);
                    break;
            }
        }
    }

    /**
     * 交易列表与统计两个页面的适配器
     */
    class DiaryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Reads the outer pages list, so position 0 is the trade list and 1 the statistics page,
         * in the order onCreateView added them.
         */
        public DiaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // With a null list, getItem returns null and getCount reports zero pages.
            return pages != null ? pages.get(position) : null;//返回集合中的第position个对象
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }


    }
}
