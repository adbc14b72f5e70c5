/*
 * Maps generic game-SDK actions onto the TapTap SDK: initialization, image sharing, moment
 * ("dynamic") commands and opening the app's update page. Callers reach it through the shared
 * instance that getInstance creates lazily. Image sharing reads its parameters from action.extra,
 * copies each image into a TapTapShare cache folder, turns the copies into URIs and hands them to
 * the share builder, then records the outcome in a fresh action.meta. Methods take their Context
 * from the activity context held by AppSDK, so that context has to be available before they run.
 */
package com.alipay.taptapv4.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.Utils;
import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.moment.TapTapMoment;
import com.taptap.sdk.moment.model.PublishMetaData;
import com.taptap.sdk.share.TapTapShareBuilder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TapTapBridge {
    public static TapTapBridge instance;
    /**
     * Matched against the "dynamic" entry in handleMomentAction; being final and initialized with
     * literals, these are constant variables and can serve as case labels.
     */
    public final String openDynamicAction = "open_dynamic";
    public final String requestDynamicAction = "request_dynamic";
    public final String enterSceneAction = "entre_dynamic_scene";
    public final String closeSceneAction = "close_dynamic_scene";
    public final String publishDynamicAction = "publish_dynamic";
    /**
     * Creates the object on the first call and returns the same one on later calls.
     */
    public static TapTapBridge getInstance() {
        if (instance == null) {
            instance = new TapTapBridge();
        }
        return instance;
    }

    /**
     * Returns null when nothing exists at the path; on Android N and later builds a content URI
     * through FileProvider with authority package name plus ".fileProvider", which must match a
     * provider declared in the manifest or getUriForFile throws, and on older versions a plain
     * file URI.
     */
    public final Uri toFileUri(String imagePath) {
        File file = new File(imagePath);
        Uri fileUri = null;
        if (file.exists()) {
            Context context = AppSDK.getInstance().actContext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
        }
        return fileUri;
    }

    public Action shareImages(Action action) {
        // Starts with a fresh meta preset to -99, which stays the code when an exception escapes,
        // with only errMsg filled in.
        action.meta = new Action.ActionMeta();
        action.meta.errCode = -99;
        try {
            ArrayList<String> imagePaths = SafeMap.transformTo(action.extra, "imagePaths", new ArrayList<String>());
            String title = SafeMap.transformTo(action.extra, "title", "");
            String hashTag = SafeMap.transformTo(action.extra, "hashTag", "");
            String content = SafeMap.transformTo(action.extra, "content", "");
            String groupLabelId = SafeMap.transformTo(action.extra, "groupLabelId", "");
            // Gives -98 when no paths were supplied and -97 when paths were supplied but none came
            // through copying and URI conversion, for example because every move failed.
            if (!imagePaths.isEmpty()) {
                imagePaths = copyImagesToCache(imagePaths);
                ArrayList<Uri> uris = toUris(imagePaths);
                if (!uris.isEmpty()) {
                    TapTapShareBuilder builder = new TapTapShareBuilder()
                            .addTitle(title)
                            .addContents(content)
                            .addHashtagIds(hashTag)
                            .addGroupLabelId(groupLabelId)
                            .addFooterImageUrls(uris);
                    // On success the share call's own return value becomes the code.
                    action.meta.errCode = builder.build().share(AppSDK.getInstance().actContext);
                } else {
                    action.meta.errCode = -97;
                    action.meta.errMsg = "Uri is Empty !!!";
                }
            } else {
                action.meta.errCode = -98;
                action.meta.errMsg = "ImagePaths is Empty !!!";
            }
        } catch (Exception e) {
            action.meta.errMsg = e.getMessage();
        }
        return action;
    }

    public final String randomString() {
        String dictionary = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        char[] dic = dictionary.toCharArray();
        int maxLen = dic.length;
        StringBuilder builder = new StringBuilder();
        // Twelve picks from 62 characters; Math.random is below 1, so floor(random * 62) lies in
        // 0..61 and the index stays in bounds.
        for (int i = 0; i < 12; i++) {
            builder.append(dic[(int) Math.floor(Math.random() * maxLen)]);
        }
        return builder.toString();
    }

    public final ArrayList<Uri> toUris(ArrayList<String> imagePaths) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Paths with no existing file are dropped, so the result can be shorter than the input or
        // empty.
        for (int i = 0; i < imagePaths.size(); i++) {
            String imagePath = imagePaths.get(i);
            Uri fileUri = toFileUri(imagePath);
            if (fileUri != null) uris.add(fileUri);
        }
        return uris;
    }

    // Date prefix (yyMMdd, GMT+8) followed by a 12-character random suffix
    public final String createShareSessionId() {
        DateFormat format = new SimpleDateFormat("yyMMdd");
        // Pins the zone so the six-digit date prefix does not follow the device's own time zone
        // setting.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        StringBuilder builder = new StringBuilder();
        builder.append(format.format(new Date())).append(randomString());
        return builder.toString();
    }

    public final ArrayList<String> copyImagesToCache(ArrayList<String> imagePaths) {
        ArrayList<String> result = new ArrayList<>();
        // The subfolder is created on demand; the mkdirs result is only logged, so a failure there
        // surfaces later as failed moves.
        String cacheDir = AppSDK.getInstance().actContext.getCacheDir().getAbsolutePath();
        File shareDir = new File(cacheDir, "TapTapShare");
        if (!shareDir.exists()) {
            boolean success = shareDir.mkdirs();
            Log.i("taptap", "moveFileToCacheDir:" + success);
        }
        for (int i = 0; i < imagePaths.size(); i++) {
            String imagePath = imagePaths.get(i);
            // Names each copy with a random long below the current epoch milliseconds plus
            // "share.png"; only targets whose move reports success are returned, so failed images
            // are skipped rather than reported.
            long r = (long) (Math.random() * System.currentTimeMillis());
            String fileName = r + "share.png";
            String targetPath = shareDir.getAbsolutePath() + "/" + fileName;
            if (Utils.moveFile(imagePath, targetPath)) {
                result.add(targetPath);
            }
        }
        return result;
    }

    public void handleMomentAction(Action action) {
        // A "dynamic" value that matches no case makes the call do nothing.
        String itemAction = SafeMap.transformTo(action.extra, "dynamic", "");
        switch (itemAction) {
            case openDynamicAction:
                TapTapMoment.open();
                break;
            case requestDynamicAction:
                TapTapMoment.fetchNotification();
                break;
            case enterSceneAction:
                String sceneId = SafeMap.transformTo(action.extra, "scene_id", "");
                TapTapMoment.openScene(sceneId);
                break;
            case publishDynamicAction:
                // Publishing hands over the given paths directly, without the cache copy that
                // shareImages makes, and takes its text from the "title" key.
                ArrayList<String> imagePaths = SafeMap.transformTo(action.extra, "imagePaths", new ArrayList<String>());
                String content = SafeMap.transformTo(action.extra, "title", "");
                TapTapMoment.publish(new PublishMetaData(content,
                        new ArrayList<>(), imagePaths));
                break;
            case closeSceneAction:
                TapTapMoment.close();

                break;
        }
    }

    public void initSdk() {
        // Client ID and token come from AppSDK's config, and achievements are switched on through
        // their own options object.
        TapTapSdkOptions options = new TapTapSdkOptions(
                AppSDK.getInstance().getAppSDKConfig().TapTapClientID,
                AppSDK.getInstance().getAppSDKConfig().TapTapClientToken,
                0
        );
        TapTapAchievementOptions achieveOpt = new TapTapAchievementOptions(true);
        TapTapSdk.init(AppSDK.getInstance().getActContext(), options, achieveOpt);
    }

    public void openUpdatePage() {
        // Each call makes a new session ID, sent in the deep link as sess_id next to the
        // configured app ID.
        String session = createShareSessionId();

        // Any failure, such as no installed activity handling the taptap scheme, is caught and
        // only logged, so callers get no error signal.
        try {
            Uri uri = Uri.parse(String.format("taptap://taptap.com/app?app_id=%s&opener=TapSDK&open_feat=toUpdate&open_mch=coop&sess_id=%s",
                    AppSDK.getInstance().getAppSDKConfig().TapTapAPPID,
                    session));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            AppSDK.getInstance().actContext.startActivity(intent);
        } catch (Exception e) {
            Log.i("dev_user", "initView: " + e.getMessage());
        }
    }
}
