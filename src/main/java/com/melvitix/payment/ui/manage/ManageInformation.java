/*
 * Fetches the current merchant's profile with a MerInfoQry request, using the merId from
 * PayConfig.jsonBody, and shows it as read-only text. When handleResponse accepts the reply, each
 * TextView is looked up and filled from its matching response key, and missing keys show as empty
 * text. Two coded fields, manageType and manageId, go through lookup methods that turn known codes
 * into Chinese labels. Unknown codes are shown as they came.
 */
package com.melvitix.payment.ui.manage;

import android.widget.TextView;

import com.melvitix.payment.R;
import com.melvitix.payment.ui.BaseActivity;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageInformation extends BaseActivity {

    //UI对象
    private TextView
        merIdText, merNameText, manageTypeText, manageIdText, merAddrText, settBankNameText,
        settOpenNameText,settAcctNoText, linkNameText,phoneNoText,provinceText,cityText,districtText;

    /**
     * The layout must be set before loadInfo, because the success callback finds its views in it.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_manage__information);
        initTitleBar("商户信息");
        loadInfo();
    }

    private void loadInfo(){
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_id","MerInfoQry");
            jsonObject.put("merId",PayConfig.jsonBody.optString("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester.getInstance(this).sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                try {
                    JSONObject responseObject = new JSONObject(response.toString());
                    if (PayStatusUtil.handleResponse(ManageInformation.this, responseObject.toString())) {
                        Logger.logError("商户资料----", "成功");
                        // The views are looked up here and not in initLayout, so every TextView
                        // field stays null until the first accepted reply. After a failure no text
                        // is set at all.
                        merIdText = (TextView)findViewById(R.id.merId);
                        // The merchant number is shown from the reply's id key.
                        merIdText.setText(responseObject.optString("id"));

                        merNameText = (TextView)findViewById(R.id.merName);
                        // The merchant name shown is the short name from merShortName.
                        merNameText.setText(responseObject.optString("merShortName"));

                        manageTypeText = (TextView)findViewById(R.id.manageType);
                        // The raw code is passed through manageTypeName, so for example "1" is
                        // shown as its label and an unlisted code is shown as the code itself.
                        manageTypeText.setText(manageTypeName(responseObject.optString("manageType")));

                        manageIdText = (TextView)findViewById(R.id.manageId);
                        // Goes through manageIdName, which accepts both the two-digit and the
                        // one-digit code forms.
                        manageIdText.setText(manageIdName(responseObject.optString("manageId")));

                        merAddrText = (TextView)findViewById(R.id.merAddr);
                        merAddrText.setText(responseObject.optString("merAddr"));

                        settBankNameText = (TextView)findViewById(R.id.merSettAcctBankName);
                        settBankNameText.setText(responseObject.optString("merSettAcctBankName"));

                        settOpenNameText = (TextView)findViewById(R.id.merSettAcctOpenName);
                        settOpenNameText.setText(responseObject.optString("merSettAcctOpenName"));

                        settAcctNoText = (TextView)findViewById(R.id.merSettAcctNo);
                        // The settlement account number is shown in full, as the server sends it.
                        settAcctNoText.setText(responseObject.optString("merSettAcctNo"));

                        linkNameText = (TextView)findViewById(R.id.merLinkName);
                        linkNameText.setText(responseObject.optString("merLinkName"));

                        phoneNoText = (TextView)findViewById(R.id.merPhoneNo);
                        phoneNoText.setText(responseObject.optString("merPhoneNo"));

                        provinceText = (TextView)findViewById(R.id.province);
                        provinceText.setText(responseObject.optString("province"));

                        cityText = (TextView)findViewById(R.id.city);
                        cityText.setText(responseObject.optString("city"));

                        districtText = (TextView)findViewById(R.id.district);
                        districtText.setText(responseObject.optString("district"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorMsg) {
                hideLoading();
                DialogUtil.showPrompt(ManageInformation.this, errorMsg.toString(), null);
            }
        });
    }

    /**
     * Maps the codes "1" to "4" to labels. Any other input, including "", is returned unchanged.
     * For example, "2" gives 个体工商户 and "5" gives "5".
     */
    private String manageTypeName(String manageCode){
        String manageName = manageCode;
        if ("1".equals(manageCode)) {
            manageName = "企业";
        }else if("2".equals(manageCode)) {
            manageName = "个体工商户";
        }else if("3".equals(manageCode)) {
            manageName = "事业单位";
        }else if("4".equals(manageCode)) {
            manageName = "自然人";
        }

        return manageName;
    }

    /**
     * The two-digit codes "01" to "16" are tested first, then the one-digit codes "1" to "9", and
     * the two sets map to different lists. For example, "04" gives 餐饮/食品 while "4" gives 生活/咨询服务,
     * and "01" gives 电商/团购 while "1" gives 餐饮/食品. An unlisted code is returned as is.
     */
    private String manageIdName(String manageCode){
        String manageId = manageCode;
        if ("01".equals(manageCode)) {
            manageId = "电商/团购";
        }else if("02".equals(manageCode)) {
            manageId = "线下零售";
        }else if("03".equals(manageCode)) {
            manageId = "生活/家居";
        }else if("04".equals(manageCode)) {
            manageId = "餐饮/食品";
        }else if("05".equals(manageCode)) {
            manageId = "生活/咨询服务";
        }else if("06".equals(manageCode)) {
            manageId = "票务/旅游";
        }else if("07".equals(manageCode)) {
            manageId = "网络虚拟服务";
        }else if("08".equals(manageCode)) {
            manageId = "教育/培训";
        }else if("09".equals(manageCode)) {
            manageId = "娱乐/健身服务 ";
        }else if("10".equals(manageCode)){
            manageId = "房地产";
        }else if("11".equals(manageCode)){
            manageId = "医疗";
        }else if("12".equals(manageCode)){
            manageId = "交通运输服务类";
        }else if("13".equals(manageCode)){
            manageId = "通信";
        }else if("14".equals(manageCode)){
            manageId = "金融";
        }else if("15".equals(manageCode)){
            manageId = "其他";
        }else if("16".equals(manageCode)){
            manageId = "其他生活缴费";
        }

        else if("1".equals(manageCode)){
            // This branch is reached only when no two-digit code matched, because the two-digit
            // strings never equal a one-digit string.
            manageId = "餐饮/食品";
        }else if("2".equals(manageCode)){
            manageId = "线下零售";
        }else if("3".equals(manageCode)){
            manageId = "生活/家居";
        }else if("4".equals(manageCode)){
            manageId = "生活/咨询服务";
        }else if("5".equals(manageCode)){
            manageId = "娱乐/健身服务";
        }else if("6".equals(manageCode)){
            manageId = "票务/旅游";
        }else if("7".equals(manageCode)){
            manageId = "教育/培训";
        }else if("8".equals(manageCode)){
            manageId = "医疗";
        }else if("9".equals(manageCode)){
            manageId = "金融";
        }
        // If no code matched, manageId still holds the input code, so the caller shows that code
        // unchanged.
        return manageId;
    }
}
