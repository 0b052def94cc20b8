/*
 * Creates a new cashier from a name, a phone number and five permission toggles, and sends it to
 * the payment server. The phone can be typed, with input cut to 12 characters, or picked from the
 * contacts app, which fills in the last 11 digits. Save checks for a name and an 11-character
 * phone, then builds the CreateUser request from the form and the cached login data, and closes
 * the screen once the server accepts it.
 */
package com.melvitix.payment.ui.manage;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melvitix.payment.R;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageCashierAddActivity extends BaseActivity implements View.OnClickListener {

    private Button saveButton;
    private ImageView addressBookButton;


    private EditText nameInput;
    private EditText phoneInput;

    private ToggleButton refundToggle;
    private ToggleButton seqToggle;
    private ToggleButton statisticsToggle;
    private ToggleButton cashierManageToggle;
    private ToggleButton userStatusToggle;

    private String userStatusValue;
    private String refundAuthorityValue;
    private String seqAuthorityValue;
    private String statisticsAuthorityValue;
    private String cashierManageValue;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_manage_cashier_add);

        initTitleBar("收银员");

        initViews();
    }


    private void initViews() {
        saveButton = (Button) findViewById(R.id.cashier_save);
        saveButton.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.cashier_name);
        phoneInput = (EditText) findViewById(R.id.cashier_phone);
        // Caps typed or pasted text at 12 characters while keeping the caret in place. The save
        // check below still requires exactly 11.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 12) {

                    int selEndIndex = Selection.getSelectionEnd(s);
                    String str = s.toString();
                    //截取新字符串
                    String newStr = str.substring(0, 12);
                    // setText runs this watcher again on 12 characters, which does not truncate,
                    // so the recursion stops after one level.
                    phoneInput.setText(newStr);
                    Editable newable = phoneInput.getText();

                    //新字符串的长度
                    int newLen = newable.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        // The caret would otherwise point past the end of the shortened text.
                        // Example: with 14 characters and the caret at 14, it moves to 12.
                        selEndIndex = newable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(phoneInput.getText(), selEndIndex);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        refundToggle = (ToggleButton) findViewById(R.id.permission1);
        seqToggle = (ToggleButton) findViewById(R.id.permission2);
        statisticsToggle = (ToggleButton) findViewById(R.id.permission3);
        cashierManageToggle = (ToggleButton) findViewById(R.id.permission4);
        userStatusToggle = (ToggleButton) findViewById(R.id.permission5);

        addressBookButton = (ImageView) findViewById(R.id.address_book);
        addressBookButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_book:
                // Opens the contacts app for a phone entry. Request code 999 is the one
                // onActivityResult checks.
                Intent intent =new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(intent, 999);
                break;
            case R.id.cashier_save:
                // Checked in order (empty name, empty phone, length not 11), with one prompt for
                // the first failure. Only length is tested, so any 11 characters pass.
                if("".equals(nameInput.getText().toString())) {
                    DialogUtil.showPrompt(ManageCashierAddActivity.this, "姓名不能为空", null);
                } else if ("".equals(phoneInput.getText().toString())) {
                    DialogUtil.showPrompt(ManageCashierAddActivity.this, "手机号不能为空", null);
                } else if(phoneInput.getText().toString().length() != 11) {
                    DialogUtil.showPrompt(ManageCashierAddActivity.this, "请输入11位手机号码", null);
                } else {
                    saveCashier();
                }
                break;
        }
    }

    private void saveCashier() {
        // The phone number is sent both as the new login userId and as userPhone. userLevel is
        // fixed at "1".
        showLoading();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("trans_id", "CreateUser");
            jsonBody.put("userId", phoneInput.getText().toString());
            jsonBody.put("userName", nameInput.getText().toString());
            jsonBody.put("userPhone", phoneInput.getText().toString());
            jsonBody.put("userLevel", "1");
            // Any getString that finds no key throws JSONException. The fields after it are then
            // missing, and the request below is still sent.
            Logger.logError("------------------", PayConfig.jsonBody.getString("merId") + "---" + PayConfig.jsonBody.getString("userId"));
            // The merchant and creating user come from the cached login data in
            // PayConfig.jsonCache.
            jsonBody.put("merId", PayConfig.jsonCache.getString("merId"));
            jsonBody.put("createUserId", PayConfig.jsonCache.getString("userId"));
            // Each permission is encoded by toAuthorityFlag from its toggle's checked state.
            jsonBody.put("userStatus", toAuthorityFlag(userStatusToggle, userStatusValue));
            jsonBody.put("refundAuthority", toAuthorityFlag(refundToggle, refundAuthorityValue));
            jsonBody.put("seqAuthority", toAuthorityFlag(seqToggle, seqAuthorityValue));
            jsonBody.put("statisticsAuthority", toAuthorityFlag(statisticsToggle, statisticsAuthorityValue));
            jsonBody.put("cashierManage", toAuthorityFlag(cashierManageToggle, cashierManageValue));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonBody.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                hideLoading();

                try {
                    JSONObject response = new JSONObject(object.toString());
                    // The toast and finish happen only when handleResponse accepts the response,
                    // so a rejected save leaves the form open for correction.
                    if(PayStatusUtil.handleResponse(ManageCashierAddActivity.this, response.toString())) {
                        Logger.logError("ManageInformation----", "" + object.toString());
                        Toast.makeText(ManageCashierAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object object) {
                hideLoading();
                // Shows the failure text and keeps the form and its input.
                DialogUtil.showPrompt(ManageCashierAddActivity.this, object.toString(), null);
            }
        });
    }

    public String toAuthorityFlag(ToggleButton toggleButton, String flag) {
        // Checked maps to "0" and unchecked to "1", the same "0" that DiarySearchActivity tests
        // for seqAuthority. The flag argument does not affect the result.
        if(toggleButton.isChecked()) {
            return "0";
        }
        return "1";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * 获得所选联系人的电话号码
         */
        if (requestCode == 999 && resultCode == RESULT_OK) {
            // The picked contact's URI is queried for its phone number column only.
            Uri uri = data.getData();
            String[] contacts = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = getContentResolver().query(uri, contacts, null, null, null);

            /*
            * 获得查询到的所有记录的第一条记录
             */
            if (!cursor.moveToFirst()) {
                // An empty result closes the cursor and leaves the phone field as it was.
                cursor.close();
                return;
            }
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number=cursor.getString(numberIndex);
            cursor.close();

            //start delete special characters
            number=number.replace("-","");
            number=number.replace(" ","");
            //end

            int length=number.length();
            if(length >= 11) {
                // The last 11 characters are kept, so a 14-character number with a country prefix
                // in front of 11 digits becomes those 11 digits.
                phoneInput.setText(number.substring(length-11,length));
                Logger.logError("number--",number.replace(" ",""));
            } else {
                // Numbers shorter than 11 characters are not written to the field. Only this toast
                // appears.
                Toast.makeText(ManageCashierAddActivity.this, "手机号码位数不正确", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
