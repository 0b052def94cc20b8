/*
 * Logs a cashier in. onCreate restores the name and password saved in the "login" preferences when
 * the remember box was checked last time. A login click validates that both fields are non-empty,
 * then sends the credentials. When PayStatusUtil.handleResponse accepts the reply, it is stored in
 * PayConfig, the credentials are saved or cleared to match the checkbox, and MainActivity replaces
 * this screen.
 */
package com.melvitix.payment.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvitix.payment.R;
import com.melvitix.payment.util.AesUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.DrawableUtil;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 * 
 */
public class LoginActivity extends BaseLoadingActivity implements
		View.OnClickListener {

	private Button loginButton;
	// 忘记密码
	private Button forgetPwdButton;

	// 登录名称
	private EditText phoneEdit;

	// 密码
	private EditText passwordEdit;

	private String loginName;

	// 密码
	private String loginPassword;

	// 记住密码
	private CheckBox rememberCheckBox;

	/**
	 * Holds the AES-encrypted loginName and loginPassword plus the isChecked flag; saveCredentials
	 * writes it and onCreate reads it.
	 */
	public SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		findViewById(R.id.cashier_delete).setOnClickListener(this);

		// 登录名
		phoneEdit = (EditText) findViewById(R.id.enter_phoneNum);
		// 密码
		passwordEdit = (EditText) findViewById(R.id.Login_password_ed);
		// 记住密码选择框
		rememberCheckBox = (CheckBox) findViewById(R.id.remember_password);
		rememberCheckBox.setOnClickListener(this);
		// Supplies the checkbox's unchecked and checked images through a selector built by
		// DrawableUtil.
		Drawable normal = getResources().getDrawable(R.mipmap.cb_unchecked);
		Drawable checked = getResources().getDrawable(R.mipmap.cb_checked);

		rememberCheckBox.setButtonDrawable(DrawableUtil.createSelector(normal,
				checked));

		// 获取配置文件
		prefs = getSharedPreferences("login", MODE_PRIVATE);
		// Stored values are decrypted with the key from AesUtil.getAesKey only when isChecked was
		// saved as true.
		if (prefs.getBoolean("isChecked", false) == true) {
			// 获取加密密钥 AesKey
			String key = AesUtil.getAesKey();
			// 登录名称解密
			String aesLoginName = prefs.getString("loginName", "");
			aesLoginName = AesUtil.decrypt(key, aesLoginName);
			// 密码解密
			String aesPassword = prefs.getString("loginPassword", "");
			aesPassword = AesUtil.decrypt(key, aesPassword);

			phoneEdit.setText(aesLoginName);
			passwordEdit.setText(aesPassword);
			rememberCheckBox.setChecked(true);// 设置记住密码勾选
		} else {
			rememberCheckBox.setChecked(false);// 设置记住密码勾选
		}

		loginButton = (Button) findViewById(R.id.image_login);
		loginButton.setOnClickListener(this);
		// 构造“忘记密码”按钮
		forgetPwdButton = (Button) findViewById(R.id.tv_forgetpwd);
		forgetPwdButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each branch is a separate if, but a view has one id, so at most one branch runs per
		// click.
		if (v.getId() == R.id.image_login) {// 登录按钮
			if (validateInput()) {
				// 登录请求
				doLogin();
			}
		}

		if (v.getId() == R.id.tv_forgetpwd) {// 忘记密码
			startActivity(new Intent(this, ResetPasswordActivity.class));
		}

		if (v.getId() == R.id.cashier_delete) { // 删除密码

			// Clears only the password field; the saved preferences stay unchanged until the next
			// successful login.
			passwordEdit.setText("");
		}
	}

	/**
	 * 获取用户输入并验证
	 * 
	 * @return 输入是否有效
	 */
	private boolean validateInput() {
		boolean validated = false;

		loginName = phoneEdit.getText().toString();
		loginPassword = passwordEdit.getText().toString();

		// Only an empty string is rejected, so whitespace passes. The name is checked first, so
		// only one prompt is shown.
		if ("".equals(loginName)) {
			DialogUtil.showPrompt(this, "登录名不能为空", null);
		} else if ("".equals(loginPassword)) {
			DialogUtil.showPrompt(this, "登录密码不能为空", null);
		} else {
			validated = true;
		}

		return validated;
	}

	private void doLogin() {
		showLoading();
		JSONObject params = new JSONObject();

		try {
			params.put("trans_id", "UserLogin");
			params.put("password", loginPassword);
			params.put("userId", loginName);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Login goes through sendRequestDefaultKey, whereas the detail screens use sendRequest.
		PaymentRequester.getInstance(this).sendRequestDefaultKey(
				PayConfig.payUrl, 0, params.toString(), new PaymentRequester.ResultCallback() {

					@Override
					public void onSuccess(Object object) {
						hideLoading();
						JSONObject jsonResp;
						try {
							jsonResp = new JSONObject(object.toString());
							// When handleResponse returns false, nothing further happens here and
							// the user stays on the login screen.
							if (PayStatusUtil
									.handleResponse(LoginActivity.this, jsonResp.toString())) {

								// The detail screens read merId and userId from jsonBody, so this
								// must be set before MainActivity opens.
								PayConfig.jsonBody = jsonResp;

								PayConfig.jsonCache = jsonResp;

								// Saved only after a successful login, so failed attempts never
								// change the stored credentials.
								saveCredentials();
								// 跳转到主页
								Intent mainIntent = new Intent(LoginActivity.this,
										MainActivity.class);
								startActivity(mainIntent);
								// 退出登录界面
								LoginActivity.this.finish();
							}
						} catch (JSONException e) {
							// A parse error is only logged. The loading dialog is already hidden,
							// and no prompt is shown.
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Object object) {
						hideLoading();
						DialogUtil.showPrompt(LoginActivity.this, object.toString(), null);
					}
				});
	}

	public void saveCredentials() {
		// 获取配置文件
		prefs = getSharedPreferences("login", MODE_PRIVATE);
		// When checked, both values are encrypted with the AesUtil key. When unchecked, both are
		// overwritten with empty strings and the flag is cleared, so the next launch shows empty
		// fields.
		if (rememberCheckBox.isChecked() == true) {
			// 获取加密密钥 AesKey
			String key = AesUtil.getAesKey();
			// 登录名加密
			String aesLoginName = AesUtil.encrypt(key, loginName);
			// 密码加密
			String aesPassword = AesUtil.encrypt(key, loginPassword);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("loginName", aesLoginName);
			editor.putString("loginPassword", aesPassword);
			editor.putBoolean("isChecked", true);
			// commit writes the change synchronously before this screen finishes.
			editor.commit();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("loginName", "");
			editor.putString("loginPassword", "");
			editor.putBoolean("isChecked", false);
			editor.commit();
		}
	}

}
