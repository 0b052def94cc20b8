/*
 * Takes a client update from a server flag to a prompt, a download and an install. checkUpdate
 * stores the link, the description and the file name in params and picks a path by flag; the
 * dialogs lead to startDownload, which either shows a progress dialog and streams the package
 * through HttpClient or opens the link in a browser. Download callbacks post messages to a
 * Handler, which updates the bar and, once the file is saved, runs installApk. The fields
 * progress, downloadDir, progressBar and progressDialog carry state between these steps, and
 * outcomes reach the caller only through UpdateCallback.
 */
package com.melvitix.payment.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;

import com.melvitix.net.HttpClient;
import com.squareup.okhttp.Request;
import com.melvitix.net.callback.StreamCallback;
import com.melvitix.payment.ui2.DialogUtil.ConfirmCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 客户端版本更新：提示、下载与安装
 */
public class UpdateManager {
    public static String savePath = "";
    public static String appPath = "";

    // true：内部下载（显示进度条），false：调启浏览器
    public static boolean inAppDownload = true;

    private int progress;// 下载进度
    private Context context;
    private ProgressBar progressBar;
    private Dialog progressDialog;
    private boolean cancelled = false;

    /**
     * Set in onResponse before the file is written, and read again by installApk to find the same
     * file.
     */
    private String downloadDir; // 下载目录

    public UpdateCallback callback = null;
    HashMap<String, String> params;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so bar updates
     * and the install run there; what 1 refreshes the bar from progress, and what 2 installs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                progressBar.setProgress(progress);
                break;

            case 2:
                // 执行安装
                installApk();
                break;
            }
        }
    };

    public UpdateManager(Context context) {
        this.context = context;
    }

    public interface UpdateCallback {
        /**
         * 版本更新通过，不需要更新或选择稍后更新
         */
        public void onPassed();

        /**
         * 下载失败或取消更新
         */
        public void onFailed();
    }

    /**
     * 检测客户端匹配新版本
     */
    public void checkUpdate(UpdateInfo updateInfo, UpdateCallback callback) {
        // A flag other than "0", "1" or "2", null included, shows nothing and calls no callback.
        this.callback = callback;
        params = new HashMap<String, String>();
        params.put("url", updateInfo.getUrl());
        params.put("dec", updateInfo.getDescription());
        params.put("appsize", "20971520");
        // The package is saved under this name, and installApk looks for the same name.
        params.put("appname", "秒收.apk");
        // 忽略更新
        if ("0".equals(updateInfo.getFlag())) {
            if (this.callback != null)
                this.callback.onPassed();
        }
        // 立即更新
        else if ("2".equals(updateInfo.getFlag())) {
            // The forced path offers a single button, and because the dialog does not close on the
            // back key, downloading is the only way forward.
            showForceDialog();
        }
        // 通知更新
        else if ("1".equals(updateInfo.getFlag())) {
            // 显示提示对话框
            showUpdateDialog();
        }
    }

    /**
     * 通知更新
     */
    private void showUpdateDialog() {
        String content = params.get("dec");
        // A null or empty description falls back to a fixed prompt text.
        content = content == null || "".equals(content) ? "你好，检测到新版本，是要立即更新吗?" : content;
        DialogUtil.showConfirmDialog(context, "现在更新", "稍后更新", "更新提示", content, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                startDownload();
            }

            @Override
            public void onCancel() {
                // Postponing counts as passing the check.
                if (callback != null)
                    callback.onPassed();
            }
        });

    }

    /**
     * 强制更新
     */
    private void showForceDialog() {
        String content = params.get("dec");
        content = content == null || "".equals(content) ? "你好，检测到新版本，是要立即更新吗?" : content;
        DialogUtil.showAlertDialog(context, "立即更新", "更新提示", content, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                startDownload();
            }

            @Override
            public void onCancel() {
            }
        });

    }

    /** 更新方式 **/
    private void startDownload() {
        // 内部更新
        if (inAppDownload) {
            // The dialog is shown first, and then its window content is replaced by the custom
            // layout holding the new progress bar, which handler message 1 later updates.
            progressDialog = new AlertDialog.Builder(context).create();
            // 设置进度条是否可以按退回键取消
            progressDialog.setCancelable(false);
            progressDialog.show();
            Window window = progressDialog.getWindow();
            progressBar = ViewFactory.createProgressBar(context);
            window.setContentView(ViewFactory.buildCustomLayout(context, "正在更新,请稍后...", progressBar, "取消更新", new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    progressDialog.dismiss();
                    // 取消通信
                    HttpClient.getInstance(context).cancel(1005);
                    if (callback != null)
                        callback.onFailed();
                }

                @Override
                public void onCancel() {
                }
            }));
            // Started only after the dialog and progressBar exist, since progress messages write
            // to that bar.
            downloadApk();
        }
        // 调启浏览器更新
        else {
            // On the browser path the caller gets no callback from here.
            Uri uri = Uri.parse(params.get("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    /**
     * 启动下载
     */
    private void downloadApk() {
        HttpClient.getInstance(context).request(params.get("url"), 1005, null, new StreamCallback() {
            @Override
            public void onResponse(InputStream data) {
                // When external storage is mounted the file goes to its download folder; otherwise
                // it goes to the app's directory under /data/data.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    downloadDir = sdpath + "download";
                }
                else {
                    downloadDir = "/data/data/" + context.getPackageName();
                }
                File file = new File(downloadDir);
                if (!file.exists()) {
                    file.mkdir();
                }
                File saveApk = new File(downloadDir, params.get("appname"));
                // The dialog is closed and the install posted only when the whole stream was
                // written.
                if (saveStream(saveApk, data)) {
                    // 关闭进度对话框
                    progressDialog.dismiss();
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                progressDialog.dismiss();
                if (callback != null)
                    callback.onFailed();
            }

            @Override
            public void onProgress(float progress, boolean done) {
                super.onProgress(progress, done);
                // 计算进度条位置
                UpdateManager.this.progress = (int) (progress * 100);
                // The bar is updated on the handler's thread, not in this callback.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 开始安装新版本
     */
    private void installApk() {
        File apkfile = new File(downloadDir, params.get("appname"));
        // When the file is missing, the method returns here without a callback.
        if (!apkfile.exists()) {
            return;
        }
        // A package whose signatures differ from the installed app is deleted and reported as
        // failed before any install starts.
        if (!hasInstalledAppSignature(apkfile)) {
            apkfile.delete();
            if (callback != null)
                callback.onFailed();
            return;
        }
        // Mode 644 keeps read/write for the owner and gives everyone else read access; a failed
        // chmod is only printed.
        String command = "chmod 644 " + apkfile.toString();
        try {
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because context may not be an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
        // 结束当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 校验安装包签名与当前客户端签名一致
     */
    private boolean hasInstalledAppSignature(File apkfile) {
        // Both lookups ask for signatures. A package with null or empty signatures fails, and
        // Arrays.equals requires the same count and order, element by element. Any exception is
        // logged and counts as a mismatch.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            Logger.logError("UpdateManager", e.getMessage());
            return false;
        }
    }

    /**
     * 保存Stream流数据
     */
    public boolean saveStream(File file, InputStream in) {
        // Returns true only after every byte has been copied and the file closed; any exception is
        // logged and gives false.
        boolean success = false;
        try {
            // An existing file is deleted and recreated, so old content never remains past the new
            // length.
            if (!file.exists()) {
                file.createNewFile();
            }
            else {
                file.delete();
                file.createNewFile();
            }
            // The file is closed on every way out, a failed read or write included.
            try (OutputStream outstream = new FileOutputStream(file)) {
                // Copies in 1024-byte chunks: 2500 bytes may arrive as 1024, 1024 and 452 before
                // read returns -1.
                int buffSize = 1024;
                byte[] data = new byte[buffSize];
                int len = 0;
                while ((len = in.read(data)) != -1) {
                    outstream.write(data, 0, len);
                    outstream.flush();
                }
            }
            success = true;
        } catch (Exception e) {
            Logger.logError("UpdateManager", e.getMessage());
        }
        return success;
    }
}
