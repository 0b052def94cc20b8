/*
 * Lets a signed-in user change the login password. Three text fields feed watchers that set three
 * flags, and updateSubmitButton enables and recolors the submit button only when all three hold.
 * Submitting first compares the new and repeated password locally, then sends a ModifyUserPassword
 * request built from ids in PayConfig.jsonCache and the three field values. When the reply passes
 * PayStatusUtil.handleResponse, a prompt is shown; confirming it empties the saved login in the
 * "login" preferences, opens LoginActivity, broadcasts a "finish" intent and closes this screen.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.ui.LoginActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.view.ConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagePasswordOneActivity extends BaseActivity implements View.OnClickListener{

    /**
     * These three flags are written only by the text watchers and read only by updateSubmitButton;
     * they start false so the submit button starts disabled.
     */
    private boolean orgPasswordFilled = false;
    private boolean passwordValid = false;
    private boolean confirmPasswordValid = false;
    private Button confirm;

    private Button cancel;
	private EditText editOrgPwd;
	private EditText editNewPwd;
	private EditText editAgainPwd;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_manage__password_one);
		initTitleBar("登录密码管理");
		initViews();
	}

	private void initViews() {
	    // Each clear button routes to onClick, where setting its field to an empty string fires
	    // that field's watcher, so the matching flag drops to false and the submit button is
	    // disabled again.
	    findViewById(R.id.orgPassword_delete).setOnClickListener(this);
	    findViewById(R.id.password_delete).setOnClickListener(this);
	    findViewById(R.id.confirmPassword_delete).setOnClickListener(this);

        confirm = (Button)findViewById(R.id.password_submit);
        confirm.setOnClickListener(this);
        // Must come after setOnClickListener, because registering a click listener makes a view
        // clickable; without this line the button would accept taps before any field is filled.
        confirm.setClickable(false);
        cancel = (Button)findViewById(R.id.password_cancel);
        cancel.setOnClickListener(this);

        editOrgPwd = (EditText)findViewById(R.id.orgPassword);
        editNewPwd = (EditText)findViewById(R.id.password);
        editAgainPwd = (EditText)findViewById(R.id.confirmPassword);

        editOrgPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text counts for the current password; its length is not checked
                // here.
                if (s.toString().isEmpty()) {
                    orgPasswordFilled = false;

                } else {
                    orgPasswordFilled = true;
                }
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editNewPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The new password counts as valid for lengths 8 to 18 inclusive, so 8 or 18
                // characters pass while 7 or 19 fail.
                if (editNewPwd.getText().toString().length() >= 8 && s.length() <= 18) {
                    passwordValid = true;
                } else {
                    passwordValid = false;
                }
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editAgainPwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same 8 to 18 length range as the new password; whether the two entries match is
                // checked only when submit is pressed.
                if (editAgainPwd.getText().toString().length() >= 8 && s.length() <= 18) {
                    confirmPasswordValid = true;
                } else {
                    confirmPasswordValid = false;
                }
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orgPassword_delete:
                editOrgPwd.setText("");
                break;
            case R.id.password_delete:
                editNewPwd.setText("");
                break;
            case R.id.confirmPassword_delete:
                editAgainPwd.setText("");
                break;
            case R.id.password_cancel:
                finish();
                break;
            case R.id.password_submit:
                // Equality is tested only here, so two different entries of valid length still
                // enable the button, but they are rejected with a toast and no request is sent.
                if (!editNewPwd.getText().toString().equals(editAgainPwd.getText().toString())) {
                    Toast.makeText(ManagePasswordOneActivity.this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
                } else {
                    submitPasswordChange();
                }
                break;
        }

    }

    private void submitPasswordChange() {
        showLoading();
        // The loading indicator shown above is hidden first thing in both onSuccess and onFailure,
        // so each reply path clears it.
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("trans_id", "ModifyUserPassword");
            // optString is used for merId and userId, so a missing key in PayConfig.jsonCache does
            // not throw here.
            requestObj.put("merId", PayConfig.jsonCache.optString("merId"));
            requestObj.put("userId", PayConfig.jsonCache.optString("userId"));
            requestObj.put("orgPassword", editOrgPwd.getText().toString());
            requestObj.put("password", editNewPwd.getText().toString());
            requestObj.put("confirmPassword", editAgainPwd.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, requestObj.toString(),
                new PaymentRequester.ResultCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        hideLoading();
                        try {
                            JSONObject responseObject = new JSONObject(data.toString());
                            // The success prompt and the logout steps follow only when
                            // PayStatusUtil.handleResponse returns true; otherwise this callback
                            // does nothing more.
                            if (PayStatusUtil.handleResponse(ManagePasswordOneActivity.this, responseObject.toString())) {
                                Log.e("密码修改----", "成功");
                                DialogUtil.showPrompt(ManagePasswordOneActivity.this, "修改成功",
                                        new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                            	// Replaces the saved login name and password with
                                            	// empty strings and clears isChecked; commit writes
                                            	// these synchronously, before LoginActivity is
                                            	// started.
                                            	SharedPreferences pref = getSharedPreferences("login",
			                          					MODE_PRIVATE);
				                      			SharedPreferences.Editor editor = pref.edit();
				                      			editor.putString("loginName", "");
				                      			editor.putString("loginPassword", "");
				                      			editor.putBoolean("isChecked", false);
				                      			editor.commit();
                                                startActivity(new Intent(ManagePasswordOneActivity.this, LoginActivity.class));

                                                Intent intent = new Intent("finish");
                                                //发送广播
                                                sendBroadcast(intent);
                                                finish();
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Object errMsg) {
                        hideLoading();
                        // Transport failures show the error text in a prompt with no listener; the
                        // fields keep their values so the user can submit again.
                        DialogUtil.showPrompt(ManagePasswordOneActivity.this, errMsg.toString(), null);
                    }
                });
    }

    /**
     * Called by every watcher after it updates its flag. The enabled state pairs white text with
     * bg_corner_blue, and the disabled state pairs the smscode_select color with its own
     * background, so the look and clickability change together.
     */
    public void updateSubmitButton() {
        if (orgPasswordFilled && passwordValid && confirmPasswordValid) {
            confirm.setClickable(true);
            confirm.setTextColor(ContextCompat.getColor(this, R.color.white));
            confirm.setBackgroundResource(R.drawable.bg_corner_blue);
        } else {
            confirm.setClickable(false);
            confirm.setTextColor(ContextCompat.getColor(this, R.color.smscode_select));
            confirm.setBackgroundResource(R.drawable.bg_smscode_select_setbar);
        }

    }
}
