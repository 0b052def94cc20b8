/*
 * Shows a modal prompt whose whole window content is built by ViewFactory.buildConfirmLayout: a
 * title, a message and one or two buttons. The constructor only stores the texts and the listener.
 * The layout is built in onCreate, which the platform runs inside the first super.show(), and show
 * then widens the window to 85% of the screen. Each button press goes first to the caller's
 * DialogListener and then closes the dialog. create is the entry point DialogUtil uses, and it
 * stops the back key from closing the dialog.
 */
package com.melvitix.payment.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义提示对话框
 */
public class ConfirmDialog extends Dialog {
    private DialogListener listener;
    private String title, content, positiveText, negativeText;
    private Context context;
    private int primaryColor = Color.parseColor("#007aff");
    private boolean showCancel = true;

    
    /**
     * showCancel is unboxed into a primitive field, so it must not be null; false gives a
     * single-button layout.
     */
    public ConfirmDialog(Context context, String title, String content, String positiveText, String negativeText, Boolean showCancel,
            DialogListener listener) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示标题栏
        this.context = context;
        this.title = title;
        this.content = content;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.showCancel = showCancel;
        this.listener = listener;
    }
    
    @Override
    public void dismiss() {
        // Guarded so that calling dismiss on a dialog that is not showing does nothing.
        if (isShowing())
            super.dismiss();
    }

    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
            // The width is applied after super.show(), once onCreate has set the content; 17/20 of
            // a 1080 px screen gives 918 px.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = (getScreenWidth(context) * 17 / 20);
            getWindow().setAttributes(lp);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setContentView(ViewFactory.buildConfirmLayout(context, title, content, positiveText, negativeText, showCancel,
                new DialogListener() {
                    @Override
                    public void onPositive() {
                        if (listener != null)
                            listener.onPositive();
                        dismiss();
                    }

                    @Override
                    public void onNegative() {
                        if (listener != null)
                            listener.onNegative();
                        dismiss();
                    }
                }));
        // 透明窗口背景
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(drawable);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    private int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    

    public static ConfirmDialog create(Context context, String title, String content, String positiveText, String negativeText, Boolean showCancel,
            DialogListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(context, title, content, positiveText, negativeText, showCancel, listener);
        dialog.setCancelable(false);
        return dialog;
    }
}
