/*
 * Shows the last screen of the reset flow. Its button reads "return to refund screen" when
 * activity.resetType is "payback" and "return to login screen" otherwise. Either way, a click
 * finishes the host activity.
 */
package com.melvitix.payment.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.ResetPasswordActivity;

public class ResetPasswordResultFragment extends Fragment implements View.OnClickListener {
	private Button returnButton;

	private ResetPasswordActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_reset_password_result, container, false);
		// The host must be a ResetPasswordActivity; its resetType is read in initViews to pick the
		// button label.
		activity = (ResetPasswordActivity) getActivity();
		initViews(view);
		return view;
	}

	public void initViews(View view) {
		returnButton = (Button) view.findViewById(R.id.return_login);
		if ("payback".equals(activity.resetType)) {
			returnButton.setText("返回退款界面");
		} else {
			returnButton.setText("返回登录界面");
		}
		returnButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.return_login) {
			getActivity().finish();
		}
	}
}
