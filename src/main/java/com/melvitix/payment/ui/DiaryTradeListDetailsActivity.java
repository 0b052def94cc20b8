/*
 * Shows one collected payment and offers a refund. initLayout starts a detail query for the order
 * number passed in the Intent, then sets up the title bar and binds the views. The reply callback
 * fills the views and keeps merId, tradeNo, cashFee, alRefundFee and departmentId in fields. The
 * refund button's onClick forwards those fields to the refund screen and closes this one. The
 * trade state picks the icon, the button's visibility and the refunded-total row.
 */
package com.melvitix.payment.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.manage.DiaryRefundFirstActivity;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.view.ConfirmDialog;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收款详情
 * 
 */
public class DiaryTradeListDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private String title = "收款详情";

	// 交易金额
	private TextView payAmountView;
	// 商家号
	private TextView merIdView;
	// 商家名字
	private TextView merNameView;
	// 支付平台
	private TextView payTypeView;
	// 商家订单号
	private TextView orderNoView;
	// 第三方单号
	private TextView thirdNoView;
    // 支付状态
	private TextView payStatusView;
	// 收银员
	private TextView cashierView;
    //交易时间
	private TextView tradeTimeView;
	// 交易详情页面中支付的状态
    private TextView tradeStatusView;
    //已退款金额
    private TextView refundMoneyView; 
    //已退款RelativeLayout 用于隐藏或显示
    private RelativeLayout refundFeeFrame;
    //退款按钮
	private TextView refundButton;

	//支付状态图标
	private ImageView stateImage;

	// 详情View
	private ScrollView detailsScroll;
	
	/**
	 * The fields below are null until a successful reply sets them; onClick passes the ones it
	 * needs to the refund screen.
	 */
	private String merId;
	private String tradeNo;
	private String cashFee;//实际支付金额
	private String alRefundFee;//已退款金额
	private String departmentId;
	private String cashierName;


	@Override
	protected void initLayout() {
		// The request is started before bindViews, and the reply handler writes to the view
		// fields, so it relies on them being bound by the time it runs.
		setContentView(R.layout.activity_tradelist_details);
		 /* 获取传递参数*/
		Intent intent = this.getIntent();
		String transSeqNo = intent.getStringExtra("transSeqNo");
		// 加载交易详情
		loadTradeDetail(transSeqNo);
		// 初始化Titile控件
		initTitleBar(title);		
		// 初始化UI控件
		bindViews();
	}

	/**
	 * 初始化页面控件
	 */
	private void bindViews() {
		stateImage = (ImageView) findViewById(R.id.stateImage);
		payAmountView = (TextView) findViewById(R.id.tv_payamt);
		merIdView = (TextView) findViewById(R.id.tv_merid);
		merNameView = (TextView) findViewById(R.id.tv_mername);
		payTypeView = (TextView) findViewById(R.id.tv_paytype);
		orderNoView = (TextView) findViewById(R.id.tv_orderno);
		thirdNoView = (TextView) findViewById(R.id.tv_thirdno);
		payStatusView = (TextView) findViewById(R.id.tv_paystatus);
		cashierView = (TextView) findViewById(R.id.tv_cashier);
		tradeTimeView = (TextView) findViewById(R.id.tv_tradetime);
		tradeStatusView = (TextView) findViewById(R.id.tradestatus);
		refundMoneyView = (TextView) findViewById(R.id.refund_money);
		refundFeeFrame = (RelativeLayout)findViewById(R.id.alRefundFee1);
		detailsScroll = (ScrollView) findViewById(R.id.tradel_details);
		// The button's visibility starts as the layout sets it; the reply handler changes it by
		// trade state and refund authority.
		refundButton = (TextView) findViewById(R.id.main_payback);
		refundButton.setText("退款");
		refundButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_payback:// 退款
			// cashFee and alRefundFee are sent as formatted yuan strings such as "9.90", not
			// cents. This screen finishes after starting the refund screen.
			Intent intent = new Intent(DiaryTradeListDetailsActivity.this, DiaryRefundFirstActivity.class);
			//把收款详情中的各参数的值传递到退款页面
			intent.putExtra("tradeNo", tradeNo);
			intent.putExtra("cashFee", cashFee);//实际支付金额
			intent.putExtra("alRefundFee", alRefundFee);//已退款金额
			intent.putExtra("merId", merId);
		    intent.putExtra("departmentId", departmentId);
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * 请求交易详情
	 * 
	 * @param tradeNo
	 *            商家订单号
	 */
	private void loadTradeDetail(String tradeNo) {
		showLoading();
		JSONObject params = new JSONObject();
		try {
			    params.put("trans_id", "TPCX");
			    // merId and userId come from the login reply stored in PayConfig.jsonBody. A
			    // missing key throws, is only logged, and the request goes out with the fields put
			    // before it.
			    params.put("sub_mch_id", PayConfig.jsonBody.getString("merId"));
			    params.put("userId", PayConfig.jsonBody.getString("userId"));
			    params.put("out_trade_no", tradeNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PaymentRequester.getInstance(DiaryTradeListDetailsActivity.this)
				.sendRequest(PayConfig.payUrl, 0, params.toString(),
						new PaymentRequester.ResultCallback() {

							@Override
							public void onSuccess(Object obj) {
								hideLoading();
								JSONObject jsonResp;
								try {
									jsonResp = new JSONObject(obj.toString());
									if ("000000".equals(jsonResp
											.optString("ReturnCode"))) {
										// Only ReturnCode "000000" reaches this branch; any other
										// value goes to the prompt that closes the page.
										detailsScroll.setVisibility(View.VISIBLE);
										DecimalFormat decimalFormater = new DecimalFormat(
												"0.00");
										
										//实际支付金额
										cashFee = decimalFormater
												.format(Float.valueOf(jsonResp
														.optString("cash_fee"))
														/ 100.0F);
                                          //退款金额
										alRefundFee = decimalFormater
												.format(Float.valueOf(jsonResp
														.optString("already_refund_amt"))
														/ 100.0F);
										//收款金额
										payAmountView.setText(decimalFormater
												.format(Float.valueOf(jsonResp
														.optString("total_fee"))
														/ 100.0F));
										//退款金额	
										refundMoneyView.setText(alRefundFee+"元");									
										//商家号
										merId = jsonResp.optString("mer_id");
										merIdView.setText(merId);
										//商家名称
										merNameView.setText(jsonResp.optString("mer_name"));									
										//商家订单号
										DiaryTradeListDetailsActivity.this.tradeNo = jsonResp.optString("out_trade_no");
										orderNoView.setText(DiaryTradeListDetailsActivity.this.tradeNo);
										//第三方单号
										thirdNoView.setText(jsonResp
												.optString("transaction_id"));
									    //支付平台  低部填写退款金额时，需要用到
									    departmentId = jsonResp.optString("DepartmentId");
									    	if("weixin".equals(departmentId)){//微信
												payTypeView.setText("微信|"+PayStatusUtil.getTradeTypeText(jsonResp.optString("trade_type")));
											}else if("mybank".equals(departmentId)){//支付宝
												payTypeView.setText("支付宝|"+PayStatusUtil.getTradeTypeText(jsonResp.optString("trade_type")));
											}else if("qq".equals(departmentId)){//QQ
												payTypeView.setText("QQ钱包|"+PayStatusUtil.getTradeTypeText(jsonResp.optString("trade_type")));
											}
									    //支付状态
										payStatusView.setText(PayStatusUtil.getTradeStateText(jsonResp
												.optString("trade_state")));
									    //支付状态中第二个支付状态
									    tradeStatusView.setText(PayStatusUtil.getTradeStateText(jsonResp
												.optString("trade_state")));
										
										// SUCCESS, SUBREFUND and ALLREFUND count as paid and show
										// the success icon. The button appears only when
										// refundAuthority is "0" and the state is not ALLREFUND.
										// For example, SUBREFUND with "0" shows it, while
										// ALLREFUND leaves it at its layout visibility.
										if("SUCCESS".equals(jsonResp.optString("trade_state"))||"SUBREFUND".equals(jsonResp.optString("trade_state"))
									    ||"ALLREFUND".equals(jsonResp.optString("trade_state"))){									
											//判断是否显示退款按钮  收款详情页面中支付的状态
											
											stateImage.setImageResource(R.drawable.payment_succeed);
											 //退款权限标识为0且未全额退款时显示退款按钮
											if("0".equals(jsonResp.optString("refundAuthority")) && !"ALLREFUND".equals(jsonResp.optString("trade_state"))){
												refundButton.setVisibility(View.VISIBLE);
											}
										}else{
											// Every other state, including REFUND and an empty
											// value, shows the fail icon and removes the button.
											stateImage.setImageResource(R.drawable.payment_fail);
											refundButton.setVisibility(View.GONE);
										}
										
										// This check is separate from the icon check, so REFUND
										// shows the fail icon and still shows the refunded-total
										// row.
										if("ALLREFUND".equals(jsonResp.optString("trade_state")) || "SUBREFUND".equals(jsonResp.optString("trade_state")) ||"REFUND".equals(jsonResp.optString("trade_state"))  ){
											//退款合计   支付状态
											refundFeeFrame.setVisibility(View.VISIBLE);
										}else{
											//退款合计   支付状态
											refundFeeFrame.setVisibility(View.GONE);
										}
									    
									    //收银员
									    cashierName = jsonResp.optString("cashier_name");
										cashierView.setText(cashierName);
										//交易时间
										tradeTimeView.setText(jsonResp
												.optString("trans_datetime"));

										
									} else {
										// INVISIBLE keeps the layout space. Confirming or
										// cancelling the prompt closes the page.
										detailsScroll
												.setVisibility(View.INVISIBLE);
										DialogUtil.showPrompt(
												DiaryTradeListDetailsActivity.this,
												jsonResp.optString("ReturnMsg"),
												new ConfirmDialog.ConfirmListener() {

													@Override
													public void onConfirm() {
														// 关闭当前界面
														finish();
													}

													@Override
													public void onCancel() {
														// 关闭当前界面
														finish();
													}
												});
									}

								} catch (JSONException e) {
									// A reply that fails to parse is shown raw with no listener,
									// so the page stays open.
									e.printStackTrace();
									// A reply that is no JSON is shown as it came.
									DialogUtil.showPrompt(DiaryTradeListDetailsActivity.this, obj.toString(), null);
								}
								
							}

							@Override
							public void onFailure(Object obj) {
								// A transport failure shows a fixed message and leaves the page
								// open.
								hideLoading();
								DialogUtil
										.showPrompt(
												DiaryTradeListDetailsActivity.this,
												"连接服务器失败",
												null);
							}

						});

	}

}
