/*
 * Asks the payment server whether the client needs an update and passes the answer to
 * UpdateManager. checkVersion stores the activity and callback on the shared instance, checks the
 * network and sends a request. A reply that passes PayStatusUtil leads to message 0, and the
 * Handler then runs notifyUpdate, which turns the reply's flag and download link into an
 * UpdateInfo. VersionCallback is called directly when there is no network, or later when
 * UpdateManager passes or fails; other server failures show a prompt that finishes the activity.
 */
package com.melvitix.payment.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvitix.payment.util.DialogUtil;
import com.melvitix.payment.util.PayConfig;
import com.melvitix.payment.util.PayStatusUtil;
import com.melvitix.payment.util.PaymentRequester;
import com.melvitix.payment.view.ConfirmDialog.ConfirmListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
	/**
	 * One lazily created instance; each checkVersion overwrites its context, listener and
	 * response, so the most recent call's activity is used.
	 */
	private static VersionChecker instance = null;
	private Context context;
	private VersionCallback listener;
	
	private JSONObject response = null;
	/**
	 * Bound to the Looper of the thread that first calls getInstance, so notifyUpdate runs there.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 更新信息返回检查
            case 0:
            	notifyUpdate();
                break;
            default:
                break;
            }
        }
    };
	
	public static VersionChecker getInstance() {
		if (instance == null) {
			instance = new VersionChecker();
		}
		return instance;
	}
	
	public interface VersionCallback {
		/** 通过 */
		public void onSuccess(String response);
		/** 失败  */
		public void onFailure(String msg);
	}
	
	public void checkVersion(final Activity activity, VersionCallback listener) {
		this.context = activity;
		this.listener = listener;
		// An earlier check's answer must not stand in for this one's.
		this.response = null;

		// 网络检查
		if (!VersionUtil.isNetworkAvailable(context)) {

			// Without a network no request is sent, and the listener passed in is called at once.
			listener.onFailure("服务器无法连接,请检查网络！");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("trans_id", "APPDownLoad");
			json.put("appVersion", "andriod");
			json.put("versionId", VersionUtil.getVersion(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // 远程下载判断是否需要更新
		PaymentRequester.getInstance(activity).sendRequestDefaultKey(
				PayConfig.payUrl, 0, json.toString(), new PaymentRequester.ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						try {

							response = new JSONObject(result.toString());

							// Only a ReturnCode of exactly "000000" goes on. Any other code leaves
							// response set but posts nothing, and shows the server's ReturnMsg
							// with both buttons finishing the activity.
							if ("000000".equals(response.optString("ReturnCode"))) {
								Logger.logDebug("版本检测下送",result.toString());
								if (PayStatusUtil.handleResponse(activity,response.toString())) {
									handler.sendEmptyMessage(0);
								}
							} else {
								DialogUtil.showPrompt(activity,
										response.optString("ReturnMsg"),
										new ConfirmListener() {
											@Override
											public void onConfirm() {
												activity.finish();
											}

											@Override
											public void onCancel() {
												activity.finish();
											}
										});
							}
						} catch (JSONException e) {
							// An answer that is not JSON fails the check like an unreachable server.
							onFailure(e);
						}
					}

					@Override
					public void onFailure(Object error) {
						DialogUtil.showPrompt(activity, "连接服务器失败！",new ConfirmListener() {
							@Override
							public void onConfirm() {
								activity.finish();
							}

							@Override
							public void onCancel() {
								activity.finish();
							}
						});
						// When response is null here, as after a failed parse, notifyUpdate builds
						// an UpdateManager but starts no check.
						handler.sendEmptyMessage(0);
					}
				});
	}

	/** 通知更新 **/
    private void notifyUpdate() {
    		UpdateManager updateManager = new UpdateManager(context);
    		// Reads response when the message is handled, so the values come from the latest reply
    		// stored on the instance.
    		if (response != null) {
				UpdateInfo updateInfo = new UpdateInfo();
				updateInfo.setFlag(response.optString("flag"));
				updateInfo.setUrl(response.optString("downUrl"));
				
				Logger.logDebug("UpdateUtil", "检测客户端版本更新");
				updateManager.checkUpdate(updateInfo, new UpdateManager.UpdateCallback() {
	                @Override
	                public void onPassed() {
	                    // 通过验证
	                	Logger.logDebug("UpdateUtil", "版本更新检测通过!");
	                	if (listener != null) {
		            		// The listener gets the reply as JSON text only after UpdateManager
		            		// reports a pass, which includes flag "0" and a postponed update.
		            		listener.onSuccess(response.toString());
	                	}
	                }

	                @Override
	                public void onFailed() {
	                    // 更新失败
	                	if (listener != null) {
		            		listener.onFailure("客户端更新失败！");
	                	}
	                }
	            });
    		}
	}
}
