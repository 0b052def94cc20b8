/*
 * Shows payment statistics for the merchant whose merId is held in PayConfig.jsonCache. It has a
 * per-channel summary of amounts and counts over a chosen day or month range, and two local HTML
 * line charts of recent daily and monthly totals. The range is kept in beginDate and endDate as
 * "yyyyMMdd" strings. The day arrows, the day and month pickers, the mode spinner and the range
 * dialog all write these fields, and loadStatistics then sends them. The arrows and pickers check
 * validateDateRange before querying; the spinner and the range dialog do not. loadDayChart and
 * loadMonthChart send their own requests and pass the result to the web pages through the JS
 * bridge handler "refreshChart". A "refresh_data" broadcast reloads all three. Its receiver is
 * registered in initViews and unregistered in onDestroy.
 */
package com.melvitix.payment.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.LoadingFragment;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.view.DateRangeDialog;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.mikephil.charting.charts.PieChart;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsFragment extends LoadingFragment implements View.OnClickListener {
    private List<JSONObject> businessItems = new ArrayList<>();
    private PieChart pieChart;
    private ListView paymentList;
    /**
     * Cleared together with businessItems at the start of each successful summary response.
     */
    private List<JSONObject> paymentItems = new ArrayList<>();
    /**
     * Request format: "yyyyMMdd" strings in beginDate and endDate are produced and parsed with
     * this.
     */
    private DateFormat dayFormat;
    /**
     * Label format "yyyy-MM-dd" shown in dayText, optionally followed by the "(今天)" suffix.
     */
    private DateFormat displayFormat;
    private RelativeLayout dayLayout;
    private LinearLayout monthLayout;
    private TextView beginDateText;
    private TextView endDateText;
    /**
     * Start of the query range as "yyyyMMdd"; initViews sets it to today before the first query,
     * so the empty default is never sent.
     */
    private String beginDate = "";
    /**
     * End of the query range, inclusive; in day mode it always equals beginDate, in month mode it
     * is the last day of the end month.
     */
    private String endDate = "";
    private ImageView questionIcon;
    private View pieTabIndicator;
    private View listTabIndicator;
    private TextView listTabText;
    private TextView pieTabText;
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private LinearLayout pieLayout;
    private ListView businessList;
    private TextView pieDateText;
    private Spinner modeSpinner;
    /**
     * Sent as trans_id by every loadStatistics call here; the shown code never assigns it after
     * this initializer.
     */
    private String transId = "ZFTJ";
    private ImageView preDayIcon;
    private ImageView nextDayIcon;
    private ImageView beginDateIcon;
    private ImageView endDateIcon;
    private TextView dayText;
    private TextView totalAmountText;
    private TextView wxTotalAmountText;
    /**
     * Per-channel running totals, rebuilt from zero on each successful summary response.
     */
    private float wxAmount;
    private TextView wxTotalCountText;
    private int wxCount;
    private TextView alipayTotalAmountText;
    private float alipayAmount;
    private TextView alipayTotalCountText;
    private int alipayCount;
    private TextView qqTotalAmountText;
    private float qqAmount;
    private TextView qqTotalCountText;
    private int qqCount;
    /**
     * jdpay totals have no labels of their own and only show up inside the overall total.
     */
    private float jdpayAmount;
    private int jdpayCount;

    private BridgeWebView dayChart;
    private BridgeWebView monthChart;
    private TextView dayRangeText;
    private TextView monthRangeText;
    private DateRangeDialog dateRangePicker;
    /**
     * Passed to the help dialog; messages with what == 20 reload the summary.
     */
    private final StatisticsFragment.RefreshHandler helpHandler = new StatisticsFragment.RefreshHandler(this);
    /**
     * False until the first applyMonthRange call; that call takes the end month from the begin
     * month instead of reading the end label.
     */
    private Boolean rangeInitialized = false;
    /**
     * Reloads both charts and the summary with a fixed "ZFTJ" transaction id whenever the activity
     * receives a "refresh_data" broadcast.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("refresh_data".equals(intent.getAction())){

                loadDayChart();
                loadMonthChart();
                loadStatistics("ZFTJ");
            }
        }
    };

    public StatisticsFragment() {
    }

    /**
     * initViews must run before loadStatistics, because loadStatistics reads dayText and its
     * callback writes pieDateText, and both are looked up in initViews.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_statistics, container, false);
        initViews(view);
        // initViews has just set beginDate and endDate to today, so the first query covers today
        // only.
        this.loadStatistics(transId);
        dateRangePicker = new DateRangeDialog();
        // Dates from the range dialog are stored as they arrive and queried without
        // validateDateRange.
        dateRangePicker.setListener(new DateRangeDialog.OnDateSelectedListener() {
            @Override
            public void onDatesSelected(String beginDate, String endDate) {
                StatisticsFragment.this.beginDate = beginDate;
                StatisticsFragment.this.endDate = endDate;
                Logger.logError("beginDate", StatisticsFragment.this.beginDate);
                Logger.logError("endDate", StatisticsFragment.this.endDate);
                Logger.logError("Fragment_statistics==trans_id", StatisticsFragment.this.transId);
                StatisticsFragment.this.loadStatistics(StatisticsFragment.this.transId);
            }
        });

        return view;
    }

    /**
     * Looks up all views, sets today as the range, configures both chart web views, wires the
     * click and spinner listeners, and starts both chart requests. The receiver is registered
     * here, so each call needs a matching unregister.
     */
    private void initViews(View view) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_data");
        this.getActivity().registerReceiver(refreshReceiver, filter);
        this.pieDateText = (TextView)view.findViewById(R.id.pie_date);
        this.pieLayout = (LinearLayout)view.findViewById(R.id.pie_ll);
        this.dayFormat = new SimpleDateFormat("yyyyMMdd");
        this.displayFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        this.endDate = this.dayFormat.format(calendar.getTime());
        this.beginDate = this.endDate;
        this.dayLayout = (RelativeLayout)view.findViewById(R.id.ll_according_day);
        this.monthLayout = (LinearLayout)view.findViewById(R.id.ll_according_month);
        this.dayRangeText = (TextView)view.findViewById(R.id.tx_according_day);
        this.monthRangeText = (TextView)view.findViewById(R.id.tx_according_month);
        this.totalAmountText = (TextView)view.findViewById(R.id.total_amount);
        this.wxTotalAmountText = (TextView)view.findViewById(R.id.wx_totalamount);
        this.wxTotalCountText = (TextView)view.findViewById(R.id.wx_totalcount);
        this.alipayTotalAmountText = (TextView)view.findViewById(R.id.zfb_totalamount);
        this.alipayTotalCountText = (TextView)view.findViewById(R.id.zfb_totalcount);
        this.qqTotalAmountText = (TextView)view.findViewById(R.id.qqp_totalamount);
        this.qqTotalCountText = (TextView)view.findViewById(R.id.qqp_totalcount);

        this.dayChart = (BridgeWebView)view.findViewById(R.id.webview_line_day);
        // The page loads asynchronously; data reaches it later through callHandler("refreshChart")
        // once a request returns.
        this.dayChart.loadUrl("file:///android_asset/chart/index_day.html");
        this.dayChart.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.dayChart.getSettings().setJavaScriptEnabled(true);
        this.dayChart.setHorizontalScrollBarEnabled(false);
        this.dayChart.setVerticalScrollBarEnabled(false);
        // Returning true consumes long presses, so the web view gets no long-press handling such
        // as text selection.
        this.dayChart.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });
        this.dayChart.getSettings().setLoadWithOverviewMode(true);
        this.dayChart.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.dayChart.getSettings().setDatabaseEnabled(true);
        this.dayChart.getSettings().setDomStorageEnabled(true);
        this.dayChart.setWebChromeClient(new WebChromeClient());
        this.dayChart.setWebViewClient(new StatisticsFragment.BridgeWebClient(this.dayChart));
        // Returning true only for ACTION_MOVE swallows drags, so the chart cannot be scrolled,
        // while down and up events still reach the page.
        this.dayChart.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        this.monthChart = (BridgeWebView)view.findViewById(R.id.webview_line_month);
        this.monthChart.loadUrl("file:///android_asset/chart/index_month.html");
        this.monthChart.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.monthChart.getSettings().setJavaScriptEnabled(true);
        this.monthChart.setHorizontalScrollBarEnabled(false);
        this.monthChart.setVerticalScrollBarEnabled(false);
        this.monthChart.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });
        this.monthChart.getSettings().setLoadWithOverviewMode(true);
        this.monthChart.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.monthChart.getSettings().setDatabaseEnabled(true);
        this.monthChart.getSettings().setDomStorageEnabled(true);
        this.monthChart.setWebChromeClient(new WebChromeClient());
        this.monthChart.setWebViewClient(new StatisticsFragment.BridgeWebClient(this.monthChart));
        this.monthChart.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        this.pieChart = (PieChart)view.findViewById(R.id.spread_pie_chart);
        this.pieChart.setNoDataText("暂无数据");
        this.businessList = (ListView)view.findViewById(R.id.statistics_business);
        this.paymentList = (ListView)view.findViewById(R.id.statistics_payment);
        this.questionIcon = (ImageView)view.findViewById(R.id.fragament_question);
        this.questionIcon.setOnClickListener(this);
        this.preDayIcon = (ImageView)view.findViewById(R.id.pre_day);
        this.preDayIcon.setOnClickListener(this);
        this.nextDayIcon = (ImageView)view.findViewById(R.id.next_day);
        this.nextDayIcon.setOnClickListener(this);
        // The first day shown is today, so there is no next day to step to.
        this.nextDayIcon.setVisibility(View.INVISIBLE);
        this.dayText = (TextView)view.findViewById(R.id.day);
        this.dayText.setOnClickListener(this);
        this.beginDateText = (TextView)view.findViewById(R.id.beginDate);
        this.beginDateText.setOnClickListener(this);
        this.endDateText = (TextView)view.findViewById(R.id.endDate);
        this.endDateText.setOnClickListener(this);
        this.beginDateIcon = (ImageView)view.findViewById(R.id.beginDateIcon);
        this.beginDateIcon.setOnClickListener(this);
        this.endDateIcon = (ImageView)view.findViewById(R.id.endDateIcon);
        this.endDateIcon.setOnClickListener(this);
        this.modeSpinner = (Spinner)view.findViewById(R.id.sp_cashier);
        // The spinner entries come from R.array.languages; the listener and validateDateRange
        // compare the selected text with "按月" and "按日".
        String[] languages = this.getResources().getStringArray(R.array.languages);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_simple_item, languages) {
            // Highlights the row matching the spinner's current selection and repaints every row's
            // background.
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                String dataString = (String)StatisticsFragment.this.modeSpinner.getSelectedItem();
                TextView sp = (TextView)view;
                if (dataString.equals(sp.getText().toString())) {
                    sp.setTextColor(StatisticsFragment.this.getResources().getColor(R.color.dodgerblue));
                } else {
                    // A recycled row gets back the text colour of spinner_simple_item.
                    sp.setTextColor(0xFF333333);
                }

                sp.setBackgroundColor(StatisticsFragment.this.getResources().getColor(R.color.spinner_back));
                return view;
            }
        };
        this.modeSpinner.setAdapter(adapter);
        this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Month mode is chosen by the clicked row's text; any text other than "按月" gives
                // the day layout.
                if ("按月".equals(((TextView)view).getText().toString())) {
                    StatisticsFragment.this.dayLayout.setVisibility(View.GONE);
                    StatisticsFragment.this.monthLayout.setVisibility(View.VISIBLE);
                    StatisticsFragment.this.monthRangeText.setVisibility(View.VISIBLE);
                    StatisticsFragment.this.dayRangeText.setVisibility(View.GONE);
                    StatisticsFragment.this.monthChart.setVisibility(View.VISIBLE);
                    StatisticsFragment.this.dayChart.setVisibility(View.GONE);
                    // The range is reset before the chart reload. applyMonthRange queries the
                    // summary itself and does not call validateDateRange.
                    applyMonthRange();
                    loadMonthChart();
                } else {
                    StatisticsFragment.this.dayLayout.setVisibility(View.VISIBLE);
                    StatisticsFragment.this.monthLayout.setVisibility(View.GONE);
                    StatisticsFragment.this.monthRangeText.setVisibility(View.GONE);
                    StatisticsFragment.this.dayRangeText.setVisibility(View.VISIBLE);
                    StatisticsFragment.this.monthChart.setVisibility(View.GONE);
                    StatisticsFragment.this.dayChart.setVisibility(View.VISIBLE);
                    applyDayRange();
                    loadDayChart();
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        loadDayChart();
        loadMonthChart();
    }

    /**
     * Each date control updates beginDate and endDate and queries only if validateDateRange
     * passes; the help icon opens a dialog bound to helpHandler.
     */
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.day:
            Date selectedDate;
            try {
                String displayCurrentDate = this.dayText.getText().toString();
                // A label such as "yyyy-MM-dd(今天)" still parses, because DateFormat.parse(String)
                // ignores trailing text after a match; an empty label falls back to now.
                selectedDate = this.displayFormat.parse(displayCurrentDate);
            } catch (ParseException e) {
                selectedDate = Calendar.getInstance().getTime();
            }

            DialogUtil.showDatePickerWithDate(this.getActivity(), selectedDate, new DialogUtil.DateSelectListener() {
                @Override
                public void onDateSelected(String dateString) {
                    Calendar calendar = Calendar.getInstance();
                    String todayDate = StatisticsFragment.this.displayFormat.format(calendar.getTime());

                    try {
                        StatisticsFragment.this.beginDate = StatisticsFragment.this.dayFormat.format(StatisticsFragment.this.displayFormat.parse(dateString));
                        StatisticsFragment.this.endDate = StatisticsFragment.this.beginDate;
                        // The parsed date is midnight, so for today before() is false, since now
                        // is later than midnight; the equals check is what hides the arrow for
                        // today.
                        if (calendar.getTime().before(StatisticsFragment.this.displayFormat.parse(dateString)) || dateString.equals(todayDate)) {
                            StatisticsFragment.this.nextDayIcon.setVisibility(View.GONE);
                        } else {
                            StatisticsFragment.this.nextDayIcon.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The "(今天)" suffix pushes the label past 10 characters, which the next-day
                    // handler and the stepping methods use to detect today.
                    if (dateString.equals(todayDate)) {
                        StatisticsFragment.this.dayText.setText(dateString + "(今天)");
                    } else {
                        StatisticsFragment.this.dayText.setText(dateString);
                    }

                    if (StatisticsFragment.this.validateDateRange()) {
                        StatisticsFragment.this.loadStatistics(StatisticsFragment.this.transId);
                    }

                }
            });
            break;
        case R.id.pre_day:
            // Stepping back always leaves a later day to return to, so the next arrow is shown
            // before moving.
            this.nextDayIcon.setVisibility(View.VISIBLE);
            this.showPreviousDay();
            if (this.validateDateRange()) {
                this.loadStatistics(this.transId);
            }
            break;
        case R.id.next_day:
            this.showNextDay();
            // Read after showNextDay has rewritten the label; a suffixed label means the new day
            // is today, so the arrow is hidden.
            String dayStr = this.dayText.getText().toString();
            if (this.validateDateRange()) {
                this.loadStatistics(this.transId);
            }

            if (dayStr.length() > 10) {
                this.nextDayIcon.setVisibility(View.GONE);
            }
            break;
        case R.id.beginDateIcon:
        case R.id.beginDate:
            Date selectedMonth;
            try {
                String monthStr = this.beginDateText.getText().toString();
                SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
                // The picker opens at the month in the label; an empty or malformed label falls
                // back to now.
                selectedMonth = monthFormat.parse(monthStr);
            } catch (ParseException e) {
                selectedMonth = Calendar.getInstance().getTime();
            }

            DialogUtil.showMonthPicker(this.getActivity(), selectedMonth, new DialogUtil.DateSelectListener() {
                @Override
                public void onDateSelected(String monthString) {
                    StatisticsFragment.this.beginDateText.setText(monthString);

                    try {
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
                        // Parsing "yyyy-MM" gives day 1, so beginDate becomes the first day of the
                        // picked month, such as day 01 of month 03.
                        calendar.setTime(monthFormat.parse(monthString));
                        StatisticsFragment.this.beginDate = StatisticsFragment.this.dayFormat.format(calendar.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (StatisticsFragment.this.validateDateRange()) {
                        StatisticsFragment.this.loadStatistics(StatisticsFragment.this.transId);
                    }

                }
            });
            break;
        case R.id.endDateIcon:
        case R.id.endDate:
            Date selectedEndMonth;
            try {
                String monthStr = this.endDateText.getText().toString();
                SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
                selectedEndMonth = monthFormat.parse(monthStr);
            } catch (ParseException e) {
                selectedEndMonth = Calendar.getInstance().getTime();
            }

            DialogUtil.showMonthPicker(this.getActivity(), selectedEndMonth, new DialogUtil.DateSelectListener() {
                @Override
                public void onDateSelected(String monthString) {
                    // The label is updated before parsing, so it shows the new month even if
                    // parsing fails and endDate keeps its old value.
                    StatisticsFragment.this.endDateText.setText(monthString);

                    try {
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
                        calendar.setTime(monthFormat.parse(monthString));
                        calendar.add(Calendar.MONTH, 1);
                        // Parsing "yyyy-MM" gives day 1, so adding a month and then setting the
                        // day to 0 rolls back to the last day of the picked month. For month 02
                        // this goes to the 1st of 03, then back to the 28th or 29th of 02.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
                        StatisticsFragment.this.endDate = StatisticsFragment.this.dayFormat.format(calendar.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (StatisticsFragment.this.validateDateRange()) {
                        StatisticsFragment.this.loadStatistics(StatisticsFragment.this.transId);
                    }

                }
            });
            break;
        case R.id.fragament_question:
            // RefreshHandler acts only on messages with what == 20; other messages are ignored.
            DialogUtil.showResultDialog(this.getActivity(), this.helpHandler);
        }

    }

    /**
     * Requests the "sixMonthsTJ" series and builds {categories, series} for the month page. The
     * series are counts first, then amounts, each as a "data" array in SendList order. No date
     * range is sent, only the merchant id.
     */
    private void loadMonthChart() {
        showLoading();
        final JSONObject dataJSON = new JSONObject();

        try {
            dataJSON.put("trans_id", "sixMonthsTJ");
            dataJSON.put("bankId", "9999");
            // If merId cannot be read, the JSONException is printed and the request still goes out
            // without sub_mch_id.
            dataJSON.put("sub_mch_id", PayConfig.jsonCache.getString("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PaymentRequester.getInstance(this.getActivity()).sendRequest(PayConfig.payUrl, 0, dataJSON.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();

                try {
                    JSONObject object = new JSONObject(response.toString());
                    // SendList is read only when handleResponse accepts the response; otherwise
                    // the chart keeps its previous data.
                    if (PayStatusUtil.handleResponse(getActivity(), object.toString())) {
                        JSONArray jsonArray = new JSONArray(object.getString("SendList"));

                        JSONObject chart = new JSONObject();
                        JSONArray xAxisData = new JSONArray();
                        JSONArray series = new JSONArray();
                        JSONObject countSeries = new JSONObject();
                        JSONArray countData = new JSONArray();
                        JSONObject amountSeries = new JSONObject();
                        JSONArray amountData = new JSONArray();

                        for(int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject detail = jsonArray.optJSONObject(i);
                            // Characters 4 to 6 of TransDate are the month of a "yyyyMM..." value,
                            // so month 07 becomes "07月"; TransDate must have at least six
                            // characters.
                            xAxisData.put(detail.optString("TransDate").substring(4,6) + "月");
                            countData.put(detail.optInt("TotalCount"));
                            amountData.put(detail.optDouble("TotalAmount"));
                        }

                        countSeries.put("data", countData);
                        amountSeries.put("data", amountData);
                        series.put(countSeries);
                        series.put(amountSeries);
                        chart.put("categories", xAxisData);
                        chart.put("series", series);
                        // No callback is passed, so the page's reply, if any, is ignored.
                        monthChart.callHandler("refreshChart", chart.toString(), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object response) {
                hideLoading();
                // A failed request shows the response text in a prompt; the chart is left
                // unchanged.
                DialogUtil.showPrompt(StatisticsFragment.this.getActivity(), response.toString(), null);
            }
        });
    }

    /**
     * Same flow as loadMonthChart but with "thirtyDaysTJ", sending the series to the day chart
     * page.
     */
    private void loadDayChart() {
        showLoading();
        final JSONObject dataJSON = new JSONObject();

        try {
            dataJSON.put("trans_id", "thirtyDaysTJ");
            dataJSON.put("bankId", "9999");
            dataJSON.put("sub_mch_id", PayConfig.jsonCache.getString("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PaymentRequester.getInstance(this.getActivity()).sendRequest(PayConfig.payUrl, 0, dataJSON.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();

                try {
                    JSONObject object = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), object.toString())) {
                        JSONArray jsonArray = new JSONArray(object.getString("SendList"));

                        JSONObject chart = new JSONObject();
                        JSONArray xAxisData = new JSONArray();
                        JSONArray series = new JSONArray();
                        JSONObject countSeries = new JSONObject();
                        JSONArray countData = new JSONArray();
                        JSONObject amountSeries = new JSONObject();
                        JSONArray amountData = new JSONArray();

                        for(int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject detail = jsonArray.optJSONObject(i);
                            // Characters 5 to 10 keep the "MM-dd" part of a "yyyy-MM-dd"
                            // TransDate; values shorter than 10 characters do not fit this cut.
                            xAxisData.put(detail.optString("TransDate").substring(5,10));
                            countData.put(detail.optInt("TotalCount"));
                            amountData.put(detail.optDouble("TotalAmount"));
                        }

                        countSeries.put("data", countData);
                        amountSeries.put("data", amountData);
                        series.put(countSeries);
                        series.put(amountSeries);
                        chart.put("categories", xAxisData);
                        chart.put("series", series);
                        dayChart.callHandler("refreshChart", chart.toString(), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object response) {
                hideLoading();
                DialogUtil.showPrompt(StatisticsFragment.this.getActivity(), response.toString(), null);
            }
        });
    }


    /**
     * Sends the current range with the given trans_id and sums the returned rows per channel into
     * the summary labels. It also fills an empty day label with today, which happens on the first
     * call from onCreateView.
     */
    private void loadStatistics(String transId) {
        showLoading();
        JSONObject dataJSON = new JSONObject();

        try {
            dataJSON.put("trans_id", transId);
            dataJSON.put("bankId", "9999");
            dataJSON.put("sub_mch_id", PayConfig.jsonCache.getString("merId"));
            dataJSON.put("beginDate", this.beginDate);
            dataJSON.put("endDate", this.endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String dayStr = this.dayText.getText().toString();
        // Only the first call finds the label empty; later calls keep the label that the date
        // controls set.
        if (dayStr == null || dayStr.trim().length() <= 0) {
            Calendar calendar = Calendar.getInstance();
            this.dayText.setText(this.displayFormat.format(calendar.getTime()) + "(今天)");
        }

        PaymentRequester.getInstance(this.getActivity()).sendRequest(PayConfig.payUrl, 0, dataJSON.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // The header uses characters 4 to 8 of each date as MM/dd, so a range from day 01
                // to day 31 of month 03 shows "起止时间：03/01-03/31". It is written on success even
                // before handleResponse is checked.
                StatisticsFragment.this.pieDateText.setText("起止时间：" + StatisticsFragment.this.beginDate.substring(4,6) + "/" + StatisticsFragment.this.beginDate.substring(6,8) + "-" + StatisticsFragment.this.endDate.substring(4,6) + "/" + StatisticsFragment.this.endDate.substring(6,8));
                hideLoading();

                try {
                    JSONObject object = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(StatisticsFragment.this.getActivity(), object.toString())) {
                        Log.v("统计", "--------" + object.toString());
                        JSONArray jsonArray = new JSONArray(object.getString("SendList"));
                        int size = jsonArray.length();

                        // Totals are reset before summing so a new range never adds onto the
                        // previous one.
                        StatisticsFragment.this.businessItems.clear();
                        StatisticsFragment.this.paymentItems.clear();
                        StatisticsFragment.this.wxAmount = 0;
                        StatisticsFragment.this.wxCount = 0;
                        StatisticsFragment.this.alipayAmount = 0;
                        StatisticsFragment.this.alipayCount = 0;
                        StatisticsFragment.this.qqAmount = 0;
                        StatisticsFragment.this.qqCount = 0;
                        StatisticsFragment.this.jdpayAmount = 0;
                        StatisticsFragment.this.jdpayCount = 0;
                        for(int i = 0; i < size; ++i) {
                            // Rows are matched by DepartmentId: "mybank" rows feed the alipay
                            // fields, and rows with other ids are skipped.
                            if ("weixin".equals(jsonArray.getJSONObject(i).getString("DepartmentId"))) {
                                // TotalAmount is read as a string and must parse with
                                // Float.valueOf; a missing value gives "", which throws
                                // NumberFormatException rather than JSONException.
                                StatisticsFragment.this.wxAmount += Float.valueOf(jsonArray.getJSONObject(i).optString("TotalAmount"));
                                StatisticsFragment.this.wxCount += jsonArray.getJSONObject(i).optInt("TotalCount");
                            } else if ("mybank".equals(jsonArray.getJSONObject(i).getString("DepartmentId"))) {
                                StatisticsFragment.this.alipayAmount += Float.valueOf(jsonArray.getJSONObject(i).optString("TotalAmount"));
                                StatisticsFragment.this.alipayCount += jsonArray.getJSONObject(i).optInt("TotalCount");
                            } else if ("qq".equals(jsonArray.getJSONObject(i).getString("DepartmentId"))) {
                                StatisticsFragment.this.qqAmount += Float.valueOf(jsonArray.getJSONObject(i).optString("TotalAmount"));
                                StatisticsFragment.this.qqCount += jsonArray.getJSONObject(i).optInt("TotalCount");
                            } else if ("jdpay".equals(jsonArray.getJSONObject(i).getString("DepartmentId"))) {
                                jdpayAmount += Float.valueOf(jsonArray.getJSONObject(i).optString("TotalAmount"));
                                jdpayCount += jsonArray.getJSONObject(i).optInt("TotalCount");
                            }
                        }

                        // String.format uses the default locale, so the decimal separator follows
                        // the device settings.
                        wxTotalAmountText.setText("¥" + (String.format("%.2f", wxAmount)));
                        wxTotalCountText.setText(wxCount + "笔");
                        alipayTotalAmountText.setText("¥" + (String.format("%.2f", alipayAmount)));
                        alipayTotalCountText.setText(alipayCount + "笔");
                        qqTotalAmountText.setText("¥" + (String.format("%.2f", qqAmount)));
                        qqTotalCountText.setText(qqCount + "笔");
                        // The overall total adds the jdpay amount, which has no label of its own,
                        // and carries no "¥" prefix.
                        totalAmountText.setText(String.format("%.2f", (wxAmount + alipayAmount + qqAmount + jdpayAmount)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object response) {
                hideLoading();
                DialogUtil.showPrompt(StatisticsFragment.this.getActivity(), response.toString(), null);
            }
        });
    }

    /**
     * Moves the day label one day back and sets beginDate and endDate to that day; the caller
     * decides whether to query.
     */
    public void showPreviousDay() {
        String dayStr = this.dayText.getText().toString();
        if (dayStr.length() > 10) {
            // Cutting to 11 characters keeps "yyyy-MM-dd(" and drops the rest of the suffix; parse
            // ignores the leftover "(".
            dayStr = dayStr.substring(0, 11);
        }

        String previousDate = "";
        Calendar calendar = Calendar.getInstance();
        String displayToday = this.displayFormat.format(calendar.getTime());

        try {
            calendar.setTime(this.displayFormat.parse(dayStr));
            // Lenient Calendar turns day 0 into the last day of the previous month, so stepping
            // back from the 1st crosses months and years correctly.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            previousDate = this.displayFormat.format(calendar.getTime());
            this.beginDate = this.dayFormat.format(calendar.getTime());
            this.endDate = this.beginDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If the parse fails, previousDate stays empty, beginDate and endDate keep their old
        // values, and the label shows the current time's date without the suffix.
        if (previousDate.equals(displayToday)) {
            this.dayText.setText(this.displayFormat.format(calendar.getTime()) + "(今天)");
        } else {
            this.dayText.setText(this.displayFormat.format(calendar.getTime()));
        }

    }

    /**
     * Mirror of showPreviousDay, one day forward. The caller hides the next arrow when the result
     * is today.
     */
    public void showNextDay() {
        String dayStr = this.dayText.getText().toString();
        if (dayStr.length() > 10) {
            dayStr = dayStr.substring(0, 11);
        }

        String formatDate = "";
        Calendar calendar = Calendar.getInstance();
        String displayToday = this.displayFormat.format(calendar.getTime());

        try {
            calendar.setTime(this.displayFormat.parse(dayStr));
            // Day 32 is rolled by the lenient Calendar, so day 31 of month 01 plus one becomes day
            // 1 of month 02.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            this.beginDate = this.dayFormat.format(calendar.getTime());
            this.endDate = this.beginDate;
            formatDate = this.displayFormat.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The suffix is added only when the new day is today; onClick then checks the label length
        // to hide the next arrow.
        if (formatDate.equals(displayToday)) {
            this.dayText.setText(this.displayFormat.format(calendar.getTime()) + "(今天)");
        } else {
            this.dayText.setText(this.displayFormat.format(calendar.getTime()));
        }

    }

    /**
     * Returns true only when both dates parse, neither passes the limit for the current mode, and
     * begin is not after end. Each failure shows one toast and returns false.
     */
    private boolean validateDateRange() {
        boolean isValidate = false;
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        Date nowDate = currentTime.getTime();
        Date beginDate = null;
        Date endDate = null;

        try {
            // These locals shadow the string fields; parsed dates are at midnight.
            beginDate = this.dayFormat.parse(this.beginDate);
            endDate = this.dayFormat.parse(this.endDate);
            if ("按日".equals(this.modeSpinner.getSelectedItem())) {
                // Day mode compares midnight dates with now, so today passes and tomorrow fails.
                if (nowDate.before(beginDate)) {
                    Toast.makeText(this.getActivity(), "查询日时间不可超过当前时间", Toast.LENGTH_SHORT).show();
                    return isValidate;
                }

                if (nowDate.before(endDate)) {
                    Toast.makeText(this.getActivity(), "查询日时间不可超过当前时间", Toast.LENGTH_SHORT).show();
                    return isValidate;
                }
            } else if ("按月".equals(this.modeSpinner.getSelectedItem())) {
                // In month mode the limit is the last day of the current month at the current
                // time, so any day in the current month passes and the 1st of next month fails.
                // Setting MONTH past December rolls the year forward, because Calendar is lenient
                // by default; day 0 is the last day of the month before.
                currentTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH) + 1);
                currentTime.set(Calendar.DAY_OF_MONTH, 0);
                Date currentMonth = currentTime.getTime();
                if (currentMonth.before(beginDate)) {
                    Toast.makeText(this.getActivity(), "查询月份不可超过当前月份", Toast.LENGTH_SHORT).show();
                    return isValidate;
                }

                if (currentMonth.before(endDate)) {
                    Toast.makeText(this.getActivity(), "查询月份不可超过当前月份", Toast.LENGTH_SHORT).show();
                    return isValidate;
                }
            }

            // Equal dates pass, so a single-day range is valid.
            if (beginDate.after(endDate)) {
                Toast.makeText(this.getActivity(), "开始日期不能大于结束日期", Toast.LENGTH_SHORT).show();
            } else {
                isValidate = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(this.getActivity(), "日期异常", Toast.LENGTH_SHORT).show();
        }

        return isValidate;
    }


    /**
     * Sets month mode's range from the labels: begin is the first day of the begin month, and end
     * is the last day of the end month. Both labels are rewritten and the summary is queried
     * without validateDateRange.
     */
    private void applyMonthRange() {
        Date selectedStart;
        try {
            String startMonth = this.beginDateText.getText().toString();
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
            selectedStart = monthFormat.parse(startMonth);
        } catch (ParseException e) {
            // On the first switch the begin label is empty, so the range starts in the current
            // month.
            selectedStart = Calendar.getInstance().getTime();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedStart);
        // The parsed month already starts on day 1; this matters for the fallback, which carries
        // today's day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        beginDate = this.dayFormat.format(calendar.getTime());
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        beginDateText.setText(monthFormat.format(calendar.getTime()));
        Date selectedEnd;
        // on the first switch to month mode the end month defaults to the begin month
        if(!rangeInitialized){
            // The calendar still holds the begin month, so on this first pass the range covers
            // exactly one whole month.
            rangeInitialized = true;
        }else{
            try {
                String endMonth = this.endDateText.getText().toString();
                monthFormat = new SimpleDateFormat("yyyy-MM");
                selectedEnd = monthFormat.parse(endMonth);
            } catch (ParseException e) {
                selectedEnd = Calendar.getInstance().getTime();
            }
            // Later switches keep the end month the user picked, falling back to the current month
            // if the label does not parse.
            calendar.setTime(selectedEnd);
        }
        // Same last-day step as the end-month picker: one month forward from day 1, then back one
        // day.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        endDate = this.dayFormat.format(calendar.getTime());
        monthFormat = new SimpleDateFormat("yyyy-MM");
        endDateText.setText(monthFormat.format(calendar.getTime()));
        loadStatistics(transId);
    }

    /**
     * Sets day mode's range to the single day in the day label, suffix ignored by parse, falling
     * back to today, then queries without validateDateRange.
     */
    private void applyDayRange() {
        Date selectedStart;
        try {
            String dayStr = this.dayText.getText().toString();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            selectedStart = dateFormat.parse(dayStr);
        } catch (ParseException e) {
            selectedStart = Calendar.getInstance().getTime();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedStart);
        this.beginDate = this.dayFormat.format(calendar.getTime());
        this.endDate = this.beginDate;
        loadStatistics(transId);
    }

    public void onDestroy() {
        // Pairs with the registration in initViews; getActivity() must still return the host
        // activity here.
        this.getActivity().unregisterReceiver(this.refreshReceiver);
        super.onDestroy();
    }

    /**
     * Static and holding the fragment only weakly, so queued messages do not keep the fragment
     * alive; messages arriving after it is collected are dropped.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<StatisticsFragment> ownerRef;

        private RefreshHandler(StatisticsFragment fragment) {
            this.ownerRef = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            StatisticsFragment fragment = this.ownerRef.get();
            if (fragment != null) {
                switch(msg.what) {
                // Shows the pie layout, hides the business list and the day chart, passes transId
                // to the range dialog, and reloads the summary; it then falls into the empty
                // default.
                case 20:
                    fragment.pieTabText.setTextColor(fragment.getResources().getColor(R.color.dodgerblue));
                    fragment.listTabText.setTextColor(fragment.getResources().getColor(R.color.black));
                    fragment.pieTabIndicator.setVisibility(View.INVISIBLE);
                    fragment.listTabIndicator.setVisibility(View.VISIBLE);
                    fragment.pieLayout.setVisibility(View.VISIBLE);
                    fragment.businessList.setVisibility(View.GONE);
                    fragment.dayChart.setVisibility(View.GONE);
                    fragment.dateRangePicker.setType(fragment.transId);
                    fragment.loadStatistics(fragment.transId);
                default:
                    break;
                }
            }

        }
    }

    /**
     * Adds nothing to BridgeWebViewClient; it exists to hand each chart's web view to that client,
     * which the JsBridge library uses to deliver callHandler messages.
     */
    private class BridgeWebClient extends BridgeWebViewClient {
        public BridgeWebClient(BridgeWebView webView) {
            super(webView);
        }

    }
}
