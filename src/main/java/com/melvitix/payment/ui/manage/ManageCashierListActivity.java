/*
 * Lists the cashiers of the current merchant and lets the user filter them by name or phone. The
 * merchant id comes from PayConfig.jsonBody, not from an intent. onResume sends UserListInfoQry
 * each time the screen comes to the front, so changes made on other screens show on return. The
 * submit button sends UserNameOrPhoneNumberQry when the search box has text and reloads the full
 * list when it is empty. Both replies refill the shared cashierList from the userInfo array and
 * build a new ManageCashierAdapter on it.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvitix.payment.R;
import com.melvitix.payment.adapter.ManageCashierAdapter;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCashierListActivity extends BaseActivity implements View.OnClickListener {

    private ImageView addImage;
    private EditText conditionInput;
    private Button submitButton;
    private ListView cashierListView;
    private ManageCashierAdapter cashierAdapter;

    /**
     * Holds the userInfo array parsed from the latest reply, which is then copied row by row into
     * cashierList.
     */
    private JSONArray userInfoArray;
    /**
     * One list is shared by both requests. Each reply empties and refills it before a fresh
     * adapter is built on the same list object.
     */
    private List<JSONObject> cashierList = new ArrayList<JSONObject>();

    /**
     * initLayout starts no request, so this call also performs the first load when the screen
     * opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCashiers();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_manage_cashier_list);
        initTitleBar("收银员管理");
        bindViews();
    }

    private void bindViews() {
        addImage = (ImageView) findViewById(R.id.main_add);
        addImage.setVisibility(View.VISIBLE);
        addImage.setImageResource(R.mipmap.manage_cashier_add);
        addImage.setOnClickListener(this);

        conditionInput = (EditText) findViewById(R.id.condition_input);
        submitButton = (Button) findViewById(R.id.condition_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_add:
                startActivity(new Intent(this, ManageCashierAddActivity.class));
                break;
            case R.id.condition_submit:
                // Submitting an empty box shows the full list again, which undoes a filter. Any
                // non-empty text, including spaces alone, is sent to the server as the condition.
                if (conditionInput.getText().toString() == null || "".equals(conditionInput.getText().toString())){
                    loadCashiers();
                }else{
                    queryCashiers(conditionInput.getText().toString());
                }
                break;
        }
    }

    private void queryCashiers(String condition){
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_id", "UserNameOrPhoneNumberQry");
            jsonObject.put("merId", PayConfig.jsonBody.optString("merId"));
            // The condition is read from the box again at request time, so it is the same text
            // that onClick just checked.
            jsonObject.put("condition", conditionInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(ManageCashierListActivity.this, responseObject.toString())) {
                        // Cleared first so each response replaces the list instead of appending
                        // to it. If userInfo is missing or not an array, the inner catch leaves
                        // the list empty, so no earlier cashier shows as a match.
                        cashierList.clear();
                        try {
                            userInfoArray = new JSONArray(responseObject.optString("userInfo"));
                            for (int i = 0; i < userInfoArray.length(); i++) {
                                cashierList.add(userInfoArray.getJSONObject(i));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cashierAdapter = new ManageCashierAdapter(ManageCashierListActivity.this, cashierList);
                        cashierListView = (ListView)findViewById(R.id.manage_cashier_lv);
                        // An empty ArrayList prints as "[]", so this branch runs only when no rows
                        // were parsed. It registers the placeholder as the list's empty view
                        // instead of setting the new adapter.
                        if("[]".equals(cashierList.toString())){
                            cashierListView.setEmptyView(findViewById(R.id.manage_cashier_lv_none));
                        }else{
                            cashierListView.setAdapter(cashierAdapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorMsg) {
                hideLoading();
                DialogUtil.showPrompt(ManageCashierListActivity.this, errorMsg.toString(), null);
            }
        });

    }

    /**
     * Unlike queryCashiers, this method clears the list only after userInfo parses as an array. If
     * parsing fails, the previous rows stay in cashierList and are shown again.
     */
    private void loadCashiers() {
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_id", "UserListInfoQry");
            jsonObject.put("merId", PayConfig.jsonBody.optString("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(ManageCashierListActivity.this, responseObject.toString())) {
                        try {
                            userInfoArray = new JSONArray(responseObject.optString("userInfo"));
                            cashierList.clear();
                            for (int i = 0; i < userInfoArray.length(); i++) {
                                cashierList.add(userInfoArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cashierAdapter = new ManageCashierAdapter(ManageCashierListActivity.this, cashierList);
                        cashierListView = (ListView)findViewById(R.id.manage_cashier_lv);
                        // The adapter is set even when the list is empty, and no empty view is
                        // registered on this path.
                        cashierListView.setAdapter(cashierAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorMsg) {
                hideLoading();
                // A failed request leaves the current list and adapter as they were and only shows
                // the error text.
                DialogUtil.showPrompt(ManageCashierListActivity.this, errorMsg.toString(), null);
            }
        });
    }
}
