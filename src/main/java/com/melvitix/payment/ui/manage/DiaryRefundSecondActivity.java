/*
 * Shows the result of a refund: the refund number, the amount in yuan and the refund time, all
 * read from Intent extras set by DiaryRefundFirstActivity.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;

import java.math.BigDecimal;

public class DiaryRefundSecondActivity extends BaseActivity {
    private TextView textRefundNo;
    private TextView textRefundFee;
    private TextView textRefundTime;


    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_refund_2);
        initTitleBar("退款详情");
        bindViews();
        Intent intent = getIntent();
        textRefundNo.setText(intent.getStringExtra("refundNo"));
        // Moves the point of the fen two places, so "1250" shows as "¥12.50". A missing
        // refundFee throws.
        textRefundFee.setText("¥"+new BigDecimal(intent.getStringExtra("refundFee")).movePointLeft(2));
        textRefundTime.setText(intent.getStringExtra("trans_datetime"));
    }

    /**
     * Looks up the three text views; initLayout calls this before it sets their text.
     */
    private void bindViews() {
        textRefundNo = (TextView) findViewById(R.id.tv_refundno);
        textRefundFee = (TextView) findViewById(R.id.tv_refundamt);
        textRefundTime = (TextView) findViewById(R.id.tv_refundtime);
    }
}
