/*
 * Shows and hides the loading dialog that the host activity hands out, and fetches it once in
 * onCreate. Both methods check the dialog's state first, so repeated calls do nothing and a null
 * dialog is ignored.
 */
package com.melvitix.payment.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melvitix.payment.view.LoadingDialog;

public class LoadingFragment extends Fragment {

    private LoadingDialog loadingDialog;
    private BaseLoadingActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseLoadingActivity; any other host fails this cast.
        activity = (BaseLoadingActivity)getActivity();
        loadingDialog = activity.getLoadingDialog();
    }

    /**
     * 展示loading动画
     */
    public void showLoading () {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏loading动画
     */
    public void hideLoading () {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
