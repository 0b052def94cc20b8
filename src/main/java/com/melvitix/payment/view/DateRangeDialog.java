/*
 * Lets the user pick a start and an end date, checks the range, and hands the dates to an
 * OnDateSelectedListener as yyyyMMdd strings. The two text views hold the chosen dates.
 * DialogUtil's pickers write into them, and validateDates parses them back with dateFormat, so
 * validation relies on onCreateView having run first. The allowed span depends on type.
 */
package com.melvitix.payment.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.payment.R;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.util.DialogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends DialogFragment implements View.OnClickListener{

    private TextView startDateView;
    private TextView endDateView;
    private Button positiveButton;
    private Button negativeButton;

    private DateFormat dateFormat;

    private String startDate;
    private String endDate;
    /**
     * "JYTJ" allows an end at most 7 days after the start and "ZFTJ" at most 30; any other value
     * skips this span check, leaving only the checks against today and the one-year limit.
     */
    private String type = "JYTJ";
    

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private OnDateSelectedListener listener;

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // 通过设置style，去除dialog的标题栏
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_white);
        // Back presses and outside touches are ignored, so only the two buttons close the dialog.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // 设置dialog的宽度= 屏幕宽度*80%
        WindowManager.LayoutParams params =
                getDialog().getWindow().getAttributes();
        // Integer math multiplies first: 1080 px gives 1080 * 8 / 10 = 864 px.
        params.width = dm.widthPixels * 8 / 10;
        getDialog().getWindow().setAttributes(params);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dateselectdiaolog, null);
        startDateView = (TextView) view.findViewById(R.id.dialog_startdate);
        endDateView = (TextView) view.findViewById(R.id.dialog_enddate);

        positiveButton = (Button) view.findViewById(R.id.btnPositive);
        negativeButton = (Button) view.findViewById(R.id.btnNegative);
        // init listeners
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // The dates shown in the text views use this pattern, and validateDates parses them back
        // with it.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        endDate = dateFormat.format(c.getTime());
        // Start defaults to six days before today, so the default range covers seven days counting
        // both ends; adding on DAY_OF_YEAR also crosses a year boundary correctly.
        c.add(Calendar.DAY_OF_YEAR, -6);
        startDate = dateFormat.format(c.getTime());

        endDateView.setText(endDate);
        startDateView.setText(startDate);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_startdate:
                DialogUtil.showDatePicker(getActivity(), new DialogUtil.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startDateView.setText(date);
                    }
                });
                break;
            case R.id.dialog_enddate:
                DialogUtil.showDatePicker(getActivity(), new DialogUtil.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endDateView.setText(date);
                    }
                });
                break;
            case R.id.btnNegative:
                // Cancelling closes the dialog without calling the listener.
                this.getDialog().cancel();
                break;
            case R.id.btnPositive:
                if (validateDates()) {
                    if (listener != null) {
                        // Dashes are stripped, so yyyy-MM-dd becomes yyyyMMdd. The dialog closes
                        // only after validation passes; on failure it stays open and a toast
                        // explains why.
                        listener.onDatesSelected(startDateView.getText().toString().replace("-", ""), endDateView.getText()
                                .toString().replace("-", ""));
                    }
                    this.getDialog().cancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its toast and returns false. today
     * is the current moment, while parsed dates are at midnight, so today's own date passes the
     * "not after today" checks.
     */
    private boolean validateDates() {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        String startDateStr = startDateView.getText().toString();
        String endDateStr = endDateView.getText().toString();
        boolean flag = true;
        try {
            Date startDateDt = dateFormat.parse(startDateStr);
            Date endDateDt = dateFormat.parse(endDateStr);
            if (today.before(startDateDt)) {
                Toast.makeText(getActivity(), "查询日期不可超过当日", Toast.LENGTH_SHORT).show();
                flag = false;
            } else if (today.before(endDateDt)) {
                Toast.makeText(getActivity(), "查询日期不可超过当日", Toast.LENGTH_SHORT).show();
                flag = false;
            } else if (startDateDt.after(endDateDt)) {
                Toast.makeText(getActivity(), "开始日期不能大于结束日期", Toast.LENGTH_SHORT).show();
                flag = false;
            } else{
            	//根据不同类型，校验查询跨度不同
            	calendar.setTime(startDateDt);
                // The type is sent to the error log as a trace, not as an error.
                Logger.logError("trans_id",type);
            	if("JYTJ".equals(this.getType())){
            		// The calendar is lenient, so a day past the end of the year rolls into the
            		// next year, for example day 362 + 7 becomes early January. An end exactly
            		// seven days after the start is not after this limit and passes.
            		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+7);
            		if(endDateDt.after(calendar.getTime())){
            			flag = false;
            			Toast.makeText(getActivity(), "日期区间不能超过7天", Toast.LENGTH_SHORT).show();
            			return flag;
            		}
            	}else if("ZFTJ".equals(this.getType())){
            		// The same limit as above, with a span of 30 days.
            		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+30);
            		if(endDateDt.after(calendar.getTime())){
            			flag = false;
            			Toast.makeText(getActivity(), "日期区间不能超过30天", Toast.LENGTH_SHORT).show();
            			return flag;
            		}
            	}
            	//还原
            	calendar.setTime(today);
            	//查跨度只能为一年
            	calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)-365);
            	Logger.logError("calendar.getTime()=", calendar.getTime()+"");
            	// A start or end earlier than this moment 365 days ago fails.
            	if(startDateDt.before(calendar.getTime())
            			||endDateDt.before(calendar.getTime())){
            		flag = false;
            		Toast.makeText(getActivity(), "只能查询跨度一周内的数据", Toast.LENGTH_SHORT).show();
            	}
            }
        } catch (ParseException e) {
            e.printStackTrace();
            flag = false;
            Toast.makeText(getActivity(), "日期异常", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * Receives both dates as yyyyMMdd strings, only after they pass validation.
     */
    public interface OnDateSelectedListener {
        void onDatesSelected(String startDate, String endDate);
    }
}
