/*
 * Drives an app update for one Action: it reads the update details from the action's extra, shows
 * a confirm dialog, downloads the APK into the cache directory behind a progress HUD and hands the
 * file to the system installer. Errors and declines are reported back through ActionCenter on the
 * same action with update_step 8. showUpdateDialog must run first, because it creates the static
 * HUD that downloadFile and installApk use; onActivityForResult resumes the flow after a
 * permission screen returns.
 */
package com.lanbero.gamesdk.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanbero.gamesdk.common.ActionCallback;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.beans.UpdateInfoDate;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnDownloadListener;
import com.lanbero.gamesdk.common.network.model.HttpMethod;
import com.lanbero.gamesdk.common.utils.loading.KProgressHUD;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UpdateManger {
    private UpdateInfoDate updateInfoDate;
    /**
     * Static, so a single HUD is shared across instances; showUpdateDialog dismisses and replaces
     * any previous one.
     */
    private static KProgressHUD hud = null;
    private Action mAct;
    /**
     * Compared with the upgrade method in the update details: method 1 makes the dialog cancelable
     * and turns errors into a success report.
     */
    private final int SELECT_UPDATE = 1;//选择安装
    private final int MUST_UPDATE = 2;//强制安装


    public UpdateManger(Action action) {
        mAct = action;
        // The update details are read from extra under updateInfoDate, with a new empty
        // UpdateInfoDate passed as the fallback.
        updateInfoDate = SafeMap.transformTo(mAct.extra, "updateInfoDate", new UpdateInfoDate(), UpdateInfoDate.class);

    }

    public void haveNoPermission() {
        actionError("没有安装权限");
    }

    private void actionError(String msg) {
        // For an optional update (method 1) an error is not fatal: the caller gets errCode 0 so it
        // can carry on, and the HUD is just closed. Any other method, or null details, reports
        // failure and shows msg as a toast.
        if (updateInfoDate != null && SELECT_UPDATE == updateInfoDate.getUpgradeMethod()) {
            updateStepSuccess(8);
            if (hud != null) {
                hud.dismiss();
            }
            return;
        }
        updateStepFail(8);
        Toast.makeText(AppSDK.getInstance().actContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void updateStepFail(int step) {
        // The update details are removed from extra before the same action object goes back to its
        // caller, so the reply carries only the step and meta.
        mAct.extra.put("update_step", step);
        mAct.extra.remove("updateInfoDate");
        mAct.meta = new Action.ActionMeta();
        mAct.meta.errCode = 400;
        mAct.meta.errMsg = "更新失败";
        ActionCenter.getInstance().responseActionToCaller(mAct);
    }

    private void updateStepSuccess(int step) {
        mAct.extra.put("update_step", step);
        mAct.extra.remove("updateInfoDate");
        mAct.meta = new Action.ActionMeta();
        mAct.meta.errCode = 0;
        ActionCenter.getInstance().responseActionToCaller(mAct);
    }


    public void downloadFile() {
        // The URL comes from the update details, while the file name and checksum come from extra
        // under saveFile and md5; with no saveFile the name is the current millisecond time plus
        // .apk, e.g. 123.apk.
        Map map = mAct.extra;
        String url = updateInfoDate.getLink();
        String fileName = SafeMap.transformTo(map, "saveFile", System.currentTimeMillis() + ".apk");
        String md5 = SafeMap.transformTo(map, "md5", null);

        String downloadDirPath = AppSDK.getInstance().getActContext().getCacheDir().getAbsolutePath() + "/apkDownload/";
        File downloadDir = new File(downloadDirPath);
        File saveFile = new File(downloadDirPath + fileName);
        // The canonical-path check rejects a saveFile name that resolves outside the apkDownload
        // folder, such as one containing ../, and reports it as a download failure.
        if (!isInsideFolder(downloadDir, saveFile)) {
            actionError("下载失败");
            return;
        }
        if (downloadDir.exists()) {
            downloadDir.delete();
        }
        hud.show();
        EasyHttp.download(AppSDK.getInstance().getActivityLifecycle())
                .method(HttpMethod.GET)//GET请求，默认GET
                .file(saveFile)//缓存目录无需存储卡权限
                .url(url)//文件下载链接
                .md5(md5)
                .listener(new OnDownloadListener() {

                    @Override
                    public void onStart(File file) {
                    }

                    @Override
                    public void onByte(File file, long current, long total) {
                        OnDownloadListener.super.onByte(file, current, total);
                    }

                    @Override
                    public void onProgress(File file, int progress) {

                        hud.setProgress(progress);

                    }

                    // Any download error goes through actionError, so an optional update still
                    // reports success.
                    @Override
                    public void onError(File file, Exception e) {
                        actionError("下载失败");
                    }

                    // A finished download goes straight to the installer; no separate success
                    // report is sent from here.
                    @Override
                    public void onComplete(File file) {
                        installApk(file);
                    }

                    @Override
                    public void onEnd(File file) {
                    }
                }).start();
    }

    public void installApk(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 打开新的activity
            // 判断android N版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //判断版本大于等于7.0
                // 生成文件的uri，这里用到Fileprovider
                String packageName = AppSDK.getInstance().getActContext().getApplication().getPackageName();
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths the provider exposes, and the catch below turns that into an install
                // error.
                Uri apkUri = FileProvider.getUriForFile(AppSDK.getInstance().getActContext(),
                        packageName + ".fileProvider", file);
                // 添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // 7.0以下直接使用文件Uri
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            AppSDK.getInstance().getActContext().startActivity(intent);
            hud.dismiss();
        } catch (IllegalArgumentException e) {
            actionError("安装异常");
        }
    }

    public void onActivityForResult(int requestCode, int resultCode, Intent data) {

        // requestCode is not checked; only RESULT_OK resumes the download, and any other result
        // counts as a missing install permission.
        if (Activity.RESULT_OK == resultCode) {
            downloadFile();
        } else {
            haveNoPermission();
        }

    }

    public void showUpdateDialog() {
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
        hud = KProgressHUD.create()
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("更新中…")
                .setMaxProgress(100);

        // The dialog gets a new Action with the same action and tag but its own extra, so mAct's
        // extra is left unchanged.
        Action action = new Action(mAct.action, mAct.tag);
        String content = updateInfoDate.getContent();
        String title = updateInfoDate.getTitle();
        content = TextUtils.isEmpty(content) ? "游戏有新版本，请更新？" : content;
        title = TextUtils.isEmpty(title) ? "更新提示" : title;


        Map map = new HashMap<>();
        map.put("message", content);
        map.put("title", title);
        map.put("action", true);
        map.put("actionText", "确认更新");
        // The cancel flag is true only for an optional update (method 1) and false for every other
        // method.
        map.put("cancel", SELECT_UPDATE == updateInfoDate.getUpgradeMethod());
        action.extra = map;
        CustomDialog dialog = new CustomDialog(AppSDK.getInstance().getActContext(), action, new ActionCallback() {
            @Override
            public void onActionCallback(Action action) {
                // A missing reply value defaults to action, so only an explicit other value counts
                // as declining, which goes to actionError with an empty message.
                String operation = SafeMap.transformTo(action.extra, "action", "action");
                if ("action".equals(operation)) {
                    installProcess(action);
                } else {
                    actionError("");
                }
            }
        });
        dialog.show();
    }


    //安装过程
    private void installProcess(Action action) {
        downloadFile();
    }

    /**
     * Appending the separator stops a sibling folder whose name merely begins with the base name,
     * like apkDownload2, from passing the prefix test. Canonical paths resolve .. first, and an
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
