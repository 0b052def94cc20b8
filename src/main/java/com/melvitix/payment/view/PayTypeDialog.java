/*
 * Offers two payment options as clickable rows. It reports the choice by sending an empty message
 * with a fixed code to the caller's Handler, then closes. onCreate sizes the window to 85% of the
 * display width, centres it and wires both rows to onClick.
 */
package com.melvitix.payment.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melvitix.payment.R;

public class PayTypeDialog extends Dialog implements android.view.View.OnClickListener {

	// 上下文对象
	private Context context;
	// 支付方式选择结果通过此Handler发送
	private Handler handler;

	LinearLayout suningLayout;

	LinearLayout jdLayout;

	/**
	 * The handler must not be null, because each click sends to it without a check.
	 */
	public PayTypeDialog(Context context, Handler handler) {
		super(context, R.style.Theme_Dialog);

		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onClick(View view) {
		// The receiving Handler has to switch on the same message codes used below. The dialog is
		// dismissed only after the message is queued, and other views are ignored.
		switch (view.getId()) {
		case R.id.dialog_suning:
			// 272: 苏宁支付
			handler.sendEmptyMessage(272);
			this.dismiss();
			break;
		case R.id.dialog_jd:
			// 273: 京东支付
			handler.sendEmptyMessage(273);
			this.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paytype_dialog);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = (int) (display.getWidth() * 0.85);
		getWindow().setAttributes(layoutParams);
		getWindow().setGravity(Gravity.CENTER);
		suningLayout = (LinearLayout) findViewById(R.id.dialog_suning);
		jdLayout = (LinearLayout) findViewById(R.id.dialog_jd);
		suningLayout.setOnClickListener(this);
		jdLayout.setOnClickListener(this);
	}

}
