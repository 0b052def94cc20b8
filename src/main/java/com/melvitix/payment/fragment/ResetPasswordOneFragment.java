/*
 * Runs the first step of the password-reset flow hosted by ResetPasswordActivity. The user enters
 * a phone or login name, asks for an SMS code, types the code and moves on. sendSmsCode sends an
 * SMSSend request and, on an accepted response, stores the phone in activity.accountValue.
 * validateInput stores the typed code in activity.verifyValue, and ResetPasswordTwoFragment later
 * sends both fields.
 */
package com.melvitix.payment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.LoadingFragment;
import com.melvitix.payment.ui.ResetPasswordActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.view.SMSAuthCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordOneFragment extends LoadingFragment implements View.OnClickListener {
	private EditText phoneEdit, smsCodeEdit;
	private Button nextButton;
	private SMSAuthCode smsAuthCode;

	private ResetPasswordActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_reset_password_one, container, false);
		// The host must be a ResetPasswordActivity, or this cast throws ClassCastException; the
		// reference is kept to share accountValue and verifyValue and to switch fragments.
		activity = (ResetPasswordActivity) getActivity();
		initViews(view);
		return view;
	}

	/**
	 * 初始化控件
	 */
	public void initViews(View view) {
		phoneEdit = (EditText) view.findViewById(R.id.phone);
		smsCodeEdit = (EditText) view.findViewById(R.id.smsCode);
		nextButton = (Button) view.findViewById(R.id.button_next);
		nextButton.setOnClickListener(this);

		smsAuthCode = (SMSAuthCode) view.findViewById(R.id.btn_captcha);
		smsAuthCode.setOnGetSms(new SMSAuthCode.GetSmsListener() {
			@Override
			public void onGetSms() {
				// An empty phone field shows a prompt and neither starts the countdown nor sends a
				// request.
				if ("".equals(phoneEdit.getText().toString())) {
					DialogUtil.showPrompt(getActivity(), "登录名不能为空", null);
				} else {
					// The timer starts before the request, so it keeps running even if the SMS
					// request later fails.
					smsAuthCode.startTimer();
					sendSmsCode();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_next:
			if (validateInput()) {
				// Step two sends activity.accountValue, the phone captured when the SMS request
				// succeeded, rather than reading phoneEdit again.
				activity.showFragment(new ResetPasswordTwoFragment());
			}
			break;
		}
	}

	/**
	 * 检验用户输入信息
	 */
	public boolean validateInput() {
		boolean passed = false;
		if ("".equals(phoneEdit.getText().toString())) {
			DialogUtil.showPrompt(getActivity(), "登录名不能为空", null);
		} else if ("".equals(smsCodeEdit.getText().toString())) {
			DialogUtil.showPrompt(getActivity(), "验证码不能为空", null);
		} else if (smsCodeEdit.getText().toString().length() != 6) {
			DialogUtil.showPrompt(getActivity(), "请输入6位验证码", null);
		} else {
			// 验证码由服务器在第二步（ForgetPasswd 的 inputMsg）核对
			activity.verifyValue = smsCodeEdit.getText().toString();
			passed = true;
		}
		return passed;
	}

	/**
	 * 获取短信验证码
	 */
	private void sendSmsCode() {
		showLoading();
		JSONObject json = new JSONObject();
		try {
			json.put("trans_id", "SMSSend");
			json.put("userPhone", phoneEdit.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PaymentRequester.getInstance(getActivity()).sendRequestDefaultKey(PayConfig.payUrl, 0, json.toString(), new PaymentRequester.ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				hideLoading();
				try {
					JSONObject json = new JSONObject(obj.toString());
					if (PayStatusUtil.handleResponse(getActivity(), json.toString())) {
						// The phone is read from the field when the response arrives, not when the
						// request was sent.
						activity.accountValue = phoneEdit.getText().toString();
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
}
