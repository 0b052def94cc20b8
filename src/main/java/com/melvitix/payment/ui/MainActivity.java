/*
 * Hosts the main tabbed screen and a voice report loop for new payments. Tab clicks swap lazily
 * created fragments in one frame by hiding all and showing one, and they change the tab icons to
 * match. When the cached config's voice_flag is "0", a Timer fires every 10 seconds and posts
 * message 17 to the handler, which calls requestVoiceReport on the main thread; the response
 * becomes an int array passed to the audio service. A ResponseBean event with code 559512 restarts
 * or stops that loop, and a "finish" broadcast closes the screen.
 */
package com.melvitix.payment.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvitix.payment.R;
import com.melvitix.payment.audio.AudioIntentServiceArray;
import com.melvitix.payment.fragment.DiaryFragment;
import com.melvitix.payment.fragment.ManageFragment;
import com.melvitix.payment.fragment.ReceiptFragment;
import com.melvitix.payment.fragment.StatisticsFragment;
import com.melvitix.payment.ui2.Logger;
import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.util.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseLoadingActivity implements View.OnClickListener{

    private RadioGroup tabGroup;
    private RadioButton payRadio;
    private RadioButton diaryRadio;
    private RadioButton statisticRadio;
    private RadioButton manageRadio;
    private ReceiptFragment payFragment;
    private DiaryFragment diaryFragment;
    private StatisticsFragment statisticFragment;
    private ManageFragment manageFragment;
    private BroadcastReceiver finishReceiver;
    /**
     * Background timer for voice polling. It stays null until voice_flag is first "0", and it is
     * replaced rather than reused each time polling restarts, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer voiceTimer;
    /**
     * Last voice_flag read from the cached config; the value "0" starts polling.
     */
    private String voiceFlag;
    /**
     * Timer tasks run on the Timer's own thread, so they only post message 17 here. The handler is
     * created on the main thread in this field initializer and runs the request there.
     */
    private final MainHandler handler=new MainHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntentFilter intentFilter=new IntentFilter();
        // Registered for the action "finish" only; receiving it closes this screen.
        intentFilter.addAction("finish");
        finishReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("finish" .equals(intent.getAction())){
                    finish();
                }
            }
        };
        registerReceiver(finishReceiver,intentFilter);
        tabGroup= (RadioGroup)findViewById(R.id.tab_radiogroup);
        payRadio= (RadioButton) findViewById(R.id.radio_1);
        diaryRadio= (RadioButton) findViewById(R.id.radio_2);
        statisticRadio= (RadioButton) findViewById(R.id.radio_3);
        manageRadio= (RadioButton) findViewById(R.id.radio_4);
        payRadio.setOnClickListener(this);
        diaryRadio.setOnClickListener(this);
        statisticRadio.setOnClickListener(this);
        manageRadio.setOnClickListener(this);
        // The pay tab is shown first and added once. Later switches only hide and show it. A screen
        // recreated with its tabs restored takes them up again and keeps the one that was shown.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReceiptFragment) payFragment = (ReceiptFragment) fragment;
            else if (fragment instanceof DiaryFragment) diaryFragment = (DiaryFragment) fragment;
            else if (fragment instanceof ManageFragment) manageFragment = (ManageFragment) fragment;
        }
        if (payFragment == null) showPayFragment();
        // Registration lets onMessageEvent receive ResponseBean events on the main thread;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // When jsonCache is null, no polling starts here; onRestoreInstanceState then starts it
        // from the saved flag instead.
        if(PayConfig.jsonCache!=null){
            voiceFlag=PayConfig.jsonCache.optString("voice_flag");
            Logger.logError("是否语音播报",voiceFlag);
            if("0".equals(voiceFlag)){
                voiceTimer=new Timer();
                TimerTask timerTask=new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(17);

                    }
                };
                // First run after 10000 ms, then every 10000 ms until the timer is cancelled.
                voiceTimer.schedule(timerTask,10000,10000);
            }
        }


    }
    /**
     * Delivered on the main thread. Only events with code 559512 re-read voice_flag: "0" starts a
     * new polling timer in place of the current one, and any other value cancels the current one
     * if there is one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResponseBean responseBean){
        if(responseBean.getCode()==559512){
            voiceFlag=PayConfig.jsonCache.optString("voice_flag");
            if("0".equals(voiceFlag)){
                if(voiceTimer!=null){
                    // Cancelling first keeps only one timer polling; without it, each event would
                    // add another 10-second loop.
                    voiceTimer.cancel();
                }
                voiceTimer=new Timer();
                TimerTask timerTask=new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(17);

                    }
                };
                voiceTimer.schedule(timerTask,10000,10000);
            }else{
                if(voiceTimer!=null){
                    // The field keeps the cancelled timer. A later "0" replaces it, and onDestroy
                    // may cancel it again, which a Timer allows.
                    voiceTimer.cancel();
                }
            }
        }
    }
    /**
     * Asks the server for amounts to announce and hands them to the audio service. The request
     * carries trans_id "VOICE01" and the cached merId. A reply counts only when ReturnCode is
     * "000000" and total_fee is a non-empty array. For example, total_fee [1250, 300] becomes the
     * int array {1250, 300} under the extra "total". An empty or missing array starts no service,
     * and entries that are not numbers become 0.
     */
    private void requestVoiceReport() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("trans_id","VOICE01");
            jsonObject.put("merId",PayConfig.jsonCache.optString("merId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PaymentRequester requester=PaymentRequester.getInstance(this);
        requester.sendRequest(PayConfig.payUrl, 0, jsonObject.toString(), new PaymentRequester.ResultCallback() {
            @Override
            public void onSuccess(Object resObject) {
                Intent intent;
                try {
                    // The reply is parsed again from its string form, so any result object whose
                    // toString is JSON text works here.
                    JSONObject response=new JSONObject(resObject.toString());
                    // getString throws when ReturnCode is missing; the catch below then prints the
                    // stack trace and nothing is announced.
                    if("000000".equals(response.getString("ReturnCode"))){
                        JSONArray jsonArray=response.optJSONArray("total_fee");
                        if(jsonArray!=null&&jsonArray.length()>0){
                            int[] money=new int[jsonArray.length()];
                            for(int i=0,len=jsonArray.length();i<len;i++){
                                money[i]=jsonArray.optInt(i);
                            }
                            intent=new Intent(MainActivity.this,AudioIntentServiceArray.class);
                            intent.putExtra("total",money);
                            startService(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorObject) {

            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the cached voice_flag so polling can be restarted if the cached config is gone
        // when the screen is recreated.
        outState.putSerializable("voiceFlag",PayConfig.jsonCache.optString("voice_flag"));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already started polling whenever jsonCache is set, so this restart runs
        // only when it is null, which avoids a second timer.
        if(PayConfig.jsonCache==null) {
            // putSerializable stored a String, so getString reads it back; this local shadows the
            // field, which stays unchanged.
            String voiceFlag = savedInstanceState.getString("voiceFlag");
            Logger.logError("恢复", voiceFlag);
            if ("0".equals(voiceFlag)) {
                voiceTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(17);

                    }
                };
                voiceTimer.schedule(timerTask, 10000, 10000);
            }
        }
    }

    // 显示指定Fragment
    private void showPayFragment () {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each tab fragment is made once and kept in its field; later calls reuse it.
        if (payFragment == null) {
            payFragment = new ReceiptFragment();
            transaction.add (R.id.main_frame_layout, payFragment);
        }
        // Transaction steps apply in order: a new tab is added, hidden along with the rest, then
        // shown, so it ends up the only visible one.
        hideAllFragments(transaction);
        transaction.show(payFragment);
        transaction.commit();
    }
    private void showDiaryFragment () {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (diaryFragment == null) {
            diaryFragment = new DiaryFragment();
            transaction.add (R.id.main_frame_layout, diaryFragment);
        }
        hideAllFragments(transaction);
        transaction.show(diaryFragment);
        transaction.commit();
    }
    //展示管理页
    private void showManageFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (manageFragment == null) {
            manageFragment = new ManageFragment();
            transaction.add(R.id.main_frame_layout, manageFragment);
        }
        hideAllFragments(transaction);
        transaction.show(manageFragment);
        transaction.commit();
    }
    // 隐藏所有Fragment
    private void hideAllFragments (FragmentTransaction transaction) {
        if (payFragment != null) {
            transaction.hide(payFragment);
        }
        if (diaryFragment != null) {
            transaction.hide(diaryFragment);
        }
        if (statisticFragment != null) {
            transaction.hide(statisticFragment);
        }
        if (manageFragment != null) {
            transaction.hide(manageFragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registrations made in onCreate, and stops the voice polling.
        unregisterReceiver(finishReceiver);
        EventBus.getDefault().unregister(this);
        if(voiceTimer!=null){
            voiceTimer.cancel();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_1:
                if (payRadio.isChecked()) {
                    showPayFragment();
                    Drawable drawable1 =  getResources().getDrawable(R.mipmap.pay_selected);
                    payRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable1, null, null);

                    Drawable drawable2 = getResources().getDrawable(R.mipmap.diary_normal);
                    diaryRadio.setCompoundDrawablesWithIntrinsicBounds(null,drawable2,null,null);

                    Drawable drawable3 = getResources().getDrawable(R.mipmap.statistic_normal);
                    statisticRadio.setCompoundDrawablesWithIntrinsicBounds(null,drawable3,null,null);

                    Drawable drawable4 = getResources().getDrawable(R.mipmap.manage_normal);
                    manageRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable4, null, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.mipmap.pay_normal);
                    payRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
                break;
            case R.id.radio_2:
                if (diaryRadio.isChecked()) {
                    Drawable drawable2 =  getResources().getDrawable(R.mipmap.diary_selected);
                    diaryRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);

                    Drawable drawable1 =  getResources().getDrawable(R.mipmap.pay_normal);
                    payRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable1, null, null);

                    Drawable drawable3 = getResources().getDrawable(R.mipmap.statistic_normal);
                    statisticRadio.setCompoundDrawablesWithIntrinsicBounds(null,drawable3,null,null);

                    Drawable drawable4 = getResources().getDrawable(R.mipmap.manage_normal);
                    manageRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable4, null, null);
                    // Sent with the action "refresh_data" before the diary tab is shown, for any
                    // receiver that reloads its data.
                    Intent intent=new Intent("refresh_data");
                    sendBroadcast(intent);

                    showDiaryFragment();
                } else {
                    Drawable drawable = getResources().getDrawable(R.mipmap.diary_normal);
                    diaryRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
                break;
            case R.id.radio_3:
                DialogUtil.showPrompt(this,"钱包暂未开通，敬请期待！",null);
            case R.id.radio_4:
                if (manageRadio.isChecked()) {
                    showManageFragment();
                    Drawable drawable4 =  getResources().getDrawable(R.mipmap.manage_selected);
                    manageRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable4, null, null);

                    Drawable drawable1 =  getResources().getDrawable(R.mipmap.pay_normal);
                    payRadio.setCompoundDrawablesWithIntrinsicBounds(null,drawable1,null,null);

                    Drawable drawable2 =  getResources().getDrawable(R.mipmap.diary_normal);
                    diaryRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);

                    Drawable drawable3 = getResources().getDrawable(R.mipmap.statistic_normal);
                    statisticRadio.setCompoundDrawablesWithIntrinsicBounds(null,drawable3,null,null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.mipmap.manage_normal);
                    manageRadio.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; a message that arrives after the activity is collected is dropped.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        private MainHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // 17 is the voice polling tick sent by the timer tasks.
                    case 17:
                        activity.requestVoiceReport();
                        break;
                    default:
                        break;

                }
            }
        }
    }
}
