/*
 * Builds dialog views in code for ConfirmDialog and the update progress dialog. buildConfirmLayout
 * stacks a title, a message, a divider and a row of one or two buttons on a white rounded
 * background. buildCustomLayout does the same around any view the caller supplies, adding the
 * button row only when a callback is given. Button presses go straight to the supplied listener,
 * and closing the dialog is left to that listener. Sizes go through dpToPx, and each button gets a
 * grey pressed background from addTouchHighlight.
 */
package com.melvitix.payment.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvitix.payment.ui2.DialogUtil.ConfirmCallback;

/**
 * 对话框默认组件
 */
public class ViewFactory {
    // 强调色
    private static int accentColor = Color.parseColor("#02b300");

    public static LinearLayout buildConfirmLayout(Context context, String title, String msg, String pos, String neg, Boolean showCancel,
            final DialogListener clickListener) {
        // 创建总布局容器
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 设置圆角与背景色
        int cornerRadius = dpToPx(context, 5);
        // The rounded white drawable forms the card; ConfirmDialog makes its window transparent so
        // the corners show.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(cornerRadius);
        mainLayout.setBackgroundDrawable(gradientDrawable);
        // 创建标题
        TextView txtTitle = new TextView(context);
        txtTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding and margins are given in dp and converted, so spacing scales with screen
        // density.
        txtTitle.setPadding(0, dpToPx(context, 20), 0, dpToPx(context, 20));
        txtTitle.getPaint().setFakeBoldText(true);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setTextSize(22);
        txtTitle.setText(title);
        // 分隔线
        View divider_1 = new View(context);
        divider_1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        divider_1.setBackgroundColor(Color.BLACK);
        // 创建摘要
        TextView txtMsg = new TextView(context);
        // WRAP_CONTENT width with CENTER_HORIZONTAL gravity centres a short message, and 20 dp
        // side margins keep long text off the edges.
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        msgParams.setMargins(dpToPx(context, 20), dpToPx(context, 5), dpToPx(context, 20), dpToPx(context, 30));
        msgParams.gravity = Gravity.CENTER_HORIZONTAL;
        txtMsg.setLayoutParams(msgParams);
        txtMsg.setTextColor(Color.BLACK);
        txtMsg.setTextSize(18);
        txtMsg.setText(msg);
        // 按钮容器
        LinearLayout btnLayout = new LinearLayout(context);
        btnLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        // One params object with weight 1 is shared by both buttons, so they split the row
        // equally; a single button fills the row.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // 按钮 1
        final TextView btnPos = new TextView(context);
        btnPos.setLayoutParams(lparams);
        btnPos.setGravity(Gravity.CENTER_HORIZONTAL);
        btnPos.setPadding(0, dpToPx(context, 12), 0, dpToPx(context, 12));
        btnPos.setTextColor(accentColor);
        btnPos.setTextSize(20);
        btnPos.setText(pos);
        // The click only forwards to the listener; closing the dialog is up to that listener, as
        // ConfirmDialog does.
        btnPos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onPositive();
            }
        });
        addTouchHighlight(btnPos);
          
        // showCancel is unboxed here, so a null value would throw before either branch runs.
        if (showCancel) {
        	  // 分隔线
            View divider_v = new View(context);
            divider_v.setBackgroundColor(Color.BLACK);
            // A divider 1 px wide that stretches to the row's height between the two buttons.
            divider_v.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
            // 按钮 2
            final TextView btnNeg = new TextView(context);
            btnNeg.setLayoutParams(lparams);
            btnNeg.setGravity(Gravity.CENTER_HORIZONTAL);
            btnNeg.setPadding(0, dpToPx(context, 12), 0, dpToPx(context, 12));
            btnNeg.setTextColor(accentColor);
            btnNeg.setTextSize(20);
            btnNeg.setText(neg);
            btnNeg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onNegative();
                }
            });
            addTouchHighlight(btnNeg);
          
            // 添加按钮及分隔线
            btnLayout.addView(btnPos);
            btnLayout.addView(divider_v);
            btnLayout.addView(btnNeg);
            
        } else {
            // 添加按钮
            btnLayout.addView(btnPos);
        }
        // 添加组件到总容器
        mainLayout.addView(txtTitle);
        mainLayout.addView(txtMsg);
        mainLayout.addView(divider_1);
        mainLayout.addView(btnLayout);
        return mainLayout;
    }

    /**
     * pos labels the single button. The title and contentView always appear; the divider and
     * button row appear only when clickListener is non-null. The caller keeps its own reference to
     * contentView, as UpdateManager does with the progress bar, to update it later.
     */
    public static LinearLayout buildCustomLayout(Context context, String title, View contentView, String pos, final ConfirmCallback clickListener) {
        // 创建总布局容器
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 设置圆角与背景色
        int cornerRadius = dpToPx(context, 5);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(cornerRadius);
        mainLayout.setBackgroundDrawable(gradientDrawable);
        // 标题
        TextView txtTitle = new TextView(context);
        txtTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setPadding(0, dpToPx(context, 20), 0, dpToPx(context, 20));
        txtTitle.getPaint().setFakeBoldText(true);
        txtTitle.setTextColor(Color.parseColor("#020202"));
        txtTitle.setTextSize(20);
        txtTitle.setText(title);
        // 分隔线
        View divider_1 = new View(context);
        divider_1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        divider_1.setBackgroundColor(Color.BLACK);
        // 按钮容器
        LinearLayout btnLayout = new LinearLayout(context);
        btnLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // 按钮 1
        final TextView btnPos = new TextView(context);
        btnPos.setLayoutParams(lparams);
        btnPos.setGravity(Gravity.CENTER_HORIZONTAL);
        btnPos.setPadding(0, dpToPx(context, 12), 0, dpToPx(context, 12));
        btnPos.setTextColor(accentColor);
        btnPos.setTextSize(20);
        btnPos.setText(pos);
        // Only onConfirm is ever called from this layout, because it has no second button.
        btnPos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onConfirm();
            }
        });
        addTouchHighlight(btnPos);
        
        // 组合
        btnLayout.addView(btnPos);

        // 添加组件到总容器
        mainLayout.addView(txtTitle);

        // contentView keeps the layout params it already has, and it must not already have a
        // parent, or addView throws.
        mainLayout.addView(contentView);
        if (clickListener != null) {
	        mainLayout.addView(divider_1);
	        mainLayout.addView(btnLayout);
        }
        
        return mainLayout;
    }

    public static ProgressBar createProgressBar(Context mContext) {
    	// The horizontal style gives a determinate bar with a default maximum of 100, which
    	// matches the percentage UpdateManager sets.
    	ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        // 10 px high with 10 px side and bottom margins, given in pixels, not dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 10);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL); 
        params.setMargins(10, 0, 10, 10); 
        progressBar.setLayoutParams(params);
        // ClipDrawable shows only the left part of the solid colour. The bar sets its level from
        // progress, so 42 of 100 gives level 4200 of 10000 and draws 42% of the width.
        progressBar.setProgressDrawable(new ClipDrawable(new ColorDrawable(Color.parseColor("#0079f2")), Gravity.LEFT,ClipDrawable.HORIZONTAL));
        return progressBar;
    }
    
    // dip转px
    private static int dpToPx(Context context, float value) {
        // Multiplies by density and adds 0.5 so the int cast rounds to nearest: 5 dp at density
        // 2.75 is 13.75 + 0.5 = 14.25, giving 14 px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 触点高亮反馈
    @SuppressWarnings("deprecation")
    private static void addTouchHighlight(final View view) {
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down turns the view grey and up restores white; other actions leave the
                // background unchanged.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundColor(Color.parseColor("#e7e7e7"));
                    break;

                case MotionEvent.ACTION_UP:
                    view.setBackgroundColor(Color.WHITE);
                    break;
                }
                // Returning false leaves the event unconsumed, so the view's own handling, and
                // with it the click, still runs.
                return false;
            }
        });
    }
}
