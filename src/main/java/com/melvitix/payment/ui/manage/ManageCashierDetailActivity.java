/*
 * Shows one cashier's record and lets the operator edit the name and five permission toggles, or
 * delete the cashier. The cashier and merchant ids come from intent extras. initLayout binds the
 * views and at once sends a UserInfoQry request, whose reply fills the text fields and toggles.
 * Tapping the title-bar image makes the fields editable. Save sends ModifyUser with each toggle
 * turned into "0" or "1" by permissionToValue, and delete asks for confirmation before sending
 * DeleteUser. Every request goes to PayConfig.payUrl through PaymentRequester and shows a loading
 * indicator until its callback runs.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.util.ResponseBean;
import com.melvitix.payment.view.ConfirmDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCashierDetailActivity extends BaseActivity implements View.OnClickListener {

    //UI对象
    private TextView numberText, phoneText, titleText;
    private EditText nameEdit;
    private Button saveButton, deleteButton;
    private ImageView addImage;

    /**
     * Each toggle matches one server field: refund to refundAuthority, seq to seqAuthority,
     * statistics to statisticsAuthority, cashierManage to cashierManage, and userStatus to
     * userStatus. A checked toggle stands for "0" in both directions.
     */
    private ToggleButton refundToggle, seqToggle, statisticsToggle, cashierManageToggle, userStatusToggle;

    private String refundValue, seqValue, statisticsValue, cashierManageValue, userStatusValue;

    /**
     * setContentView must come before bindViews because findViewById needs the inflated layout.
     * bindViews must come before loadDetail because the request's callback writes into the bound
     * views.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_manage_cashier_detail);
        initTitleBar("收银员");
        bindViews();
        loadDetail();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.menu_title);
        addImage = (ImageView) findViewById(R.id.main_add);
        // The shared title-bar image is shown here and reused as the edit button, so its clicks
        // arrive in onClick under R.id.main_add.
        addImage.setVisibility(View.VISIBLE);
        addImage.setImageResource(R.mipmap.cashier_update);
        addImage.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.cashier_name_edit);
        saveButton = (Button) findViewById(R.id.cashier_save);
        saveButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.cashier_delete);
        deleteButton.setOnClickListener(this);
        numberText = (TextView) findViewById(R.id.cashier_number);
        phoneText = (TextView) findViewById(R.id.cashier_phone);

        refundToggle = (ToggleButton) findViewById(R.id.permission1);
        seqToggle = (ToggleButton) findViewById(R.id.permission2);
        statisticsToggle = (ToggleButton) findViewById(R.id.permission3);
        cashierManageToggle = (ToggleButton) findViewById(R.id.permission4);
        userStatusToggle = (ToggleButton) findViewById(R.id.permission5);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_add:
                // The toggles are made clickable so the user can change them, and save then sends
                // those states.
                refundToggle.setClickable(true);
                seqToggle.setClickable(true);
                statisticsToggle.setClickable(true);
                cashierManageToggle.setClickable(true);
                userStatusToggle.setClickable(true);

                saveButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                nameEdit.setEnabled(true);
                titleText.setText("收银员");
                numberText.setTextColor(Color.parseColor("#7a7a7a"));
                phoneText.setTextColor(Color.parseColor("#7a7a7a"));
                // Puts the cursor after the last character of the current name.
                nameEdit.setSelection(nameEdit.length());

                // The edit button hides once editing is on, and nothing in this class shows it
                // again after bindViews, so edit mode lasts until the screen closes.
                addImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.cashier_save:
                // Only an exactly empty name is rejected. A name made only of spaces passes and is
                // sent as typed.
                if("".equals(nameEdit.getText().toString())){
                    Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                }else{
                    submitModify();
                }
                break;
            case R.id.cashier_delete:
                // deleteCashier runs only from onConfirm. Cancelling does nothing and the screen
                // stays as it was.
                DialogUtil.showConfirm(this, "确认删除该收银员？", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteCashier();
                    }
                    @Override
                    public void onCancel() {
                    }
                });
                break;
        }
    }

    private void submitModify(){
        showLoading();
        // If an extra is missing, getStringExtra returns null, and JSONObject.put with a null
        // value removes the key, so that field is left out of the request.
        Intent intent = getIntent();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_id", "ModifyUser");
            jsonObject.put("userId",intent.getStringExtra("userId"));
            jsonObject.put("userName",nameEdit.getText().toString());
            jsonObject.put("userLevel",intent.getStringExtra("userLevel"));
            jsonObject.put("merId",intent.getStringExtra("merId"));
            // modifyUserId is taken from the createUserId extra, not from the cashier's own
            // userId.
            jsonObject.put("modifyUserId",intent.getStringExtra("createUserId"));
            // Each permission is sent from the toggle's current state. For example, a checked
            // refund toggle sends refundAuthority "0" and an unchecked one sends "1".
            jsonObject.put("userStatus",permissionToValue(userStatusToggle,userStatusValue));
            jsonObject.put("refundAuthority",permissionToValue(refundToggle,refundValue));
            jsonObject.put("seqAuthority",permissionToValue(seqToggle,seqValue));
            jsonObject.put("statisticsAuthority",permissionToValue(statisticsToggle,statisticsValue));
            jsonObject.put("cashierManage",permissionToValue(cashierManageToggle,cashierManageValue));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                try {
                    // The cached seqAuthority follows the toggle only when the logged-in user
                    // edited their own and the server accepted it; the event is posted either way.
                    if (PayConfig.jsonCache.optString("userId").equals(getIntent().getStringExtra("userId"))
                            && "000000".equals(new JSONObject(response.toString()).optString("ReturnCode"))) {
                        PayConfig.jsonCache.put("seqAuthority",permissionToValue(seqToggle,seqValue));
                    }

                    // Listeners tell this event apart only by the code set here.
                    ResponseBean event = new ResponseBean();
                    event.setCode(559511);
                    EventBus.getDefault().post(event);

                    JSONObject responseObject = new JSONObject(response.toString());
                    // The screen closes only when handleResponse accepts the reply. Otherwise it
                    // stays open with the user's edits intact.
                    if (PayStatusUtil.handleResponse(ManageCashierDetailActivity.this, responseObject.toString())) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorMsg) {
                hideLoading();
                // On failure only the message is shown: no event is posted and PayConfig.jsonCache
                // is left unchanged.
                DialogUtil.showPrompt(ManageCashierDetailActivity.this, errorMsg.toString(), null);
            }
        });
    }

    private void loadDetail() {
        showLoading();
        Intent intent = getIntent();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_id", "UserInfoQry");
            jsonObject.put("userId",intent.getStringExtra("userId"));
            jsonObject.put("merId", intent.getStringExtra("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(ManageCashierDetailActivity.this, responseObject.toString())) {
                        // optString turns a missing key into "", so an absent field shows as empty
                        // text instead of throwing.
                        numberText.setText(responseObject.optString("userCode"));
                        nameEdit.setText(responseObject.optString("userName"));
                        phoneText.setText(responseObject.optString("userPhone"));

                        Logger.logError("权限---", responseObject.optString("userStatus")+responseObject.optString("cashierManage")+responseObject.optString("statisticsAuthority")+responseObject.optString("seqAuthority")+(responseObject.optString("refundAuthority")));
                        // Only "0" checks a toggle. For example, refundAuthority "1", an empty
                        // string or a missing key all leave the refund toggle unchecked.
                        userStatusToggle.setChecked(isPermissionOn(responseObject.optString("userStatus")));
                        cashierManageToggle.setChecked(isPermissionOn(responseObject.optString("cashierManage")));
                        statisticsToggle.setChecked(isPermissionOn(responseObject.optString("statisticsAuthority")));
                        seqToggle.setChecked(isPermissionOn(responseObject.optString("seqAuthority")));
                        refundToggle.setChecked(isPermissionOn(responseObject.optString("refundAuthority")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorMsg) {
                hideLoading();
                DialogUtil.showPrompt(ManageCashierDetailActivity.this, errorMsg.toString(), null);
            }
        });
    }


    /**
     * Sends only userId and merId. On an accepted reply the screen closes, and unlike submitModify
     * no EventBus event is posted.
     */
    private void deleteCashier(){
        showLoading();
        Intent intent = getIntent();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_id", "DeleteUser");
            jsonObject.put("userId", intent.getStringExtra("userId"));
            jsonObject.put("merId", intent.getStringExtra("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(ManageCashierDetailActivity.this, responseObject.toString())) {
                        Log.e("删除-----","成功");
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorMsg) {
                hideLoading();
                DialogUtil.showPrompt(ManageCashierDetailActivity.this, errorMsg.toString(), null);
            }
        });
    }

    // "0" means the permission is granted, anything else means it is not
    public boolean isPermissionOn(String value ){
        boolean isOn = false;
        if ("0".equals(value)){
            isOn = true;
        }else if ("1".equals(value)){
            isOn = false;
        }
        return isOn;
    }

    // A checked toggle is sent as "0", an unchecked one as "1"
    public String permissionToValue(ToggleButton toggleButton ,String value){
        // The string argument is overwritten on both branches, so the result depends only on
        // isChecked. isPermissionOn reads the returned value back as the same checked state.
        if (toggleButton.isChecked()){
            value = "0";
        }else {
            value = "1";
        }
        return value;
    }
}
