/*
 * Shows one payment's details from the JSON passed in the "requestData" extra and starts a refund
 * from them. Amounts arrive in hundredths and are shown divided by 100. The payment type label
 * comes from DepartmentId and trade_type, and when voice_flag is "0" the total is spoken through
 * the audio service. The refund button passes the order fields to the refund screen and closes
 * this one.
 */
package com.melvitix.payment.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.audio.AmountSpeechUtil;
import com.melvitix.payment.audio.AudioIntentService;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.ui.manage.DiaryRefundFirstActivity;
import com.melvitix.payment.util.PayConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsActivity extends BaseActivity implements View.OnClickListener {
    private String title="收款详情";
    private TextView statusView;
    private TextView amountView;
    private TextView actualAmountView;
    private TextView orderNoView;
    private TextView payTypeView;
    private TextView payDateView;
    private TextView cashierView;
    private TextView paybackView;
    private Button refundButton;
    private String tradeNo;
    private String merId;
    private String departmentId;
    private String cashFee;
    private String refundFee;
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_payment_details);
        initTitleBar(title);
        initViews();
        String strData=getIntent().getStringExtra("requestData");
        Logger.logError("收款详情接收数据---",strData);
        JSONObject jsonObject= null;
        // Fields are read in order, and getString throws on a missing key, so every view after
        // that key stays empty and the voice announcement is skipped.
        try {
            jsonObject = new JSONObject(strData);
            // Float division by 100: "1250" shows as 12.5 and "100" as 1.0.
            amountView.setText(String.valueOf(Float.valueOf(jsonObject.getString("total_fee"))/100));
            // No refund is known here, so the already-refunded amount passed on is always "0".
            refundFee="0";
            actualAmountView.setText(String.valueOf( Float.valueOf(jsonObject.getString("cash_fee"))/100));
            // Kept in the same divided form as shown, for example "12.5", for the refund screen.
            cashFee=String.valueOf( Float.valueOf(jsonObject.getString("cash_fee"))/100);
            cashierView.setText(PayConfig.jsonBody.getString("userName"));
            payDateView.setText(jsonObject.getString("trans_datetime"));
            orderNoView.setText(jsonObject.getString("out_trade_no"));
            tradeNo=jsonObject.getString("out_trade_no");
            // optString gives "" when mer_id is absent instead of throwing.
            merId=jsonObject.optString("mer_id");
            departmentId=jsonObject.getString("DepartmentId");
            // Only weixin, mybank and qq paired with MICROPAY or NATIVE set a label; any other
            // pair leaves the type view blank.
            if("weixin".equals(jsonObject.getString("DepartmentId"))){
                if("MICROPAY".equals(jsonObject.getString("trade_type"))){
                    payTypeView.setText("微信|刷卡支付");
                }else if("NATIVE".equals(jsonObject.getString("trade_type"))){
                    payTypeView.setText("微信|扫码支付");
                }

            }else if("mybank".equals(jsonObject.getString("DepartmentId"))){
                if("MICROPAY".equals(jsonObject.getString("trade_type"))){
                    payTypeView.setText("支付宝|刷卡支付");
                }else if("NATIVE".equals(jsonObject.getString("trade_type"))){
                    payTypeView.setText("支付宝|扫码支付");
                }

            }else if("qq".equals(jsonObject.getString("DepartmentId"))){
                if("MICROPAY".equals(jsonObject.getString("trade_type"))){
                    payTypeView.setText("QQ钱包|刷卡支付");
                }else if("NATIVE".equals(jsonObject.getString("trade_type"))){
                    payTypeView.setText("QQ钱包|扫码支付");
                }


            }
            if("0".equals(PayConfig.jsonCache.optString("voice_flag"))){
                // Converts the same divided total to spoken Chinese text for AudioIntentService.
                String money = AmountSpeechUtil.toChineseAmount(String.valueOf(Float.valueOf(jsonObject.getString("total_fee")) / 100));
                Intent intent=new Intent(this,AudioIntentService.class);
                intent.putExtra("amount",money);
                startService(intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    private void initViews () {
        statusView = (TextView) findViewById(R.id.tv_tradestatus);
        amountView = (TextView) findViewById(R.id.tv_tradeam);
        actualAmountView = (TextView) findViewById(R.id.tv_actualam);
        orderNoView = (TextView) findViewById(R.id.tv_orderno);
        payTypeView = (TextView) findViewById(R.id.tv_paytype);
        payDateView = (TextView) findViewById(R.id.pay_data);
        cashierView = (TextView) findViewById(R.id.cashier_name);
        refundButton = (Button) findViewById(R.id.payment_refund);
        refundButton.setOnClickListener(this);
        paybackView= (TextView) findViewById(R.id.main_payback);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.payment_refund:
                Intent intent=new Intent(this, DiaryRefundFirstActivity.class);
                intent.putExtra("tradeNo",tradeNo);
                intent.putExtra("cashFee",cashFee);
                intent.putExtra("alRefundFee",refundFee);
                intent.putExtra("merId",merId);
                intent.putExtra("departmentId",departmentId);
                startActivity(intent);
                // This screen closes once the refund screen starts, so going back from there skips
                // the details.
                finish();
                break;
            default:
                break;
        }
    }
}
