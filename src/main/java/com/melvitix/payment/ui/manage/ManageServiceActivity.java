/*
 * Shows customer-service details for the QQ and Weixin channels. initLayout binds six text views,
 * then sends a single QryCustomerService request. When PayStatusUtil.handleResponse accepts the
 * reply, the service time, account number and steps for each channel are copied into the views; a
 * transport failure is shown in a prompt instead.
 */
package com.melvitix.payment.ui.manage;

import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageServiceActivity extends BaseActivity {

	private TextView timeQq;
	private TextView numberQq;
	private TextView stepQq;
	private TextView timeWeixin;
	private TextView numberWeixin;
	private TextView stepWeixin;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_manage_service);
		initTitleBar("联系客服");
		initViews();

		// The request is sent after initViews so the callback finds the text views already bound.
		requestServiceData();
	}

	private void initViews() {
		timeQq = (TextView)findViewById(R.id.time_qq);
		numberQq = (TextView)findViewById(R.id.number_qq);
		stepQq = (TextView)findViewById(R.id.step_qq);
		timeWeixin = (TextView)findViewById(R.id.time_weixin);
		numberWeixin = (TextView)findViewById(R.id.number_weixin);
		stepWeixin = (TextView)findViewById(R.id.step_weixin);
	}

	private void requestServiceData() {
		showLoading();
		JSONObject object = new JSONObject();
		try {
			object.put("trans_id", "QryCustomerService");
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
							// Views are filled only when PayStatusUtil.handleResponse returns
							// true; a missing key comes back from optString as empty text rather
							// than throwing.
							if (PayStatusUtil.handleResponse(ManageServiceActivity.this, responseObject.toString())) {
								timeQq.setText(responseObject.optString("qqServiceTime"));
								numberQq.setText(responseObject.optString("qqCustomerNo"));
								// Steps arrive as one string with | separators, and each separator
								// becomes a line break, so "open app|search|add" shows as three
								// lines.
								stepQq.setText(responseObject.optString("qqStep").replace("|", "\n"));
								timeWeixin.setText(responseObject.optString("wxServiceTime"));
								numberWeixin.setText(responseObject.optString("wxCustomerNo"));
								stepWeixin.setText(responseObject.optString("wxStep").replace("|", "\n"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Object errMsg) {
						hideLoading();

						DialogUtil.showPrompt(ManageServiceActivity.this, errMsg.toString(), null);
					}
				});
	}

}
