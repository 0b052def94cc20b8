/*
 * Shows one refund record. initLayout binds the views and sends a query keyed by the refund number
 * passed in the Intent, while the loading dialog is shown. The reply callback fills the views:
 * amounts arrive in cents and are formatted, and the refund status picks the icon, the
 * failure-reason row and the cashier label. A reply with a non-success code hides the details and
 * closes the page after a prompt. A transport failure or a reply that is not JSON only shows a
 * prompt.
 */
package com.melvitix.payment.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.view.ConfirmDialog;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款详情
 * 
 */
public class DiaryRefundListDetailsActivity extends BaseActivity {

	private String title = "退款详情";

	// 退款金额
	private TextView refundAmountView;
	// 支付金额
	private TextView payCashView;
	// 商家号
	private TextView merIdView;
	// 商家名字
	private TextView merNameView;
	// 商家订单号
	private TextView orderNoView;
	//第三方单号
	private TextView thirdNoView;
	//退款单号
	private TextView refundNoView;
	// 支付平台
	private TextView payTypeView;
	// 退款状态
	private TextView refundStatusView;
	// 收银员
	private TextView cashierView;
	// 交易时间
	private TextView tradeTimeView;
	// 退款时间
	private TextView refundTimeView;
	// 交易详情中的支付状态
    private TextView tradeStatusView;
    //详情-收银员
    private TextView refundCashierView;
    //退款失败原因
    private TextView failReasonView;
    /**
     * Stays at its layout visibility unless the refund status in the reply is anything other than
     * SUCCESS.
     */
    private RelativeLayout failReasonFrame;

	//退款状态图标
	private ImageView stateImage;

	// 详情View
	private ScrollView detailsScroll;

	@Override
	protected void initLayout() {
		// The layout must be set first: initTitleBar and bindViews both look up views in it, and
		// the reply handler writes to the bound fields.
		setContentView(R.layout.activity_refundlist_details);
		initTitleBar(title);
		bindViews();
		 /* 获取传递参数*/
		Intent intent = this.getIntent();
		// The "transSeqNo" extra is sent as out_refund_no in the query.
		String transSeqNo = intent.getStringExtra("transSeqNo");
		// 加载退款详情
		loadRefundDetail(transSeqNo);
	}

	/**
	 * 初始化页面控件
	 */
	private void bindViews() {        
		refundAmountView = (TextView) findViewById(R.id.tv_refundamt);
		payCashView = (TextView) findViewById(R.id.tv_paycash);
		merIdView = (TextView) findViewById(R.id.tv_merid);
		merNameView = (TextView) findViewById(R.id.tv_mername);
		payTypeView = (TextView) findViewById(R.id.tv_paytype);
		orderNoView = (TextView) findViewById(R.id.tv_orderno);
		thirdNoView = (TextView) findViewById(R.id.tv_thirdno);
		refundNoView = (TextView) findViewById(R.id.tv_refundno);
		refundStatusView = (TextView) findViewById(R.id.tv_refundstatus);
		cashierView  = (TextView) findViewById(R.id.tv_cashier);
		tradeTimeView= (TextView) findViewById(R.id.tv_tradetime);
		refundTimeView= (TextView) findViewById(R.id.tv_refundtime);
		tradeStatusView= (TextView) findViewById(R.id.tv_tradestatus);
        stateImage = (ImageView)findViewById(R.id.refund_stateImage);
		detailsScroll = (ScrollView) findViewById(R.id.refund_details);
		refundCashierView = (TextView)findViewById(R.id.refund_cashier);
		failReasonView = (TextView) findViewById(R.id.tv_failreason);
		failReasonFrame=  (RelativeLayout)findViewById(R.id.tv_failreason_frame);
	}

	/**
	 * 请求退款详情
	 * 
	 * @param refundNo
	 *            退款单号
	 */
	private void loadRefundDetail(String refundNo) {
		// Both callbacks call hideLoading first, so the dialog closes on every outcome.
		showLoading();
		JSONObject params = new JSONObject();
		try {
			    params.put("trans_id", "TRCX");
			    // merId comes from the login reply stored in PayConfig.jsonBody. If that key is
			    // missing, getString throws, the catch only logs it, and the request still goes
			    // out holding just trans_id.
			    params.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
			    params.put("out_refund_no", refundNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PaymentRequester.getInstance(DiaryRefundListDetailsActivity.this)
				.sendRequest(PayConfig.payUrl, 0, params.toString(),
						new PaymentRequester.ResultCallback() {
							@Override
							public void onSuccess(Object obj) {
								hideLoading();
								JSONObject jsonResp;
								try {
									
									// The reply arrives as an Object; its string form is parsed. A
									// parse error jumps to the JSONException catch below.
									jsonResp = new JSONObject(obj.toString());
									Logger.logError("退款详情成功----",obj.toString());
									// Only ReturnCode "000000" renders the details. Any other
									// code, including a missing one, takes the else branch.
									if ("000000"
											.equals(jsonResp
													.optString("ReturnCode"))) {
										detailsScroll.setVisibility(View.VISIBLE);
										// Amounts are in cents: refund_fee "1250" becomes 1250 /
										// 100 = 12.5, which formats as "12.50".
										DecimalFormat decimalFormater = new DecimalFormat(
												"0.00");
										   //退款金额
										refundAmountView.setText(decimalFormater
												.format(Float.valueOf(jsonResp
														.optString("refund_fee"))
														/ 100.0F));
										  //支付金额
										payCashView.setText(decimalFormater
												.format(Float.valueOf(jsonResp
														.optString("total_fee"))
														/ 100.0F));
										//商家号
										merIdView.setText(jsonResp
												.optString("mer_id"));
										//商家名称
										merNameView.setText(jsonResp
												.optString("mer_name"));
										  //订单号
										orderNoView.setText(jsonResp
												.optString("out_trade_no"));
										  //退款单号
										 refundNoView.setText(jsonResp
												 .optString("out_refund_no"));
										 //第三方订单号
										 thirdNoView.setText(jsonResp
												 .optString("transaction_id"));
										 //支付平台
									     String departmentId = jsonResp.optString("DepartmentId");
									    	// The label is chosen by DepartmentId. Any value other
									    	// than the three listed leaves payTypeView with its
									    	// layout text.
									    	if("weixin".equals(departmentId)){//微信
									    		payTypeView.setText("微信|"+ PayStatusUtil.getTradeTypeText(jsonResp.optString("trade_type")));
											}else if("mybank".equals(departmentId)){//支付宝
												payTypeView.setText("支付宝|"+ PayStatusUtil.getTradeTypeText(jsonResp.optString("trade_type")));
											}else if("qq".equals(departmentId)){//QQ
												payTypeView.setText("QQ钱包|"+ PayStatusUtil.getTradeTypeText(jsonResp.optString("trade_type")));
											}
										//退款状态
										refundStatusView.setText(PayStatusUtil.getRefundStatusText(jsonResp.optString("refund_status")));
									    //支付状态
									    tradeStatusView.setText(PayStatusUtil.getRefundStatusText(jsonResp.optString("refund_status")));
									    //收银员
										cashierView.setText(jsonResp.optString("cashier_name"));
										//交易时间
										tradeTimeView.setText(jsonResp
												.optString("trans_datetime"));
										//退款时间
										refundTimeView.setText(jsonResp
												.optString("refund_datetime"));
										//设置退款状态显示
										if("SUCCESS".equals(jsonResp.optString("refund_status")) ){
											// The check is exact, so SUCCESS is the only status
											// that gets the success icon.
											stateImage.setImageResource(R.drawable.payment_succeed);
										}else{
											// Every other status, including an empty one, gets the
											// fail icon and reveals the failure-reason row filled
											// from trans_returnmsg.
											stateImage.setImageResource(R.drawable.payment_fail);
										    //退款失败原因
										    failReasonFrame.setVisibility(View.VISIBLE);
											failReasonView.setText(jsonResp.optString("trans_returnmsg"));
										}
										//设置退款收银员显示问题
										if("SUCCESS".equals(jsonResp.optString("refund_status"))||"FAIL".equals(jsonResp.optString("refund_status"))
												||"PROCESSING".equals(jsonResp.optString("refund_status"))
												||"CHANGE".equals(jsonResp.optString("refund_status"))){
											 // The four listed statuses label the cashier row as
											 // the refund cashier; any other value uses the plain
											 // cashier label.
											 refundCashierView.setText("退款收银员");
										}else{
											 refundCashierView.setText("收银员");
										}									 
									} else {
										// INVISIBLE hides the details but keeps their layout
										// space. The prompt's confirm and cancel both close the
										// page.
										detailsScroll
												.setVisibility(View.INVISIBLE);
										DialogUtil.showPrompt(
												DiaryRefundListDetailsActivity.this,
												jsonResp.optString("ReturnMsg"),
												new ConfirmDialog.ConfirmListener() {
													@Override
													public void onConfirm() {
														// 关闭当前页面
														finish();
													}

													@Override
													public void onCancel() {
														// 关闭当前页面
														finish();
													}
												});
									}

								} catch (JSONException e) {
									// The raw reply text is shown with no listener, so the page
									// stays open with the details still in their layout state.
									e.printStackTrace();
									// A reply that is no JSON is shown as it came.
									DialogUtil.showPrompt(DiaryRefundListDetailsActivity.this, obj.toString(), null);
								}
								
							}

							@Override
							public void onFailure(Object obj) {
								// A transport failure shows a fixed message. With no listener the
								// page stays open.
								hideLoading();
								DialogUtil
										.showPrompt(
												DiaryRefundListDetailsActivity.this,
												"连接服务器失败！",
												null);
							}

						});

	}

}
