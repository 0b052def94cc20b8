/*
 * Shows a search-filter form for the transaction list and hands the chosen filters back to the
 * calling screen as an activity result. initLayout reads the current filters from the launching
 * intent, and initViews paints the matching channel and status tiles and builds the cashier
 * spinner. Tapping a tile, picking a date or picking a cashier changes the filter fields, which
 * are the state every handler shares. A search tap runs validateQuery on the date views, then
 * packs the fields into the result intent and finishes. Reset clears the filters and puts the
 * dates back to the last seven days.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiarySearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Parallel to statusLayouts and statusImages by index: the status tile at position i stands
     * for statusCodes[i], so the fourth tile (refund success) yields "99" and the fifth yields
     * "100".
     */
    private String[] statusCodes = {"00", "01", "05", "99", "100"};

    /**
     * Parallel to channelLayouts and channelImages by index: tapping the tile at position i sets
     * departmentId to channelCodes[i], so the second tile sends "mybank".
     */
    private String[] channelCodes = {"weixin", "mybank", "qq", "jdpay"};
    private Button singleSearchButton;
    private Button resetButton;

    private String departmentId; // 通道标志
    private String payStatus; // 交易状态
    private String beginDate; // 开始日期
    private String endDate; // 结束日期
    private String initBeginDate; // beginDate初始值
    private String initEndDate; // endDate初始值
    private String cashierId; // 收银员id
    private String flag; //交易退款标识

    private String orderDetailTitle = "订单详情";

    private Spinner cashierSpinner;
    /**
     * Spinner position of the entry whose id equals cashierId. It is offset by one because "全部"
     * sits at index 0. It stays 0 when no entry matches on the first load.
     */
    private int cashierPosition;
    private ArrayList<CashierItem> cashiers;
    /**
     * Written only by onItemSelected and null until the spinner reports a selection. onClick then
     * falls back to the cashierId received in the intent.
     */
    private CashierItem selectedCashier;

    private EditText orderInput;
    private TextView startDateView;
    private TextView endDateView;

    private LinearLayout wechatLayout;
    private LinearLayout alipayLayout;
    private LinearLayout qqLayout;
    private LinearLayout jdPayLayout;

    private LinearLayout tradeSuccessLayout;
    private LinearLayout tradeFailedLayout;
    private LinearLayout tradeUndoLayout;
    private LinearLayout refundSuccessLayout;
    private LinearLayout refundFailedLayout;

    private ImageView wechatImage;
    private ImageView alipayImage;
    private ImageView qqImage;
    private ImageView jdPayImage;

    private ImageView tradeSuccessImage;
    private ImageView tradeFailedImage;
    private ImageView tradeUndoImage;
    private ImageView refundSuccessImage;
    private ImageView refundFailedImage;

    /**
     * Filled in initViews, and read by the tile listeners through each view's tag index. Their
     * order must match channelCodes and statusCodes.
     */
    private LinearLayout[] channelLayouts;
    private LinearLayout[] statusLayouts;
    private ImageView[] channelImages;
    private ImageView[] statusImages;

    private Button searchButton;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_diary_search);

        initTitleBar(orderDetailTitle);

        // The caller must supply "Flag", because initViews calls flag.equals on it and a missing
        // extra throws a NullPointerException there.
        flag = getIntent().getStringExtra("Flag");
        departmentId = getIntent().getStringExtra("departmentId");
        payStatus = getIntent().getStringExtra("payStatus");
        beginDate = getIntent().getStringExtra("beginDate");
        endDate = getIntent().getStringExtra("endDate");
        cashierId = getIntent().getStringExtra("cashierId");

        initBeginDate = beginDate;
        initEndDate = endDate;

        // Runs after the extras are read, since the initial highlights and date texts come from
        // departmentId, payStatus and the two dates.
        initViews();
    }


    private void initViews() {
        orderInput = (EditText) findViewById(R.id.edit_input);
        startDateView = (TextView) findViewById(R.id.tv_date_start);
        endDateView = (TextView) findViewById(R.id.tv_date_end);
        searchButton = (Button) findViewById(R.id.search);
        singleSearchButton = (Button) findViewById(R.id.single_search);
        resetButton = (Button) findViewById(R.id.reset);


        resetButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        singleSearchButton.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        // 通道
        wechatLayout = (LinearLayout) findViewById(R.id.ll_wx);
        alipayLayout = (LinearLayout) findViewById(R.id.ll_zfb);
        qqLayout = (LinearLayout) findViewById(R.id.ll_qqp);
        jdPayLayout = (LinearLayout) findViewById(R.id.ll_jdp);
        // 通道对应图片
        wechatImage = (ImageView) findViewById(R.id.image_wx);
        alipayImage = (ImageView) findViewById(R.id.image_zfb);
        qqImage = (ImageView) findViewById(R.id.image_qqp);
        jdPayImage = (ImageView) findViewById(R.id.image_jdp);

        channelLayouts = new LinearLayout[] {
                wechatLayout, alipayLayout, qqLayout, jdPayLayout
        };

        channelImages = new ImageView[] {
                wechatImage, alipayImage, qqImage, jdPayImage
        };

        tradeSuccessLayout = (LinearLayout) findViewById(R.id.ll_trade_success);
        tradeFailedLayout = (LinearLayout) findViewById(R.id.ll_trade_failed);
        tradeUndoLayout = (LinearLayout) findViewById(R.id.ll_trade_undo);
        refundSuccessLayout = (LinearLayout) findViewById(R.id.ll_refund_success);
        refundFailedLayout = (LinearLayout) findViewById(R.id.ll_refund_failed);

        tradeSuccessImage = (ImageView) findViewById(R.id.image_trade_success);
        tradeFailedImage = (ImageView) findViewById(R.id.image_trade_failed);
        tradeUndoImage = (ImageView) findViewById(R.id.image_trade_undo);
        refundSuccessImage = (ImageView) findViewById(R.id.image_refund_success);
        refundFailedImage = (ImageView) findViewById(R.id.image_refund_failed);

        statusImages = new ImageView[] {
            tradeSuccessImage, tradeFailedImage, tradeUndoImage, refundSuccessImage, refundFailedImage
        };
        // Same order as statusImages and statusCodes, so one index addresses the tile, its tick
        // image and its code.
        statusLayouts = new LinearLayout[] {
            tradeSuccessLayout, tradeFailedLayout, tradeUndoLayout, refundSuccessLayout, refundFailedLayout
        };

        // 设置选中状态
        if ("weixin".equals(departmentId)) {
            channelImages[0].setVisibility(View.VISIBLE);
            channelLayouts[0].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
        } else if ("mybank".equals(departmentId)) {
            channelImages[1].setVisibility(View.VISIBLE);
            channelLayouts[1].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
        } else if ("qq".equals(departmentId)) {
            channelImages[2].setVisibility(View.VISIBLE);
            channelLayouts[2].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
        } else if ("jdpay".equals(departmentId)) {
            channelImages[3].setVisibility(View.VISIBLE);
            channelLayouts[3].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
        }

        // For flag "T" the preset status gets only the blue background. Its tick image stays
        // hidden, so PayStatusClickListener treats that tile as unselected on its first tap. An
        // unknown code highlights nothing.
        if (flag.equals("T")) {
            if(!TextUtils.isEmpty(payStatus)) {
                for (int i = 0; i < statusCodes.length; i++) {
                    if (payStatus.equals(statusCodes[i])) {
                        statusLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
                        break;
                    }
                }
            }
        }
        // A missing "payOrder" extra leaves the input empty.
        orderInput.setText(getIntent().getStringExtra("payOrder"));
        startDateView.setText(beginDate);
        endDateView.setText(endDate);

        // Must follow the array setup above, because the listeners tag each tile with its array
        // index.
        initClickListeners();

        cashiers = new ArrayList<>();
        cashierSpinner = ((Spinner) findViewById(R.id.sp_cashier));
        cashierSpinner.setOnItemSelectedListener(this);
        // A "seqAuthority" of "0" in the cached login data lets this user filter by any cashier,
        // fetched from the server. Otherwise the spinner holds only the logged-in user, so
        // searches are limited to that id.
        if ("0".equals(PayConfig.jsonCache.optString("seqAuthority", ""))) {
            loadCashiers();
            cashierSpinner.setClickable(true);
        } else {
            cashiers.clear();
            // With one entry the spinner selects index 0, so onItemSelected sets selectedCashier
            // to this user and the search sends this user's id.
            cashiers.add(new CashierItem(PayConfig.jsonCache.optString("userName", ""), PayConfig.jsonCache.optString("userId", "")));
            cashierSpinner.setAdapter(new ArrayAdapter<CashierItem>(this, R.layout.spinner_simple_item, cashiers) {
                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    // 获取当前选择的item
                    String select = cashierSpinner.getSelectedItem().toString();
                    TextView textView = (TextView) view;
                    String tv = textView.getText().toString();
                    if (select.equals(tv)) {
                        // spinner的字体颜色
                        textView.setTextColor(getResources().getColor(R.color.dodgerblue));
                    }
                    // spinner的背景颜色
                    textView.setBackgroundColor(getResources().getColor(R.color.spinner_back));

                    return view;
                }
            });
            cashierSpinner.setClickable(false);
        }
    }

    private void initClickListeners() {
        PayTypeClickListener payTypeClickListener = new PayTypeClickListener();
        for (int i = 0; i < channelLayouts.length; i++) {
            // The tag is the array index, so one shared listener per group can find its tile's
            // image and code.
            channelLayouts[i].setTag(i);
            channelLayouts[i].setOnClickListener(payTypeClickListener);
        }

        PayStatusClickListener payStatusClickListener = new PayStatusClickListener();
        for (int i = 0; i < statusLayouts.length; i++) {
            statusLayouts[i].setTag(i);
            statusLayouts[i].setOnClickListener(payStatusClickListener);
        }
    }

    private class PayTypeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            // The tick image's visibility is the selection state. Tapping the selected tile clears
            // the channel filter, while tapping another tile makes it the only selection.
            if (channelImages[index].getVisibility() == View.VISIBLE) {
                channelImages[index].setVisibility(View.INVISIBLE);
                channelLayouts[index].setBackground(getResources().getDrawable(R.drawable.bg_corner_grey_side));
                departmentId = null;
            } else {
                // Single choice: the tapped index turns blue and gets its tick, and every other
                // tile is greyed.
                for (int i = 0; i < channelImages.length; i++) {
                    if (index == i) {
                        channelImages[i].setVisibility(View.VISIBLE);
                        channelLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
                        departmentId = channelCodes[i];
                    } else {
                        channelImages[i].setVisibility(View.INVISIBLE);
                        channelLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_grey_side));
                    }

                }
            }
        }
    }

    private class PayStatusClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            // Same toggle rule as the channel tiles, with payStatus set from statusCodes[i] or
            // cleared to null.
            if (statusImages[index].getVisibility() == View.VISIBLE) {
                statusImages[index].setVisibility(View.INVISIBLE);
                statusLayouts[index].setBackground(getResources().getDrawable(R.drawable.bg_corner_grey_side));
                payStatus = null;
            } else {
                for (int i = 0; i < statusImages.length; i++) {
                    if (index == i ) {
                        statusImages[i].setVisibility(View.VISIBLE);
                        statusLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_bule_side));
                        payStatus = statusCodes[i];
                    } else {
                        statusImages[i].setVisibility(View.INVISIBLE);
                        statusLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_grey_side));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both search buttons share this path. Nothing is returned unless validateQuery passes.
        // selectedCashier is set only through onItemSelected, and the "全部" entry carries an empty
        // id. With none selected (the list did not load) the cashier filter given is sent back.
        switch (v.getId()) {
            case R.id.single_search:
            case R.id.search:
                if (validateQuery()) {
                    Intent intent = new Intent();
                    // "paytype" is always sent empty. The channel goes in "departmentId" instead.
                    intent.putExtra("paytype", "");
                    intent.putExtra("departmentId", departmentId);
                    intent.putExtra("paystatus", payStatus);
                    // The date fields match the views, because the picker callbacks and
                    // resetFilters always set both. validateQuery checks the view text, and these
                    // fields are what get returned.
                    intent.putExtra("paybegin", beginDate);
                    intent.putExtra("payend", endDate);
                    intent.putExtra("payorder", orderInput.getText().toString());
                    intent.putExtra("tradeFlag", flag);
                    intent.putExtra("cashierId", selectedCashier != null ? selectedCashier.id : cashierId);

                    // The caller gets RESULT_OK only after validation passes. The back button ends
                    // the screen without a result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.tv_date_start:
                DialogUtil.showDatePicker(this, new DialogUtil.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        // The picker callback updates the visible text that validateQuery parses
                        // and the field that onClick returns, so the two stay equal.
                        startDateView.setText(date);
                        beginDate = date;
                    }
                });
                break;
            case R.id.tv_date_end:
                DialogUtil.showDatePicker(this, new DialogUtil.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endDateView.setText(date);
                        endDate = date;
                    }
                });
                break;
            case R.id.reset:
                resetFilters();
                break;
            default:
        }

    }

    /**
     * Spinner row model. ArrayAdapter shows toString(), so the row displays the name, while id is
     * what the search result carries.
     */
    class CashierItem {
        public String name;
        public String id;

        public CashierItem(String name, String id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    private void loadCashiers() {
        // Asks the server for the merchant's cashier list, then rebuilds the spinner with "全部"
        // first and selects the entry matching the incoming cashierId. The spinner stays unfilled
        // if the request fails or the response is rejected.
        showLoading();
        // 构造请求参数
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("trans_id", "UserListInfoQry");
            // The merchant id here comes from PayConfig.jsonBody, while the cashier defaults above
            // come from PayConfig.jsonCache.
            jsonBody.put("merId", PayConfig.jsonBody.optString("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonBody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();

                try {
                    JSONObject response = new JSONObject(object.toString());
                    // The list is rebuilt only when handleResponse accepts the response. Otherwise
                    // cashiers stays empty and no adapter is set.
                    if(PayStatusUtil.handleResponse(DiarySearchActivity.this,response.toString())) {
                        try {
                            // A missing "userInfo" gives an empty string, which JSONArray rejects
                            // with a JSONException. The inner catch then leaves the spinner as it
                            // was.
                            JSONArray userInfo = new JSONArray(response.optString("userInfo"));

                            cashiers.clear();
                            // Index 0 is the "全部" (all) entry with an empty id, so choosing it
                            // sends cashierId "" and no cashier filter.
                            cashiers.add(0, new CashierItem("全部", ""));
                            for (int i = 0; i < userInfo.length(); i++) {
                                JSONObject jo = userInfo.getJSONObject(i);
                                CashierItem cashier = new CashierItem(jo.optString("userName", ""),jo.optString("userId", ""));
                                cashiers.add(cashier);
                                // Example: with cashierId "u2" at userInfo index 1, position
                                // becomes 2 because of the leading "全部". A null cashierId matches
                                // neither branch, so the position keeps its earlier value.
                                if("".equals(cashierId)){
                                    cashierPosition = 0;
                                }else if( jo.optString("userId").equals(cashierId)){
                                    cashierPosition = i + 1;
                                }

                            }

                            // A fresh adapter over the rebuilt list, with the same blue highlight
                            // for the selected name as the single-user adapter.
                            cashierSpinner.setAdapter(new ArrayAdapter<CashierItem>(DiarySearchActivity.this, R.layout.spinner_simple_item, cashiers) {
                                @Override
                                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    // 获取当前选择的item
                                    CashierItem select = (CashierItem) cashierSpinner.getSelectedItem();
                                    TextView textView = (TextView) view;
                                    String tv = textView.getText().toString();
                                    if (select.toString().equals(tv)) {
                                        // spinner的字体颜色
                                        textView.setTextColor(getResources().getColor(R.color.dodgerblue));
                                    }
                                    // spinner的背景颜色
                                    textView.setBackgroundColor(getResources().getColor(R.color.spinner_back));

                                    return view;
                                }
                            });
                            // Selecting the remembered position makes the spinner report it
                            // through onItemSelected, which sets selectedCashier.
                            cashierSpinner.setSelection(cashierPosition);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                // Both the loading state and the failure text are shown to the user. The spinner
                // keeps whatever it had.
                DialogUtil.showPrompt(DiarySearchActivity.this, obj.toString(), null);
            }
        });
    }


    /**
     * 重置所有筛选条件
     */
    private void resetFilters() {
        // Clears every filter back to its default: no channel, no status, an empty order number,
        // the last seven days and the first cashier entry.
        payStatus = null;
        // 交易通道置灰
        for (int i = 0; i < channelLayouts.length; i++) {
            channelImages[i].setVisibility(View.INVISIBLE);
            channelLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_grey_side));
        }
        departmentId = null;
        // 交易状态置灰
        for (int i = 0; i < statusLayouts.length; i++) {
            statusImages[i].setVisibility(View.INVISIBLE);
            statusLayouts[i].setBackground(getResources().getDrawable(R.drawable.bg_corner_grey_side));
        }
        // A null text empties the input, so the search sends "" as payorder.
        orderInput.setText(null);
        // 日期默认为一周前
        resetDates();

        startDateView.setText(beginDate);
        endDateView.setText(endDate);

        // Position 0 is "全部" when the list was loaded, or the logged-in user in the single-entry
        // spinner.
        cashierSpinner.setSelection(0);

    }


    private void resetDates() {
        // 默认显示一周内数据
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date becomes the end, and the start is six days earlier, so the range covers
        // seven days including today.
        Calendar cal = Calendar.getInstance();

        endDate = sdf.format(cal.getTime());
        // Lenient Calendar rolls a negative day into the previous month. On the 3rd, for example,
        // day -3 becomes the sixth day before the 3rd, inside the previous month. The "yyyy-MM-dd"
        // format matches what validateQuery parses.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6);
        beginDate = sdf.format(cal.getTime());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Also reached when setSelection or a new adapter changes the choice, not only on user
        // taps.
        selectedCashier = cashiers.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 验证日期
     *
     * @return 日期合法返回true
     */
    private boolean validateQuery() {
        // Checks run in this order: parse both dates, neither may be after now, neither may be
        // earlier than 365 days ago, start may not be after end, end may be at most 30 days after
        // start. Each rejection shows a toast and returns false. The local endDate shadows the
        // field of that name, and the dates are read from the views.
        boolean result = false;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // current includes the time of day, while parsed dates fall at midnight. A start or end of
        // today therefore passes the "not after now" checks.
        Date current = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String start = startDateView.getText().toString();
        String end = endDateView.getText().toString();
        try {
            // Text not in "yyyy-MM-dd", such as an empty date view from a missing intent extra,
            // throws ParseException and lands in the catch below.
            Date startDate = sdf.parse(start);
            Date endDate = sdf.parse(end);
            if (current.before(startDate)) {
                Toast.makeText(DiarySearchActivity.this, "查询日时间不可超过当前时间", Toast.LENGTH_SHORT).show();
            } else {
                if (current.before(endDate)) {
                    Toast.makeText(DiarySearchActivity.this, "查询日时间不可超过当前时间", Toast.LENGTH_SHORT).show();
                } else {
                    cal.setTime(current);
                    // 日期不能早于一年前
                    cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - 365);
                    Date yearBefore = cal.getTime();
                    if (startDate.before(yearBefore) || endDate.before(yearBefore)) {
                        Toast.makeText(DiarySearchActivity.this, "只能查询跨度一周内的数据", Toast.LENGTH_SHORT).show();
                    } else {
                        if (startDate.after(endDate)) {
                            Toast.makeText(DiarySearchActivity.this, "开始日期不能大于结束日期", Toast.LENGTH_SHORT).show();
                        } else {
                            // 查询日期区间不能超过30天
                            cal.setTime(startDate);
                            // Example: a start on the 1st of a 31-day month allows an end up to
                            // the 31st. An end on the next day is after after30Days and is
                            // rejected.
                            cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 30);
                            Date after30Days = cal.getTime();
                            if(endDate.after(after30Days)) {
                                Toast.makeText(DiarySearchActivity.this, "日期区间不能超过30天", Toast.LENGTH_SHORT).show();
                            } else {
                                result = true;
                            }
                        }
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // Any unparsable date shows "日期异常" and leaves result false, so the search does not
            // return.
            Toast.makeText(DiarySearchActivity.this, "日期异常", Toast.LENGTH_SHORT).show();
        }
        return result;

    }
}
