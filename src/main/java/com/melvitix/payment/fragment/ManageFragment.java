/*
 * Builds the merchant management screen. It shows the merchant name and id from
 * PayConfig.jsonBody, the app version, and a voice-reminder toggle driven by voice_flag in
 * PayConfig.jsonCache. Menu rows go through onClick, either straight to another activity or, for
 * cashier management, through a UserInfoQry request whose cashierManage field decides what
 * happens. Toggling voice sends a VOICE02 request, and jsonCache is written only after an accepted
 * response. On rejection or failure the toggle is reset from the cached flag, so the cache stays
 * the reference value the toggle is compared against.
 */
package com.melvitix.payment.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.LoadingFragment;
import com.melvitix.payment.ui.manage.ManageCashierListActivity;
import com.melvitix.payment.ui.manage.ManageInformation;
import com.melvitix.payment.ui.manage.ManagePasswordOneActivity;
import com.melvitix.payment.ui.manage.ManageQrscanImageActivity;
import com.melvitix.payment.ui.manage.ManageServiceActivity;
import com.melvitix.payment.ui2.VersionUtil;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.util.ResponseBean;
import com.melvitix.payment.view.ConfirmDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageFragment extends LoadingFragment implements View.OnClickListener {
	private TextView merNameText;
	private TextView merIdText;
	private TextView versionText;
	/**
	 * Checked stands for voice_flag "0" and unchecked for "1"; getVoiceFlag and initViews both use
	 * this mapping.
	 */
	private ToggleButton audioToggle; // 语音提醒标记

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_manage, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		merNameText = (TextView) view.findViewById(R.id.merName);
		merIdText = (TextView) view.findViewById(R.id.merId);
		merNameText.setText(PayConfig.jsonBody.optString("merName"));
		merIdText.setText(PayConfig.jsonBody.optString("merId"));

		view.findViewById(R.id.manage_Infor1).setOnClickListener(this);
		view.findViewById(R.id.manage_cashier1).setOnClickListener(this);
		view.findViewById(R.id.manage_qrcode1).setOnClickListener(this);
		view.findViewById(R.id.manage_password1).setOnClickListener(this);
		view.findViewById(R.id.manage_marketing1).setOnClickListener(this);
		view.findViewById(R.id.manage_logout).setOnClickListener(this);
		view.findViewById(R.id.manage_service1).setOnClickListener(this);

		versionText = (TextView) view.findViewById(R.id.manage_version4);
		versionText.setText(VersionUtil.getVersionName(getActivity()));
		audioToggle = (ToggleButton) view.findViewById(R.id.tb_audio);
		// A missing key makes optString return "", which falls to the else branch and leaves the
		// toggle unchecked.
		if ("0".equals(PayConfig.jsonCache.optString("voice_flag"))) {
			audioToggle.setChecked(true);
		} else {
			audioToggle.setChecked(false);
		}
		// The listener is attached only after the initial setChecked, so loading the cached state
		// does not trigger a save request.
		audioToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Setting the toggle back to the saved flag after a failed save sends nothing.
				if (!getVoiceFlag(audioToggle).equals(PayConfig.jsonCache.optString("voice_flag"))) saveVoiceFlag();
			}
		});
	}

	/*
	 * 语音开关保存
	 */
	private void saveVoiceFlag() {
		// Both callbacks call hideLoading, so the indicator is cleared whether the request
		// succeeds or fails.
		showLoading();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("trans_id", "VOICE02");
			jsonObject.put("merId", PayConfig.jsonCache.optString("merId"));
			// The flag is read from the toggle when the request is built, so it is the state the
			// user just chose.
			jsonObject.put("voice_flag", getVoiceFlag(audioToggle));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				hideLoading();
				try {
					JSONObject jsonObject = new JSONObject(obj.toString());
					// handleResponse returning true is treated as an accepted save; false sends
					// control to the revert branch.
					if (PayStatusUtil.handleResponse(getActivity(), jsonObject.toString())) {
						// The cache is updated only here, after the server accepted the change, so
						// the listener's comparison now sees the new value.
						PayConfig.jsonCache.put("voice_flag", getVoiceFlag(audioToggle));
						ResponseBean event = new ResponseBean();
						// Posts a ResponseBean carrying this code on the default EventBus for any
						// subscriber; nothing in this class reads it.
						event.setCode(559512);
						EventBus.getDefault().post(event);
					} else {
						// Reverting fires onCheckedChanged again, but the toggle then matches the
						// cache, so no second request goes out.
						audioToggle.setChecked("0".equals(PayConfig.jsonCache.optString("voice_flag")));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Object obj) {
				hideLoading();
				// Reverts the toggle to the cached flag, then shows the failure text carried in
				// obj.
				audioToggle.setChecked("0".equals(PayConfig.jsonCache.optString("voice_flag")));
				DialogUtil.showPrompt(getActivity(), obj.toString(), null);
			}
		});
	}

	/*
	 * 获取消息提醒
	 */
	private String getVoiceFlag(ToggleButton button) {
		// Returns "0" for checked and "1" for unchecked, the inverse of a plain boolean-to-digit
		// mapping.
		return button.isChecked() == true ? "0" : "1";
	}

	@Override
	public void onClick(View v) {
		// Most rows open an activity directly. Cashier management first asks the server, marketing
		// only shows a not-yet-available prompt, and logout asks for confirmation.
		switch (v.getId()) {
		case R.id.manage_Infor1:
			// 跳转到商户信息管理
			startActivity(new Intent(getActivity(), ManageInformation.class));
			break;
		case R.id.manage_cashier1:
			// 跳转到收银员管理
			checkCashierManage();
			break;
		case R.id.manage_qrcode1:
			// 二维码管理
			startActivity(new Intent(getActivity(), ManageQrscanImageActivity.class));
			break;
		case R.id.manage_password1:
			// 商户密码管理
			startActivity(new Intent(getActivity(), ManagePasswordOneActivity.class));
			break;
		case R.id.manage_marketing1:
			// 营销活动管理
			DialogUtil.showPrompt(getActivity(), "营销活动暂未开通，敬请期待！", null);
			break;
		case R.id.manage_service1:
			startActivity(new Intent(getActivity(), ManageServiceActivity.class));
			break;
		case R.id.manage_logout:
			DialogUtil.showConfirm(getActivity(), "确定要退出吗？", new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					// Logout blanks the saved login name and password and clears isChecked in the
					// "login" preferences. commit writes them synchronously before the host
					// activity is finished.
					SharedPreferences loginSF = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = loginSF.edit();
					editor.putString("loginName", "");
					editor.putString("loginPassword", "");
					editor.putBoolean("isChecked", false);
					editor.commit();
					getActivity().finish();
				}

				@Override
				public void onCancel() {

				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * 检查收银员管理权限
	 */
	private void checkCashierManage() {
		// Uses userId and merId from jsonCache. In the reply, cashierManage "0" opens the cashier
		// list, "1" shows a no-permission prompt, and any other value, including a missing field,
		// does nothing.
		showLoading();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("trans_id", "UserInfoQry");
			jsonObject.put("userId", PayConfig.jsonCache.optString("userId"));
			jsonObject.put("merId", PayConfig.jsonCache.optString("merId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PaymentRequester.getInstance(getActivity()).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				hideLoading();
				try {
					JSONObject jsonObject = new JSONObject(obj.toString());
					if(PayStatusUtil.handleResponse(getActivity(), jsonObject.toString())) {
						if ("0".equals(jsonObject.optString("cashierManage"))) {
							// 根据权限判断
							startActivity(new Intent(getActivity(), ManageCashierListActivity.class));
						} else if ("1".equals(jsonObject.optString("cashierManage"))) {
							// 根据权限判断
							DialogUtil.showPrompt(getActivity(), "您暂无权限查看收银员信息，可联系管理员为您开通权限！", null);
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
}
