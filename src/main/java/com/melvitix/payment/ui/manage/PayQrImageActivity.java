/*
 * Displays a QR image built from the code_url extra, together with the amount and the channel name
 * taken from the launching intent, and polls the server for the status of that trade. A Timer
 * thread posts messages to a static Handler on the main thread, and the handler either calls
 * queryPaymentStatus or cancels the timer. The query callbacks open PaymentDetailsActivity on
 * success and stop polling on the listed failure states. onDestroy cancels the timer so no further
 * ticks are posted.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.ui.PaymentDetailsActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.zxing.encoding.QrEncoder;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a payment QR code and polls the trade status until it succeeds or fails, or the polling
 * window ends.
 */
public class PayQrImageActivity extends BaseActivity implements View.OnClickListener {

	private String titleText = "收款";
	private ImageView qrImageView;
	private String codeUrl;
	private TextView amountView;
	private String amount;
	private TextView tipsView;
	private String outTradeNo;
	private String departmentId;
	private Timer timer;
	/**
	 * Read and incremented only inside the TimerTask, on the timer's own thread.
	 */
	private int pollCount = 0;
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there and
	 * queries can touch views. Holding the activity through a WeakReference lets a finished
	 * activity be collected while messages are still pending.
	 */
	private final PayQrImageHandler handler = new PayQrImageHandler(this);

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_qr_image);
		initTitleBar(titleText);
		Intent intent = getIntent();
		codeUrl = intent.getStringExtra("code_url");
		outTradeNo = intent.getStringExtra("out_trade_no");
		amount = intent.getStringExtra("amount");
		departmentId = intent.getStringExtra("departmentId");

		initViews();

		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The first tick runs at 10 s and then one runs every 10 s. Ticks at 10, 20, 30,
				// 40 and 50 s each post message 17 and trigger a query; the sixth tick, at 60 s,
				// posts 18, which cancels the timer.
				if (pollCount < 5) {
					handler.sendEmptyMessage(17);
					pollCount++;
				}else {
					handler.sendEmptyMessage(18);
				}
			}
		};
		timer.schedule(task, 10 * 1000, 10 * 1000);
	}

	private void initViews() {
		amountView = (TextView)findViewById(R.id.tv_amount);
		amountView.setText("￥" + amount);
		tipsView = (TextView)findViewById(R.id.tv);
		tipsView.setText("请使用" + departmentId + "扫一扫进行支付");
		qrImageView = (ImageView)findViewById(R.id.qrscanImage);
		Bitmap bitmap = QrEncoder.createQrBitmap(this, codeUrl);
		qrImageView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Static, so it holds no implicit reference to the activity. Message 17 means query now and 18
	 * means stop polling; messages that arrive after the activity has been collected are dropped.
	 */
	private static class PayQrImageHandler extends Handler {
		private final WeakReference<PayQrImageActivity> activityRef;
		private PayQrImageHandler(PayQrImageActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PayQrImageActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 17:
					activity.queryPaymentStatus();
					break;
				case 18:
					activity.timer.cancel();
					break;
				}
			}
		}
	}

	private void queryPaymentStatus() {
		showLoading();
		JSONObject object = new JSONObject();
		try {
			object.put("trans_id", "TPCX");
			// getString throws if merId is missing; the exception is only logged, and the request
			// is still sent without sub_mch_id.
			object.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
			object.put("out_trade_no", outTradeNo);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl,
				0, object.toString(),
				new PaymentRequester.ResultCallback() {

					@Override
					public void onSuccess(Object data) {
						hideLoading();

						try {
							JSONObject responseObject = new JSONObject(data.toString());

							String returnCode = responseObject.getString("ReturnCode");
							// These codes mean the trade is not found yet, so the reply is ignored
							// and the next timer tick queries again.
							if("ACQ.TRADE_NOT_EXIST".equals(returnCode) || "ORDERNOTEXIST".equals(returnCode) || "999998".equals(returnCode)) {
								return;
							}else if("000000".equals(returnCode)) {

								String tradeState = null;
								try {
									tradeState = responseObject.getString("trade_state");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// A trade_state not listed here, or one left null because the key
								// was missing, keeps the timer running, so polling continues.
								if ("SUCCESS".equals(tradeState)) {

									Intent intent = new Intent(PayQrImageActivity.this, PaymentDetailsActivity.class);
									// The whole response is passed to the details screen as a JSON
									// string.
									intent.putExtra("requestData", responseObject.toString());
									startActivity(intent);
									// The timer stops on SUCCESS, and on the failure states below,
									// which show a prompt once.
									timer.cancel();
									finish();

								} else if ("REFUND".equals(tradeState)) {
									DialogUtil.showPrompt(PayQrImageActivity.this, "支付失败", null);
									timer.cancel();
								} else if ("CLOSED".equals(tradeState)) {
									DialogUtil.showPrompt(PayQrImageActivity.this, "支付失败", null);
									timer.cancel();
								}else if ("REVOKED".equals(tradeState)) {
									DialogUtil.showPrompt(PayQrImageActivity.this, "支付失败", null);
									timer.cancel();
								}else if ("PAYERROR".equals(tradeState)) {
									DialogUtil.showPrompt(PayQrImageActivity.this, "支付失败", null);
									timer.cancel();
								}

							}else {
								// Any other return code shows ReturnMsg but does not stop the
								// timer, so the prompt can appear again on later ticks.
								String responseMsg = responseObject.getString("ReturnMsg");
								DialogUtil.showPrompt(PayQrImageActivity.this, responseMsg, null);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Object errMsg) {
						hideLoading();

						DialogUtil.showPrompt(PayQrImageActivity.this, errMsg.toString(), null);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops further ticks once the activity ends; calling cancel after an
		// earlier cancel has no effect.
		timer.cancel();
	}

}
