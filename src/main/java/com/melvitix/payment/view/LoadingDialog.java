/*
 * Shows a modal loading dialog whose image spins for as long as it is shown. Back and outside
 * touches do not close it, so the caller must dismiss it.
 */
package com.melvitix.payment.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.melvitix.payment.R;

public class LoadingDialog extends Dialog {
	private Context context;
	private ImageView loadingImage;

	public LoadingDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		loadingImage = (ImageView) findViewById(R.id.dialog_loading);
		setCanceledOnTouchOutside(false); // 点击空白处也不消失
		setCancelable(false);//返回不消失
	}

	/**
	 * Each focus change, gained or lost, starts a new animation that replaces the one already on
	 * the image.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// 3600° over 12000 ms is ten turns in 12 s, one turn every 1.2 s. It pivots on the image
		// centre at constant speed.
		RotateAnimation animation = new RotateAnimation(0f, 3600f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(12000);
		animation.setRepeatMode(Animation.RESTART);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(context, android.R.interpolator.linear);
		loadingImage.startAnimation(animation);
	}

}
