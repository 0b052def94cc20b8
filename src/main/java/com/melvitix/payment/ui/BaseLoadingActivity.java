/*
 * Creates one LoadingDialog per activity in onCreate and lets subclasses show or hide it. Both
 * calls check that the dialog exists and check its showing state, so repeated calls, or calls made
 * before onCreate, do nothing.
 */
package com.melvitix.payment.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvitix.payment.view.LoadingDialog;

/**
 * 所有BaseActivity的父类
 * 
 */
public class BaseLoadingActivity extends FragmentActivity {

	private LoadingDialog loadingDialog;

	public LoadingDialog getLoadingDialog() {
		return loadingDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * 显示加载中
	 */
	public void showLoading() {
		if (loadingDialog != null) {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}

	/**
	 * 隐藏加载中
	 */
	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
