/*
 * Gives subclasses a title bar. onCreate runs the parent setup and then calls the subclass's
 * initLayout, which must set the content view before it calls initTitleBar, because initTitleBar
 * looks up the title, home and back views in that layout.
 */
package com.melvitix.payment.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.payment.R;

/**
 * 带标题栏的Activity父类
 */
public abstract class BaseActivity extends BaseLoadingActivity {

	private TextView titleView; // 标题
	private ImageView homeButton; // "主页"按钮
	private ImageView backButton; // "返回"按钮

	/**
	 * 初始化布局界面
	 */
	protected abstract void initLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initLayout();
	}

	/**
	 * 初始化标题栏
	 * 
	 * @param name
	 *            标题文本
	 */
	protected void initTitleBar(String name) {
		titleView = (TextView) findViewById(R.id.menu_title);

		homeButton = (ImageView) findViewById(R.id.main_home);
		homeButton.setOnClickListener(backClickListener);

		backButton = (ImageView) findViewById(R.id.main_back);
		backButton.setOnClickListener(backClickListener);
		backButton.setVisibility(View.VISIBLE);

		titleView.setVisibility(View.VISIBLE);
		titleView.setText(name);
	}

	/**
	 * 按钮点击监听
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the back id finishes the activity; a click on the home button reaches this
			// switch but matches no case, so nothing happens.
			switch (v.getId()) {
			case R.id.main_back:
				finish();
				break;
			}
		}
	};

}
