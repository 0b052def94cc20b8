/*
 * A button for requesting an SMS code that shows a countdown during which it can't be clicked. A
 * click only forwards to GetSmsListener. The caller starts the countdown with startTimer, and each
 * tick and the finish go through updateState, which swaps the background, text, colour and
 * clickability.
 */
package com.melvitix.payment.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.melvitix.payment.R;

public class SMSAuthCode extends Button {

    /**
     * The countdown length in ms; it takes effect only when the timer is built.
     */
    private long mLeftTime = 60 * 1000;
    private Context mContext;
    private Button bt_getauth;
    private GetSmsListener mGetSmsListener;
    private CountDownTimer mCountDownTimer;

    public SMSAuthCode(Context context) {
        this(context, null);
    }

    public SMSAuthCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        initListeners();
    }

    private void init() {
        setBackgroundResource(R.drawable.bg_corner_white_setbar);
    }

    /**
     * 设置监听器
     */
    private void initListeners() {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mGetSmsListener != null) {
                    mGetSmsListener.onGetSms(); // 执行转调操作
                }
            }
        });
        // Ticks once per second, for example 60 ticks for the default of 60000 ms, then onFinish.
        mCountDownTimer = new CountDownTimer(mLeftTime, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                updateState(false, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                updateState(true, 0);
            }
        };
    }

    /**
     * The finished state restores the clickable label; the counting state shows the whole seconds
     * left, for example 59400 ms shows 59.
     */
    protected void updateState(boolean isFinish, long leftTime) {
        if (isFinish) {
            setBackgroundDrawable(null);
            setBackgroundResource(R.drawable.bg_corner_white_setbar);
            setTextColor(mContext.getResources().getColor(R.color.dodgerblue));
            setText("获取验证码");
            setClickable(true);
        } else {
            setBackgroundDrawable(null);
            setBackgroundResource(R.drawable.bg_smscode_select_setbar);
            setText(leftTime / 1000 + "秒后重发");
            setTextColor(mContext.getResources().getColor(R.color.smscode_select));
            setClickable(false);
        }
    }

    public void setOnGetSms(GetSmsListener getSmsListener) {
        mGetSmsListener = getSmsListener;
    }

    public void startTimer() {
        mCountDownTimer.start();
    }

    /**
     * Call this before startTimer, since startTimer starts whichever timer was built last; this
     * also re-installs the click listener.
     */
    public void setCountDownTime(long time) {
        mLeftTime = time;
        // The timer counts down the time it is built with, so it is built again.
        initListeners();
    }

    /**
     * 获取sms内容接口
     */
    public interface GetSmsListener {
        void onGetSms();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (bt_getauth != null) {
            bt_getauth.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
}
