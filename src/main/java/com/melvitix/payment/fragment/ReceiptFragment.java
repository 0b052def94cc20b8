/*
 * Builds a payment amount from on-screen keys and sends it to the payment server, either as a
 * QR-code order or as a charge against a scanned customer code. Digit keys go through appendDigit
 * into amountBuffer, or into addBuffer as an "a+b" expression after the add key. A watcher on
 * addAmountEdit sums that expression back into amountBuffer and amountEdit, and a watcher on
 * amountEdit enables the scan button for positive amounts. Keys key_13 to key_15 call payNative,
 * payAlipay and payQqQr, while the scan button opens CaptureActivity, whose result
 * handleScanResult routes by prefix to one of three micro-pay methods. Each request goes through
 * PaymentRequester and, when PayStatusUtil accepts the response, opens a QR or details screen;
 * EventBus events can reload voiceFlag, which decides whether a spoken amount follows a micro-pay.
 */
package com.melvitix.payment.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.payment.R;
import com.melvitix.payment.audio.AmountSpeechUtil;
import com.melvitix.payment.audio.AudioIntentService;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.ui.LoadingFragment;
import com.melvitix.payment.ui.PaymentDetailsActivity;
import com.melvitix.payment.ui.manage.PayQrImageActivity;
import com.melvitix.payment.util.DeviceUtil;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.util.ResponseBean;
import com.melvitix.zxing.CaptureActivity;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on LoadingFragment for showLoading and hideLoading. Every request path shows loading
 * before sending and hides it in both callbacks, so the two must stay paired when adding a
 * channel.
 */
public class ReceiptFragment extends LoadingFragment implements View.OnClickListener {
    private TextView titleView;
    private Button barcodeButton;
    private EditText amountEdit;
    private EditText addAmountEdit;
    /**
     * Main amount as typed text, e.g. "12.5". Empty means nothing entered; several paths then
     * display "0.00" instead of the empty buffer.
     */
    private StringBuffer amountBuffer = new StringBuffer();
    /**
     * Addition expression such as "12.50+3", edited only while inAddMode is true and shown in
     * addAmountEdit.
     */
    private StringBuffer addBuffer = new StringBuffer();
    /**
     * Copy of voice_flag from PayConfig.jsonCache; only the value "0" makes the micro-pay success
     * paths start spoken playback.
     */
    private String voiceFlag;
    /**
     * wechatPrefixes, alipayPrefixes and qqPrefixes do not overlap, so the order in which
     * handleScanResult checks them does not change routing.
     */
    String[] wechatPrefixes = {"10", "11", "12", "13", "14", "15"};
    String[] alipayPrefixes = {"25", "26", "27", "28", "29", "30"};
    String[] qqPrefixes = {"91"};
    String[] unionPrefixes = {"18", "62"};
    /**
     * When true, the digit and backspace keys edit addBuffer instead of amountBuffer; the clear
     * key resets it, and so does backspacing the expression down to one character.
     */
    private Boolean inAddMode = false;   //是否是加法计算模式

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_pay, container, false);
        titleView = (TextView) view.findViewById(R.id.menu_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("收款");
        //条形码按钮
        barcodeButton = (Button) view.findViewById(R.id.main_barcode);
        barcodeButton.setOnClickListener(this);
        //主界面金额
        amountEdit = (EditText) view.findViewById(R.id.et_payamout);
        // The decimal limiter runs on every text change of amountEdit, including the programmatic
        // setText calls made from the keypad and from the sum watcher.
        limitDecimalInput(amountEdit);
        // With TYPE_NULL the system keyboard does not open, so text changes only through the
        // on-screen keys handled in onClick.
        amountEdit.setInputType(InputType.TYPE_NULL); // disable soft input
        amountEdit.setOnClickListener(this);
        addAmountEdit = (EditText) view.findViewById(R.id.et_payamoutadd);
        addAmountEdit.setInputType(InputType.TYPE_NULL); // disable soft input
        addAmountEdit.setOnClickListener(this);
        //条码按钮是否可用
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // setBackground needs API 16, hence the annotation.
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text leaves the button as it was. Otherwise "0." parses to 0 and disables
                // scanning, while "0.5" parses to 0.5 and enables it.
                if (s != null && !"".equals(s.toString())) {
                    if (Double.parseDouble(s.toString()) > 0) {
                        barcodeButton.setBackground(getResources().getDrawable(R.drawable.keyboard_scan_activate));
                        barcodeButton.setClickable(true);
                    } else {
                        barcodeButton.setBackground(getResources().getDrawable(R.drawable.keyboard_scan));
                        barcodeButton.setClickable(false);
                    }
                }
            }
        });

        addAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sums each "+"-separated operand, first removing a trailing dot so "3." counts as
                // 3. For example, "12.50+3." gives 15.50. "12.50+" splits to a single element
                // because split drops trailing empty strings.
                float amount = 0.0f;
                if (s != null && !"".equals(s.toString())) {
                    String addTarget = s.toString();
                    String[] addNumbers = addTarget.split("\\+");
                    for (String addNum : addNumbers) {
                        if (addNum.endsWith(".")) {
                            addNum = addNum.substring(0, addNum.length() - 1);
                        }
                        amount += Float.parseFloat(addNum);
                    }
                }
                String sumStr = String.format("%.2f", amount); //decimal format
                // A zero sum empties amountBuffer and shows "0.00", so the next digit starts a
                // fresh amount instead of appending to "0.00". A non-zero sum replaces
                // amountBuffer with its two-decimal text, e.g. "15.50".
                if (Float.parseFloat(sumStr) == 0) {
                    amountBuffer = new StringBuffer();
                    amountEdit.setText("0.00");
                } else {
                    amountBuffer = new StringBuffer(sumStr);
                    amountEdit.setText(amountBuffer);
                }
            }
        });

        // key_1 to key_9 are digits, key_10 is the dot, key_11 is zero, key_12 is backspace,
        // key_13 to key_15 request QR codes, and key_16 opens a progress dialog.
        view.findViewById(R.id.key_1).setOnClickListener(this);
        view.findViewById(R.id.key_2).setOnClickListener(this);
        view.findViewById(R.id.key_3).setOnClickListener(this);
        view.findViewById(R.id.key_4).setOnClickListener(this);
        view.findViewById(R.id.key_5).setOnClickListener(this);
        view.findViewById(R.id.key_6).setOnClickListener(this);
        view.findViewById(R.id.key_7).setOnClickListener(this);
        view.findViewById(R.id.key_8).setOnClickListener(this);
        view.findViewById(R.id.key_9).setOnClickListener(this);
        view.findViewById(R.id.key_10).setOnClickListener(this);
        view.findViewById(R.id.key_11).setOnClickListener(this);
        view.findViewById(R.id.key_12).setOnClickListener(this);
        view.findViewById(R.id.key_13).setOnClickListener(this);
        view.findViewById(R.id.key_14).setOnClickListener(this);
        view.findViewById(R.id.key_15).setOnClickListener(this);
        view.findViewById(R.id.key_clear).setOnClickListener(this);
        view.findViewById(R.id.key_add).setOnClickListener(this);
        view.findViewById(R.id.key_16).setOnClickListener(this);

        // optString yields an empty string when the key is absent, which leaves spoken playback
        // off.
        voiceFlag = PayConfig.jsonCache.optString("voice_flag");
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is matched by unregister in onDestroy, so events stop reaching a
        // destroyed fragment.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread. Only code 559512 is acted on; every other ResponseBean code is
     * ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResponseBean bean) {
        int code = bean.getCode();
        //收到通知后刷新语音开关
        if (code == 559512) {
            voiceFlag = PayConfig.jsonCache.optString("voice_flag");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the amount field redisplays the raw buffer, replacing a "0.00" placeholder
            // with the typed text.
            case R.id.et_payamout:
                if (amountBuffer != null) {
                    amountEdit.setText(amountBuffer);
                } else {
                    amountEdit.setText("");
                }
                break;
            case R.id.key_1:
                appendDigit("1");
                break;
            case R.id.key_2:
                appendDigit("2");
                break;
            case R.id.key_3:
                appendDigit("3");
                break;
            case R.id.key_4:
                appendDigit("4");
                break;
            case R.id.key_5:
                appendDigit("5");
                break;
            case R.id.key_6:
                appendDigit("6");
                break;
            case R.id.key_7:
                appendDigit("7");
                break;
            case R.id.key_8:
                appendDigit("8");
                break;
            case R.id.key_9:
                appendDigit("9");
                break;
            case R.id.key_10:
                // Append tmp_key_value
                appendDigit(".");
                break;
            case R.id.key_11:
                // Append tmp_key_value
                appendDigit("0");
                break;
            case R.id.key_clear:
                // Clear the inputs
                amountBuffer = new StringBuffer();
                addBuffer = new StringBuffer();
                // Emptying addAmountEdit fires its watcher, which sums the empty text to zero, so
                // amountEdit ends up showing "0.00" and amountBuffer is emptied again.
                addAmountEdit.setText("");
                inAddMode = false;
                break;
            case R.id.key_12:
                // In normal mode a one-character buffer, or "0.", resets to empty with "0.00"
                // shown. Otherwise the last character is dropped, e.g. "12.3" becomes "12.".
                if (!inAddMode) {
                    int len = amountBuffer.length();
                    if (len < 2 || amountBuffer.toString().equals("0.")) {
                        amountBuffer = new StringBuffer("");
                        amountEdit.setText("0.00");
                    } else {
                        amountBuffer.delete(len - 1, len);
                        amountEdit.setText(amountBuffer);
                    }
                } else {
                    // In add mode the last character of the expression is dropped, and the sum
                    // watcher rebuilds the amount, e.g. "12.50+3" becomes "12.50+" and the amount
                    // becomes 12.50. At one character or fewer, add mode is left.
                    int len = addBuffer.length();
                    if (len < 2 || amountBuffer.toString().equals("0.")) {
                        addBuffer.setLength(0);
                        addAmountEdit.setText("");
                        inAddMode = false;
                    } else {
                        addBuffer.delete(len - 1, len);
                        addAmountEdit.setText(addBuffer);
                    }
                }
                break;
            case R.id.key_add:
                if (amountBuffer.length() > 0) {
                    inAddMode = true;
                    // The field and addBuffer both take the amount with two decimals, e.g. "12.5"
                    // gives "12.50+". Setting the field fires its watcher, so amountEdit is
                    // recomputed from the formatted text, and a zero amount empties amountBuffer.
                    // addBuffer is emptied first so repeated presses do not stack operands.
                    String amt = String.format("%.2f", Float.parseFloat(amountBuffer.toString())) + "+";
                    addAmountEdit.setText(amt);
                    addBuffer.setLength(0);
                    addBuffer.append(amt);
                }
                break;
            case R.id.main_barcode: {
                // The check uses the displayed text, not amountBuffer, so it sees the sum produced
                // by the add watcher.
                String amout = amountEdit.getText().toString();
                if ("0.00".equals(amout)) {
                    DialogUtil.showPrompt(getActivity(), "交易金额不能为0元", null);
                } else if (isValidAmount(amout)) {
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    intent.putExtra("peyamout", amout);
                    // The scanner's reply arrives in onActivityResult.
                    startActivityForResult(intent, 100);
                } else {
                    DialogUtil.showPrompt(getActivity(), "收款金额输入有误，请重新输入", null);
                }
                break;
            }
            case R.id.key_13: {
                // Loading is shown before validation, so each rejecting branch must hide it; the
                // valid branch leaves hiding to the request callbacks.
                showLoading();
                String amout = amountEdit.getText().toString();
                if ("0.00".equals(amout)) {
                    hideLoading();
                    DialogUtil.showPrompt(getActivity(), "交易金额不能为0元", null);
                } else if (isValidAmount(amout)) {
                    payNative();
                } else {
                    hideLoading();
                    DialogUtil.showPrompt(getActivity(), "收款金额输入有误，请重新输入", null);
                }
                break;
            }
            case R.id.key_14: {
                // Same validation sequence as key_13, ending in the Alipay QR request.
                showLoading();
                String amout = amountEdit.getText().toString();
                if ("0.00".equals(amout)) {
                    hideLoading();
                    DialogUtil.showPrompt(getActivity(), "交易金额不能为0元", null);
                } else if (isValidAmount(amout)) {
                    payAlipay();
                } else {
                    hideLoading();
                    DialogUtil.showPrompt(getActivity(), "收款金额输入有误，请重新输入", null);
                }
                break;
            }
            case R.id.key_15: {
                // Same validation sequence as key_13, ending in the QQ QR request.
                showLoading();
                String amout = amountEdit.getText().toString();
                if ("0.00".equals(amout)) {
                    hideLoading();
                    DialogUtil.showPrompt(getActivity(), "交易金额不能为0元", null);
                } else if (isValidAmount(amout)) {
                    payQqQr();
                } else {
                    hideLoading();
                    DialogUtil.showPrompt(getActivity(), "收款金额输入有误，请重新输入", null);
                }
                break;
            }
            case R.id.key_16:
                // payHandler receives the dialog's messages, which PayHandler turns into toasts.
                DialogUtil.showProgressDialog(getActivity(), payHandler);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked; requestCode is not compared with 100, so any child activity
        // returning RESULT_OK with a "result" extra is handled as a scanned code.
        switch (resultCode) {
            case Activity.RESULT_OK:
                String result = data.getStringExtra("result");
                // A null or empty result is ignored, so nothing is charged.
                if (!"".equals(result) && result != null) {
                    //按付款码前两位选择支付渠道
                    handleScanResult(result);
                }
                break;
        }
    }

    /**
     * Sends a NATIVE order whose merchant and cashier ids come from PayConfig.jsonBody. A
     * JSONException from a missing key is only printed, and the body built so far is still sent.
     */
    private void payNative() {
        // Converts the displayed yuan text to whole fen for total_fee, rounded to the nearest fen,
        // e.g. "12.50" gives "1250".
        String amount = String.valueOf(Math.round(Double.valueOf(amountEdit.getText().toString()) * 100));
        JSONObject paybody = new JSONObject();
        try {
            paybody.put("trans_id", "TPCP");
            paybody.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
            paybody.put("total_fee", amount);
            paybody.put("trade_type", "NATIVE");
            paybody.put("cashierId", PayConfig.jsonBody.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callbacks hide loading first. On an accepted response, code_url and out_trade_no go
        // to PayQrImageActivity together with a channel label. The amount extra is read from
        // amountEdit when the response arrives, not when the request was sent.
        PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0x00, paybody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
                        Intent intent = new Intent(getActivity(), PayQrImageActivity.class);
                        intent.putExtra("code_url", json.getString("code_url"));
                        intent.putExtra("out_trade_no", json.getString("out_trade_no"));
                        intent.putExtra("amount", amountEdit.getText().toString());
                        intent.putExtra("departmentId", "微信");
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                DialogUtil.showPrompt(getActivity(), obj.toString(), null);
            }
        });
    }

    /**
     * Builds the same request shape as payNative with goods_id added, formed by appending "001" to
     * merId. Math.round absorbs floating error in the fen conversion: "0.29" times 100 is
     * 28.999999999999996, which rounds to 29.
     */
    private void payAlipay() {
        String amount = String.valueOf(Math.round(Double.valueOf(amountEdit.getText().toString()) * 100));
        JSONObject paybody = new JSONObject();
        try {
            paybody.put("trans_id", "ALDM");
            paybody.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
            paybody.put("goods_id", PayConfig.jsonBody.getString("merId") + "001");
            paybody.put("trade_type", "NATIVE");
            paybody.put("total_fee", amount);
            paybody.put("cashierId", PayConfig.jsonBody.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success and failure handling mirrors payNative; only the channel label passed to
        // PayQrImageActivity differs.
        PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0x00, paybody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
                        Intent intent = new Intent(getActivity(), PayQrImageActivity.class);
                        intent.putExtra("code_url", json.getString("code_url"));
                        intent.putExtra("out_trade_no", json.getString("out_trade_no"));
                        intent.putExtra("amount", amountEdit.getText().toString());
                        intent.putExtra("departmentId", "支付宝");
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                DialogUtil.showPrompt(getActivity(), obj.toString(), null);
            }
        });
    }

    /**
     * Builds the same request shape as payNative with its own trans_id, and labels the resulting
     * QR screen as the QQ wallet channel.
     */
    private void payQqQr() {
        String amount = String.valueOf(Math.round(Double.valueOf(amountEdit.getText().toString()) * 100));
        JSONObject paybody = new JSONObject();
        try {
            paybody.put("trans_id", "QQ02");
            paybody.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
            paybody.put("total_fee", amount);
            paybody.put("trade_type", "NATIVE");
            paybody.put("cashierId", PayConfig.jsonBody.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0x00, paybody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
                        Intent intent = new Intent(getActivity(), PayQrImageActivity.class);
                        intent.putExtra("code_url", json.getString("code_url"));
                        intent.putExtra("out_trade_no", json.getString("out_trade_no"));
                        intent.putExtra("amount", amountEdit.getText().toString());
                        intent.putExtra("departmentId", "QQ钱包");
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                DialogUtil.showPrompt(getActivity(), obj.toString(), null);
            }
        });
    }

    /**
     * Charges the scanned code, sent as auth_code. Loading starts here because the scan path
     * through onActivityResult does not show it. On success the full response goes to
     * PaymentDetailsActivity.
     */
    private void payWechatMicro(String number) {
        showLoading();
        String amount = String.valueOf(Math.round(Double.valueOf(amountEdit.getText().toString()) * 100));
        JSONObject paybody = new JSONObject();
        try {
            paybody.put("trans_id", "MPCP");
            paybody.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
            paybody.put("total_fee", amount);
            paybody.put("cashierId", PayConfig.jsonBody.getString("userId"));
            paybody.put("auth_code", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0x00, paybody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
                        Log.d("Fragment_pay", "json=======" + json.toString());
                        Intent intent = new Intent(getActivity(), PaymentDetailsActivity.class);
                        intent.putExtra("requestData", json.toString());
                        Logger.logError("支付成功---", "" + json.toString());
                        startActivity(intent);
                        if ("0".equals(voiceFlag)) { //语音
                            // Converts the returned fen back to yuan for speech, e.g. "1250"
                            // becomes 1250/100 = 12.5, giving "12.5" for AmountSpeechUtil. The
                            // amount spoken is the server's total_fee, not the text in amountEdit.
                            String yuan = String.valueOf(Float.valueOf(json.getString("total_fee")) / 100);
                            String chineseAmount = AmountSpeechUtil.toChineseAmount(yuan);
                            Intent audioIntent = new Intent(getActivity(), AudioIntentService.class);
                            audioIntent.putExtra("amount", chineseAmount);
                            getActivity().startService(audioIntent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                DialogUtil.showPrompt(getActivity(), obj.toString(), null);
            }
        });
    }

    /**
     * Same flow as payWechatMicro, with ChannelType set to "ALI" in the body.
     */
    private void payAlipayMicro(String number) {
        showLoading();
        String amount = String.valueOf(Math.round(Double.valueOf(amountEdit.getText().toString()) * 100));
        JSONObject paybody = new JSONObject();
        try {
            paybody.put("trans_id", "ALBS");
            paybody.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
            paybody.put("total_fee", amount);
            paybody.put("cashierId", PayConfig.jsonBody.getString("userId"));
            paybody.put("ChannelType", "ALI");
            paybody.put("auth_code", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0x00, paybody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
                        Log.d("Fragment_pay", "json=======" + json.toString());
                        Intent intent = new Intent(getActivity(), PaymentDetailsActivity.class);
                        intent.putExtra("requestData", json.toString());
                        Logger.logError("支付宝支付成功---", "" + json.toString());
                        startActivity(intent);
                        if ("0".equals(voiceFlag)) { //语音
                            String yuan = String.valueOf(Float.valueOf(json.getString("total_fee")) / 100);
                            String chineseAmount = AmountSpeechUtil.toChineseAmount(yuan);
                            Intent audioIntent = new Intent(getActivity(), AudioIntentService.class);
                            audioIntent.putExtra("amount", chineseAmount);
                            getActivity().startService(audioIntent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                DialogUtil.showPrompt(getActivity(), obj.toString(), null);
            }
        });
    }

    /**
     * Same flow as payWechatMicro. The body also carries trade_type MICROPAY and the device id
     * from DeviceUtil, and this path writes no debug or error log on success.
     */
    private void payQqMicro(String number) {
        showLoading();
        String amount = String.valueOf(Math.round(Double.valueOf(amountEdit.getText().toString()) * 100));
        JSONObject paybody = new JSONObject();
        try {
            paybody.put("trans_id", "QQ01");
            paybody.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
            paybody.put("total_fee", amount);
            paybody.put("cashierId", PayConfig.jsonBody.getString("userId"));
            paybody.put("trade_type", "MICROPAY");
            paybody.put("auth_code", number);
            paybody.put("device_info", DeviceUtil.getDeviceId(getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0x00, paybody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(obj.toString());
                    if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
                        Intent intent = new Intent(getActivity(), PaymentDetailsActivity.class);
                        intent.putExtra("requestData", json.toString());
                        startActivity(intent);
                        if ("0".equals(voiceFlag)) { //语音
                            String yuan = String.valueOf(Float.valueOf(json.getString("total_fee")) / 100);
                            String chineseAmount = AmountSpeechUtil.toChineseAmount(yuan);
                            Intent audioIntent = new Intent(getActivity(), AudioIntentService.class);
                            audioIntent.putExtra("amount", chineseAmount);
                            getActivity().startService(audioIntent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object obj) {
                hideLoading();
                DialogUtil.showPrompt(getActivity(), obj.toString(), null);
            }
        });
    }


    /**
     * 判断金额字符串是否为整数或至多两位小数
     *
     * @param amount ：String类型金额
     * @return ：是/否
     */
    public boolean isValidAmount(String amount) {
        // Both patterns must match. The second accepts one to ten integer digits without a leading
        // zero, or a single 0, followed by nothing, a bare dot, or a dot with one or two digits.
        // The first requires digits after the separator, so "12." is rejected as a whole.
        // Examples: "15.50" passes, "012" and "1.234" fail. "0.00" would pass, which is why
        // callers test it first.
        String regex = "\\d+(.\\d+)?";
        boolean flag = amount.matches(regex);
        String reg = "^([1-9]\\d{0,9}|0)([.]?|(\\.\\d{1,2})?)$";
        return amount.matches(reg) && flag;
    }

    /**
     * 金额输入框小数位数的限制
     *
     * @param editText ：金额输入框
     */
    public static void limitDecimalInput(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // More than two digits after the dot are cut to two, e.g. "12.345" becomes
                // "12.34". setText re-enters this watcher with the trimmed text, which then passes
                // unchanged, ending the recursion.
                if (charSequence.toString().contains(".")) {
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 2) {
                        charSequence = charSequence.toString().subSequence(0,
                                charSequence.toString().indexOf(".") + 3);
                        editText.setText(charSequence);
                        editText.setSelection(charSequence.length());
                    }
                }
                // A lone dot becomes "0.", with the cursor placed after it.
                if (charSequence.toString().trim().substring(0).equals(".")) {
                    charSequence = "0" + charSequence;
                    editText.setText(charSequence);
                    editText.setSelection(2);
                }

                // A leading zero not followed by a dot reduces the text to "0", e.g. "05" becomes
                // "0". "0.00" keeps its dot and is left alone.
                if (charSequence.toString().startsWith("0")
                        && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        editText.setText(charSequence.subSequence(0, 1));
                        editText.setSelection(1);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 处理数字键按下的逻辑
     *
     * @param tmpKeyValue ：数字键值
     */
    private void appendDigit(String tmpKeyValue) {
        Logger.logDebug("InputLength", "" + amountBuffer.length());
        if (!inAddMode) {
            // A first key of "." or "0" starts the buffer as "0.", so pressing "0" then "5" gives
            // "0.5" and the integer part never begins with zero.
            if (amountBuffer.length() == 0) {
                if (tmpKeyValue.equals(".") || tmpKeyValue.equals("0")) {
                    amountBuffer.append("0.");
                } else {
                    amountBuffer.append(tmpKeyValue);
                }
            } else {
                if (tmpKeyValue.equals(".")) {
                    if (!amountBuffer.toString().contains(".")) {
                        amountBuffer.append(".");
                    }
                } else {
                    if (!amountBuffer.toString().contains(".")) {
                        // The integer part is capped at six digits: after "999999" further digits
                        // are ignored, but a dot is still accepted.
                        if (amountBuffer.length() < 6) {
                            amountBuffer.append(tmpKeyValue);
                        }
                    } else {
                        if (amountBuffer.toString().endsWith(".")) {
                            amountBuffer.append(tmpKeyValue);
                        } else if (amountBuffer.toString().split("\\.")[1].length() < 2) {
                            amountBuffer.append(tmpKeyValue);
                        }
                    }
                }
            }
            // Setting the text fires both amountEdit watchers, updating the scan button and
            // applying the decimal limiter.
            amountEdit.setText(amountBuffer);
        } else {
            if (addBuffer.length() == 0) {
                if (tmpKeyValue.equals(".") || tmpKeyValue.equals("0")) {
                    addBuffer.append("0.");
                } else {
                    addBuffer.append(tmpKeyValue);
                }
            } else {
                // Only the operand after the first "+" is examined. Right after the add key,
                // "12.50+" splits to one element, so the else branch below starts the second
                // operand.
                String[] addNums = addBuffer.toString().split("\\+");
                int addNumLength = addNums.length;
                if (addNumLength > 1) {
                    String secondAddNum = addNums[1];
                    if (secondAddNum.length() == 0) {
                        if (tmpKeyValue.equals(".") || tmpKeyValue.equals("0")) {
                            addBuffer.append("0.");
                        } else {
                            addBuffer.append(tmpKeyValue);
                        }
                    } else {
                        if (tmpKeyValue.equals(".")) {
                            if (!secondAddNum.contains(".")) {
                                addBuffer.append(".");
                            }
                        } else {
                            if (!secondAddNum.contains(".")) {
                                // The limit is on the whole expression, not the operand. With
                                // "12.50+" (six characters) the second operand can grow by seven
                                // characters before the buffer reaches thirteen.
                                if (addBuffer.length() < 13) {
                                    addBuffer.append(tmpKeyValue);
                                }
                            } else {
                                if (secondAddNum.endsWith(".")) {
                                    addBuffer.append(tmpKeyValue);
                                } else if (secondAddNum.split("\\.")[1].length() < 2) {
                                    addBuffer.append(tmpKeyValue);
                                }
                            }
                        }
                    }
                } else {
                    // Starts the second operand, turning a first "0" or "." into "0." as in the
                    // main buffer, e.g. "12.50+" becomes "12.50+0.".
                    if (tmpKeyValue.equals(".") || tmpKeyValue.equals("0")) {
                        addBuffer.append("0.");
                    } else {
                        addBuffer.append(tmpKeyValue);
                    }
                }
            }

            // Setting the text fires the sum watcher, so amountEdit immediately shows the running
            // total, e.g. "12.50+3" shows 15.50.
            addAmountEdit.setText(addBuffer);
        }
    }

    /**
     * 处理扫码结果
     *
     * @param result ：字符串
     */
    private void handleScanResult(String result) {
        String scantype = result.substring(0, 2);
        for (String wechatPrefix : wechatPrefixes) {
            if (wechatPrefix.equals(scantype)) {
                payWechatMicro(result);
                return;
            }
        }
        for (String alipayPrefix : alipayPrefixes) {
            if (alipayPrefix.equals(scantype)) {
                payAlipayMicro(result);
                return;
            }
        }
        for (String qqPrefix : qqPrefixes) {
            if (qqPrefix.equals(scantype)) {
                payQqMicro(result);
                return;
            }
        }
    }

    /**
     * Static with a weak reference, so messages still queued on the handler do not keep the
     * fragment from being collected.
     */
    private static class PayHandler extends Handler {
        // WeakReference to the outer class's instance.
        private final WeakReference<ReceiptFragment> fragmentRef;

        private PayHandler(ReceiptFragment fragment) {
            fragmentRef = new WeakReference<ReceiptFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceiptFragment fragment = fragmentRef.get();
            Toast alter;
            // 0x110 and 0x111 show the same centered toast, offset 400 pixels vertically; other
            // message codes are ignored.
            switch (msg.what) {
                case 0x110:
                    alter = Toast.makeText(fragment.getActivity(), "支付类型暂未开通", Toast.LENGTH_SHORT);
                    alter.setGravity(Gravity.CENTER_HORIZONTAL, 0, 400);
                    alter.show();
                    break;
                case 0x111:
                    alter = Toast.makeText(fragment.getActivity(), "支付类型暂未开通", Toast.LENGTH_SHORT);
                    alter.setGravity(Gravity.CENTER_HORIZONTAL, 0, 400);
                    alter.show();
                    break;
            }
        }
    }

    /**
     * Created along with the fragment and passed to DialogUtil.showProgressDialog by the key_16
     * branch.
     */
    private PayHandler payHandler = new PayHandler(this);

    @Override
    public void onDestroy() {
        // Unregistering here matches the register call in onCreate; without it EventBus would keep
        // a reference to the destroyed fragment.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
