/*
 * Runs the second step of the reset flow. It collects a new password twice and validates it
 * locally. It then sends a ForgetPasswd request with the phone and SMS code that
 * ResetPasswordOneFragment stored on the host activity, plus both password fields. An accepted
 * response swaps in ResetPasswordResultFragment; a failure shows the error and stays here.
 */
package com.melvitix.payment.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordTwoFragment extends LoadingFragment implements View.OnClickListener {
	private EditText newPasswordEdit, confirmPasswordEdit;
	private Button submitButton;

	private ResetPasswordActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset_password_two, container, false);
		// The host must be a ResetPasswordActivity, because accountValue and verifyValue are read
		// from it when submitting.
		activity = (ResetPasswordActivity) getActivity();
		initViews(view);
		return view;
	}

	private void initViews(View view) {

		view.findViewById(R.id.newPassword_delete).setOnClickListener(this);
		view.findViewById(R.id.confirmPassword_delete).setOnClickListener(this);

		newPasswordEdit = (EditText) view.findViewById(R.id.newPassword);
		confirmPasswordEdit = (EditText) view.findViewById(R.id.confirmPassword);

		submitButton = (Button) view.findViewById(R.id.password_submit);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_submit:
			if (validateInput()) {
				submitNewPassword();
			}
			break;
		// The two delete buttons only clear their own field and send nothing.
		case R.id.newPassword_delete:
			newPasswordEdit.setText("");
			break;
		case R.id.confirmPassword_delete:
			confirmPasswordEdit.setText("");
			break;
		}
	}

	/**
	 * 检验用户输入信息
	 */
	public boolean validateInput() {
		boolean passed = false;
		// Checks run in order and only the first failure is shown. For example, "abc123" stops at
		// the length check (6 < 8) before the confirm field is looked at.
		if ("".equals(newPasswordEdit.getText().toString())) {
			DialogUtil.showPrompt(getActivity(), "新密码不能为空", null);
		} else if (newPasswordEdit.getText().toString().length() < 8) {
			DialogUtil.showPrompt(getActivity(), "请输入不少于8位数的密码", null);
		} else if ("".equals(confirmPasswordEdit.getText().toString())) {
			DialogUtil.showPrompt(getActivity(), "确认密码不能为空", null);
		} else if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
			DialogUtil.showPrompt(getActivity(), "两次输入的密码不一致", null);
		} else {
			passed = true;
		}
		return passed;
	}

	/**
	 * 提交密码重置请求
	 */
	private void submitNewPassword() {
		showLoading();
		JSONObject json = new JSONObject();
		try {
			json.put("trans_id", "ForgetPasswd");
			json.put("userPhone", activity.accountValue);
			json.put("inputMsg", activity.verifyValue);
			// Both fields are sent, although validation has already made them equal.
			json.put("SetPasswd", newPasswordEdit.getText().toString());
			json.put("ConfirmPasswd", confirmPasswordEdit.getText().toString());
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
						// The replace removes this fragment from container_f, and with no
						// addToBackStack call, Back does not return to this step.
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.container_f, new ResetPasswordResultFragment());
						ft.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Object obj) {
				hideLoading();
				// The failure text carried in obj is shown, and the entered passwords stay in
				// place for a retry.
				DialogUtil.showPrompt(getActivity(), obj.toString(), null);
			}
		});
	}
}
