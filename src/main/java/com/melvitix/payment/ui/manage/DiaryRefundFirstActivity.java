/*
 * Collects a refund amount and a password for one earlier trade, checks them, and sends a refund
 * request to the payment server over one of three channels. initLayout reads the trade number,
 * paid amount, already-refunded amount, merchant id and channel from the launching Intent and
 * shows what is still refundable. onClick validates the form on submit and hands off to
 * refundByChannel, which picks a request builder by departmentId. Each builder posts the same JSON
 * fields with its own trans_id, and on an accepted response opens DiaryRefundSecondActivity with
 * the refund number, fee and time, then closes this screen.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.ui.ResetPasswordActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryRefundFirstActivity extends BaseActivity implements View.OnClickListener{
    private TextView textTradeNo;
    private TextView textPayAmount;
    private TextView textBackAmount;
    private TextView textRestAmount;
    private EditText editRefundAmount;
    private TextView textRefundAll;
    private EditText editPassword;
    private TextView textForgetPassword;
    private String tradeNo;
    private String cashFee;
    private String alRefundFee;
    /**
     * Paid amount minus the amount already refunded, in yuan; set once in initLayout and reused by
     * the refund-all link.
     */
    private float refundableAmount;
    private String merId;
    /**
     * Channel key that refundByChannel compares with "weixin", "mybank" and "qq".
     */
    private String departmentId;
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_refund_1);
        initTitleBar("退款");
        bindViews();
        Intent intent = getIntent();
        // The caller must supply these extras; if cashFee or alRefundFee is missing or not
        // numeric, Float.valueOf below throws.
        tradeNo = intent.getStringExtra("tradeNo");
        cashFee = intent.getStringExtra("cashFee");
        alRefundFee = intent.getStringExtra("alRefundFee");
        merId = intent.getStringExtra("merId");
        departmentId = intent.getStringExtra("departmentId");
        // Example: cashFee "100.00" and alRefundFee "30.50" give 69.5, which is shown as "69.50" a
        // few lines down.
        refundableAmount = Float.valueOf(cashFee) - Float.valueOf(alRefundFee);

        // The "0.00" pattern keeps two decimals, so a remainder of 5 shows as "5.00".
        DecimalFormat format = new DecimalFormat("0.00");
        textTradeNo.setText(tradeNo);
        textPayAmount.setText(cashFee);
        textBackAmount.setText(alRefundFee);
        textRestAmount.setText("" + format.format(refundableAmount));
    }

    /**
     * Looks up the views and registers this activity as click listener for the clear-password
     * icon, the refund-all link, the submit button and the forget-password link, whose ids onClick
     * switches on.
     */
    private void bindViews() {
        findViewById(R.id.password_delete).setOnClickListener(this);
        textTradeNo = (TextView)findViewById(R.id.tv_tradeno);
        textPayAmount = (TextView) findViewById(R.id.tv_payamt);
        textBackAmount = (TextView) findViewById(R.id.tv_backamt);
        textRestAmount = (TextView) findViewById(R.id.tv_restamt);
        textRefundAll = (TextView) findViewById(R.id.tx_refundall);
        textRefundAll.setOnClickListener(this);
        editRefundAmount = (EditText) findViewById(R.id.et_refundamt);
        editPassword = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.bt_submit).setOnClickListener(this);
        // The view with id main_payback is relabelled and made visible so it serves as the
        // forget-password link.
        textForgetPassword = (TextView) findViewById(R.id.main_payback);
        textForgetPassword.setText("忘记密码");
        textForgetPassword.setVisibility(View.VISIBLE);
        textForgetPassword.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_delete:
                editPassword.setText("");
                break;
            case R.id.tx_refundall:
                DecimalFormat format = new DecimalFormat("0.00");
                // Puts the whole remaining refundable amount into the amount field, with two
                // decimals, so one tap requests a full refund.
                editRefundAmount.setText("" + format.format(refundableAmount));
                break;
            case R.id.bt_submit:
                // The checks run in order and stop at the first failure, each showing its own
                // prompt: empty amount, empty password, malformed amount, amount above the paid
                // amount.
                if ("".equals(editRefundAmount.getText().toString()) || editRefundAmount.getText() == null) {
                    DialogUtil.showPrompt(this, "退款金额不能为空", null);
                } else if ("".equals(editPassword.getText().toString()) || editPassword.getText() == null) {
                    DialogUtil.showPrompt(this, "密码不能为空", null);
                } else if (!editRefundAmount.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
                    DialogUtil.showPrompt(this, "退款金额输入有误，请重新输入", null);
                } else if (Float.valueOf(editRefundAmount.getText().toString()) > Float.valueOf(textPayAmount.getText().toString())) {
                    DialogUtil.showPrompt(this, "退款金额不能大于实际支付金额", null);
                } else {
                    // Reached only when every check passed; the request body is built from the
                    // current field contents.
                    refundByChannel();
                }
                break;
            case R.id.main_payback:
                // Opens the password reset screen with type "payback"; this form stays on the back
                // stack.
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                intent.putExtra("type", "payback");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 微信退款
     */
    private void refundWeixin() {
        // The loading indicator stays up until either callback calls hideLoading.
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            // The three channel methods send identical fields and differ only in this trans_id
            // value.
            jsonObject.put("trans_id", "SQTK");
            // sub_mch_id is the merId extra for this trade, while op_user_id and cashierId come
            // from the cached login data in PayConfig.jsonCache.
            jsonObject.put("sub_mch_id", merId);
            jsonObject.put("out_trade_no", tradeNo);
            jsonObject.put("op_user_id", PayConfig.jsonCache.optString("merId"));
            // Amounts go to the server as whole fen: the yuan value times 100, rounded.
            // Example: "12.50" becomes "1250".
            jsonObject.put("total_fee", String.valueOf(Math.round(Double.valueOf(cashFee) * 100)));
            // The entered amount follows the same rule, so "0.5" becomes "50" and "69.50" becomes
            // "6950".
            jsonObject.put("refund_fee", String.valueOf(Math.round(Double.valueOf(editRefundAmount.getText().toString()) * 100)));
            jsonObject.put("cashierId", PayConfig.jsonCache.optString("userId"));
            jsonObject.put("checkflag", "1");
            jsonObject.put("password", editPassword.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // The flow moves on only when PayStatusUtil.handleResponse returns true for
                    // the response text.
                    if (PayStatusUtil.handleResponse(DiaryRefundFirstActivity.this, jsonObject.toString())) {
                        Intent intent = new Intent(DiaryRefundFirstActivity.this, DiaryRefundSecondActivity.class);
                        intent.putExtra("refundNo", jsonObject.optString("out_refund_no"));
                        // refund_fee is forwarded exactly as the server returned it; the next
                        // screen reads it as fen and shifts it two places to show yuan.
                        intent.putExtra("refundFee", jsonObject.optString("refund_fee"));
                        intent.putExtra("trans_datetime", jsonObject.optString("trans_datetime"));
                        startActivity(intent);
                        // Closing this form means going back from the result screen does not
                        // return to it.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object result) {
                hideLoading();
                // The server's failure text is shown in a prompt and the form keeps its contents,
                // so the user can retry.
                DialogUtil.showPrompt(DiaryRefundFirstActivity.this, result.toString(), null);
            }
        });
    }

    /**
     * mybank 渠道退款
     */
    private void refundMybank() {
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            // Same request shape as refundWeixin, with this channel's trans_id.
            jsonObject.put("trans_id", "ALTK");
            jsonObject.put("sub_mch_id", merId);
            jsonObject.put("out_trade_no", tradeNo);
            jsonObject.put("op_user_id", PayConfig.jsonCache.optString("merId"));
            jsonObject.put("total_fee", String.valueOf(Math.round(Double.valueOf(cashFee) * 100)));
            jsonObject.put("refund_fee", String.valueOf(Math.round(Double.valueOf(editRefundAmount.getText().toString()) * 100)));
            jsonObject.put("cashierId", PayConfig.jsonCache.optString("userId"));
            jsonObject.put("checkflag", "1");
            jsonObject.put("password", editPassword.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (PayStatusUtil.handleResponse(DiaryRefundFirstActivity.this, jsonObject.toString())) {
                        Intent intent = new Intent(DiaryRefundFirstActivity.this, DiaryRefundSecondActivity.class);
                        intent.putExtra("refundNo", jsonObject.optString("out_refund_no"));
                        intent.putExtra("refundFee", jsonObject.optString("refund_fee"));
                        intent.putExtra("trans_datetime", jsonObject.optString("trans_datetime"));
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object result) {
                hideLoading();
                DialogUtil.showPrompt(DiaryRefundFirstActivity.this, result.toString(), null);
            }
        });
    }

    // qq refund
    private void refundQq() {
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            // Same request shape as refundWeixin, with this channel's trans_id.
            jsonObject.put("trans_id", "QQ05");
            jsonObject.put("sub_mch_id", merId);
            jsonObject.put("out_trade_no", tradeNo);
            jsonObject.put("op_user_id", PayConfig.jsonCache.optString("merId"));
            jsonObject.put("total_fee", String.valueOf(Math.round(Double.valueOf(cashFee) * 100)));
            jsonObject.put("refund_fee", String.valueOf(Math.round(Double.valueOf(editRefundAmount.getText().toString()) * 100)));
            jsonObject.put("cashierId", PayConfig.jsonCache.optString("userId"));
            jsonObject.put("checkflag", "1");
            jsonObject.put("password", editPassword.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (PayStatusUtil.handleResponse(DiaryRefundFirstActivity.this, jsonObject.toString())) {
                        Intent intent = new Intent(DiaryRefundFirstActivity.this, DiaryRefundSecondActivity.class);
                        intent.putExtra("refundNo", jsonObject.optString("out_refund_no"));
                        intent.putExtra("refundFee", jsonObject.optString("refund_fee"));
                        intent.putExtra("trans_datetime", jsonObject.optString("trans_datetime"));
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object result) {
                hideLoading();
                DialogUtil.showPrompt(DiaryRefundFirstActivity.this, result.toString(), null);
            }
        });
    }

    /**
     * 根据支付渠道，发送退款请求
     */
    private void refundByChannel() {

        // Any other departmentId, or null, matches no branch: nothing is sent, no loading
        // indicator is shown and no prompt appears.
        if ("weixin".equals(departmentId)) {
            refundWeixin();
        } else if ("mybank".equals(departmentId)) {
            refundMybank();
        } else if ("qq".equals(departmentId)) {
            refundQq();
        }
    }
}
