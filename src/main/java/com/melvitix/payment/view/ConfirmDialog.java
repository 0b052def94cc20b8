/*
 * Shows a modal confirm dialog with a title, a message and one or two buttons, and reports the
 * pressed button to a ConfirmListener. The constructor only stores the texts. onCreate inflates
 * the layout, sizes and centres the window, and binds the texts and click handlers. onClick closes
 * the dialog and then calls back.
 */
package com.melvitix.payment.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvitix.payment.R;

public class ConfirmDialog extends Dialog implements
		android.view.View.OnClickListener {

	// 上下文对象 
	private Context context;
	// 标题 
	private String title;
	// 内容 
	private String content;
	// 确定
	private String rightText;
	// 取消
	private String leftText;
	// 按钮按下监听
	private ConfirmListener listener; 
	

	private Button leftButton;

	private Button rightButton;

	private TextView  titleView;

	private TextView  contentView;
	
	/**
	 * Defaults to true but is always overwritten by the constructor; passing a null Boolean there
	 * throws NullPointerException on unboxing.
	 */
	private boolean showCancelButton = true;

	private View dividerView;

	/**
	 * 带有标题、内容、确定和取消按钮的对话框点击监听器;
	 * 
	 */
	public static interface ConfirmListener {
		
		/**
		 * 当点击确定按钮时的回调方法;
		 */
		public void onConfirm();

		/**
		 * 当点击取消按钮时的回调方法;
		 */
		public void onCancel();

	}

	public ConfirmDialog(Context context, String title, String content,
			String rightText, String leftText,Boolean showCancelButton,ConfirmListener confirmListener) {
		super(context, R.style.Theme_Dialog);

		this.context = context;
		this.title = title;
		this.content = content;
		this.rightText = rightText;
		this.leftText = leftText;
		this.showCancelButton = showCancelButton;
		this.listener = confirmListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)) 
				.getDefaultDisplay();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// The dialog takes 85% of the display width, for example 918 px on a 1080 px wide screen.
		layoutParams.width = (int) (display.getWidth() * 0.85);
		getWindow().setAttributes(layoutParams);
		getWindow().setGravity(Gravity.CENTER);

		// Neither an outside touch nor the back key closes the dialog, so the user can leave it
		// only through one of the buttons.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		titleView =  (TextView) findViewById(R.id.dialogtitle);
		contentView =  (TextView) findViewById(R.id.dialogcontent);
		dividerView =  findViewById(R.id.view_middle);
		titleView.setText(title);
		contentView.setText(content);
		leftButton = (Button) findViewById(R.id.btnleft);
		rightButton = (Button) findViewById(R.id.btnright);
		// With the cancel button hidden, the divider is hidden too and only the right button
		// remains; leftText is still set on the hidden button.
		if(!showCancelButton){
			leftButton.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
		leftButton.setText(leftText);
		rightButton.setText(rightText);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		setPressedEffect(leftButton);
		setPressedEffect(rightButton);

	}

	@Override
	public void onClick(View view) {
		// The dialog is dismissed before the listener runs, whichever button was pressed; with a
		// null listener the click only closes it.
		dismiss();
		switch (view.getId()) {
		case R.id.btnleft:
			if(listener != null){
				listener.onCancel();
			}
			break;
		case R.id.btnright:
			if(listener != null){
				listener.onConfirm();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Turns the view's background grey while a finger is down and white again when it lifts.
	 */
	private static void setPressedEffect(final View view) {
	
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				//手指按下
				case MotionEvent.ACTION_DOWN:
					view.setBackgroundColor(Color.parseColor("#e7e7e7"));
					
					break;
					//手指抬起
				case MotionEvent.ACTION_UP:
					view.setBackgroundColor(Color.WHITE);
					break;
				}
				// The touch is not consumed, so the button's normal handling still runs and
				// onClick still fires.
				return false;
			}
		});
	}
}
