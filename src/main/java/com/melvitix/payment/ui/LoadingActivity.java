package com.melvitix.payment.ui;

import android.content.Intent;
import android.os.Bundle;

import com.melvitix.payment.R;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.ui2.VersionChecker;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.view.ConfirmDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 加载页面
 * 
 */
public class LoadingActivity extends BaseLoadingActivity {

	private Timer timer = new Timer();

	/**
	 * The timer fires at 0 ms and then every 1000 ms. The ticks at 0 s and 1 s bring this to 0,
	 * and the tick at 2 s acts on it and cancels the timer. The timer thread writes this and the
	 * main thread writes loginReady; each reads the other's, so both are volatile.
	 */
	private volatile int countdown = 2;

	private volatile boolean loginReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		// 启动计时器
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (countdown != 0) --countdown;
				else {
					// The move to login waits for both the countdown and the version check,
					// whichever finishes last.
					if (loginReady) goToLogin();
					timer.cancel();
				}
			}
		}, 0, 1000);
		VersionChecker.getInstance().checkVersion(LoadingActivity.this, new VersionChecker.VersionCallback() {

			@Override
			public void onSuccess(String msg) {
				Logger.logError("启动页", "----成功");
				loginReady = true;
				// The version check finished after the countdown reached zero, so go straight to
				// login.
				if (countdown == 0) {
					goToLogin();
				}
			}

			@Override
			public void onFailure(String msg) {
				
				Logger.logError("启动页", "----" + msg);
				
				// On version-check failure, either dialog button closes the app's entry screen.
				DialogUtil.showPrompt(LoadingActivity.this, msg.toString(), new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						finish();
					}
					@Override
					public void onCancel() {
						finish();
					}
				});
			}
		});
		
	}

	/**
	 * 跳转到登录页面
	 */
	private synchronized void goToLogin() {
		// The timer and the version check may both get here; only the first opens login.
		if (isFinishing()) return;
		// 跳转到登录界面
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
