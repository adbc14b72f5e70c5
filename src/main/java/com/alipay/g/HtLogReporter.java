/*
 * Queues HTLog entries and uploads them in batches. report and enqueueLogs fill in missing id,
 * timestamp and extra, plus device and SDK fields for "track" events. They then append to
 * pendingLogs under the object lock and call scheduleFlush, which posts flushTask on the main
 * looper after delayMillis unless a flush is already pending. flushTask runs upload, which drains
 * the queue into one JSON post via CombLogServer. Success, failure or an empty queue all call
 * stopReporting, which resets the state and schedules the next flush.
 */
package com.alipay.g;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.HTLog;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.HttpCallback;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

/**
 *  日志上报
 */
public class HtLogReporter {
    public static final String TAG = "HTLogReporter";

    /**
     * Running covers the delay, the upload and its HTTP call, until a callback or an empty queue
     * resets it to Idle.
     */
    public enum ReportState { Idle, Running }

    /**
     * Sent with every batch once set; isForce is sent only alongside a non-null accountId.
     */
    public String accountId = null;
    public boolean isForce = false;

    public final HandlerThread workerThread;

    public final Handler mainHandler;
    /**
     * Volatile for reading, but every write happens under the lock on this.
     */
    public volatile ReportState state = ReportState.Idle;
    /**
     * Guarded by this; upload swaps the contents out under the lock, so new logs can be added
     * while a batch is in flight.
     */
    public final List<HTLog> pendingLogs = new ArrayList<>();

    /**
     * Milliseconds between scheduling and upload, and also between checks of the queue, since
     * stopReporting reschedules.
     */
    public int delayMillis;
    public final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(flushTask);
            upload();
        }
    };

    public HtLogReporter(int delay) {
        this.delayMillis = delay;
        this.workerThread = new HandlerThread("htlog-reporter");
        this.workerThread.start();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void enqueueLogs(List<HTLog> logList) {
        for (HTLog log: logList) {
            // Defaults: a random UUID for empty ids, the current time for timestamps of 0 or
            // below, and an empty map for null extra. The objects in logList are changed in place.
            if (TextUtils.isEmpty(log.logId))
                log.logId = UUID.randomUUID().toString();
            if (log.timestamp <= 0)
                log.timestamp = System.currentTimeMillis();
            if (log.extra == null)
                log.extra = new HashMap<>();

            if ("track".equals(log.eventType))
                fillExtras(log);
        }

        synchronized (this) {
            this.pendingLogs.addAll(logList);
            scheduleFlush();
        }
    }

    /**
     * Adds channel, client version, OAID, device, OS, network and language fields to a track
     * event's extra map, overwriting same-named keys.
     */
    public final void fillExtras(HTLog log) {
        Activity activity = AppSDK.getInstance().getActContext();

        if (log.extra == null)
            log.extra = new HashMap<>(32);

        log.extra.put("sdk_current_channel", String.valueOf(AppSDK.getInstance().getAppSDKConfig().Channel));
        log.extra.put("game_channel", String.valueOf(AppSDK.getInstance().getAppSDKConfig().Channel));
        log.extra.put("sdk_client", "app");
        // An empty ClientVersion is filled from the package's versionName and written back to the
        // shared config; if the lookup throws, it stays as it was and that value is sent.
        if (TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().ClientVersion)) {
            try {
                AppSDK.getInstance().getAppSDKConfig().ClientVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {}
        }
        log.extra.put("sdk_client_version", AppSDK.getInstance().getAppSDKConfig().ClientVersion);
        log.extra.put("sdk_trackplatform", "sdk_c");
        log.extra.put("sdk_time", System.currentTimeMillis() / 1000);
        log.extra.put("device_model", Build.MODEL);
        // A null origin channel is sent as the literal "unknow" in both keys.
        if (AppSDK.getInstance().getAppSDKConfig().GameOriginChannel != null) {
            log.extra.put("sdk_first_channel", AppSDK.getInstance().getAppSDKConfig().GameOriginChannel);
            log.extra.put("game_origin_channel", AppSDK.getInstance().getAppSDKConfig().GameOriginChannel);
        } else {
            log.extra.put("sdk_first_channel", "unknow");
            log.extra.put("game_origin_channel", "unknow");
        }
        // String.valueOf turns a null OAID into the text "null" rather than dropping the key.
        log.extra.put("sdk_oaid", String.valueOf(AppSDK.getInstance().getAppSDKConfig().OAID));
        log.extra.put("sdk_third_oaid", String.valueOf(AppSDK.getInstance().getAppSDKConfig().OAID_MIIT));
        log.extra.put("#manufacturer", Build.MANUFACTURER);
        log.extra.put("#os", "Android");
        log.extra.put("#lib", "app");
        log.extra.put("#lib_version", String.valueOf(AppSDK.getInstance().getAppSDKConfig().SdkVersion));
        log.extra.put("#os_version", Build.VERSION.RELEASE);
        log.extra.put("#device_id", String.valueOf(AppSDK.getInstance().getAppSDKConfig().AndroidID));
        log.extra.put("#network_type", Utils.getNetWorkType(activity));
        log.extra.put("#system_language", Utils.getSysLanguage());
    }

    public final void scheduleFlush() {
        synchronized (this) {
            // fast exit
            if (this.state == ReportState.Running) {
                Log.d(TAG, "日志上报状态 运行中");
                return;
            }

            this.state = ReportState.Running;
            mainHandler.postDelayed(flushTask, delayMillis);
        }
    }

    public final void upload(){
        List<HTLog> logs;
        synchronized (this) {
            // An empty queue still goes through stopReporting, which schedules another check after
            // delayMillis, so the reporter keeps polling.
            if (pendingLogs.size() == 0) {
                stopReporting();
                return;
            }
            // Copy then clear under the lock; the batch belongs to this call and is not put back
            // into pendingLogs if the post fails.
            logs = new ArrayList<>(pendingLogs);
            pendingLogs.clear();
        }
        if (logs.size() == 0) {
            stopReporting();
            return;
        }
        final Map<String, Object> map = new HashMap<>();
        map.put("platformId", Utils.getPlateFormId());
        map.put("distinctId", Utils.getDeviceID()+"");
        map.put("logSource","app-sdk");
        map.put("clientInfo", Utils.getDeviceInfo());
        if(this.accountId != null) {
            map.put("accountId",this.accountId);
            map.put("isForce",this.isForce);
        }
        map.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        map.put("gameVersion", AppSDK.getInstance().getAppSDKConfig().GameVersion);
        map.put("logs",logs);
        map.put("gameTp", AppSDK.getInstance().getAppSDKConfig().GameTp);
        final String jsonString = Utils.mapToJson(map);
        Log.d(TAG, "json = " + jsonString);
        // Both the success and the failure callback return the state to Idle and schedule the next
        // flush.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                .api(new CombLogServer())
                .json(jsonString)
                .request(new HttpCallback(new OnHttpListener<LinkedTreeMap>() {
                    @Override
                    public void onSucceed(LinkedTreeMap result) {
                        stopReporting();
                    }

                    @Override
                    public void onEnd(Call call) {
                        OnHttpListener.super.onEnd(call);
                    }

                    @Override
                    public void onFail(Exception e) {
                        stopReporting();
                    }

                    @Override
                    public void onStart(Call call) {
                        OnHttpListener.super.onStart(call);
                    }
                }));
    }

    /**
     * Removes the pending task, returns to Idle, then at once re-enters scheduleFlush, so a new
     * flush is posted after every upload attempt.
     */
    public final void stopReporting() {
        synchronized (this) {
            mainHandler.removeCallbacks(flushTask);
            this.state = ReportState.Idle;

            scheduleFlush();
        }
    }

    /**
     * Single-log form of enqueueLogs, with the same defaults and track-event enrichment.
     */
    public void report(HTLog htLog){
        Log.d(TAG, "开始上报日志");
        if (TextUtils.isEmpty(htLog.logId))
            htLog.logId = UUID.randomUUID().toString();
        if (htLog.timestamp <= 0)
            htLog.timestamp = System.currentTimeMillis();
        if (htLog.extra == null)
            htLog.extra = new HashMap<>();

        if ("track".equals(htLog.eventType)) {
            fillExtras(htLog);
        }
        Log.d(TAG, "日志内容填充队列");
        synchronized (this) {
            Log.d(TAG, "日志加入队列");
            this.pendingLogs.add(htLog);
            scheduleFlush();
        }
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setForce(boolean force) {
        this.isForce = force;
    }
}
