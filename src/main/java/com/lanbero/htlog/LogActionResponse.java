/*
 * Routes named SDK actions into log and report uploads: queued event logs through an
 * HtLogReporter, a one-time activation post followed by a one-time OAID supplement, error records
 * for the APM service, pay and register forwarding, and a play-time counter. registerAction
 * subscribes the singleton to each action name, and onAction and onNativeAction dispatch on that
 * name. Preference flags persisted through Utils keep the order: reportActive arms need_up_oaid,
 * and reportOaid sends only while that flag is armed. Play time is counted only after
 * handleSwitches receives switch value 1; onPause then flushes the count and onResume restarts the
 * counter.
 */
package com.lanbero.htlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alipay.g.ApmCollectServer;
import com.alipay.g.IpVersionServer;
import com.alipay.g.PromptlyLogServer;
import com.alipay.g.ActiveSupplementServer;
import com.alipay.g.HtLogReporter;
import com.alipay.g.InitRequestServer;
import com.alipay.g.PayOrderLogServer;
import com.alipay.g.AppLogInitServer;
import com.google.gson.internal.LinkedTreeMap;
import com.lanbero.gamesdk.common.ActionCallback;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.beans.EnvCombSdkInfo;
import com.lanbero.gamesdk.common.beans.HTLog;
import com.lanbero.gamesdk.common.beans.HttpData;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.HttpCallback;
import com.lanbero.gamesdk.common.network.listener.OnHttpListener;
import com.lanbero.gamesdk.common.request.api.GetSwitchesApi;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public  class LogActionResponse extends ActionResponse implements ActivityCallback {
    public final String TAG = "LogActionResponse";
    /**
     * Preference key; once it is true, reportActive returns early, so the activation post goes out
     * at most once while the preferences last.
     */
    public final String SDK_ACTIVE_KEY = "sdk_active";
    /**
     * Preference key set by reportActive and cleared by reportOaid before it posts, so each
     * activation is followed by at most one supplement.
     */
    public final String NEED_UP_OAID_KEY = "need_up_oaid";
    /**
     * Receives HTLog entries from handleHtLog, handleReportLogs and handleReportLogPost; onDestroy
     * quits its worker thread.
     */
    public final HtLogReporter reporter;
    /**
     * Built lazily by fillGameInfo together with clientInfo; a non-null gameInfo is the only
     * guard, so both are built once and then reused by every APM post.
     */
    public JSONObject gameInfo;
    public JSONObject clientInfo;

    /**
     * First value of the switch list from handleSwitches; only 1 lets the play timer start, and
     * the default 0 keeps it off until that response arrives.
     */
    public int switchState = 0;
    /**
     * Seconds counted since the last sendPlayTime; the timer task and sendPlayTime both change it
     * while holding this object's lock.
     */
    public int playSeconds = 0;
    /**
     * Non-null while a counter is scheduled; onPause cancels it and sets it back to null, which
     * lets onResume or handleSwitches create a fresh Timer.
     */
    public Timer playTimer = null;

    public LogActionResponse() throws SingletonException {
        reporter = new HtLogReporter(1000);
    }

    /**
     * Callers put this map last with putAll, so its keys override earlier ones of the same name;
     * in reportActive, for example, gameVersion from getVersionCode replaces the value from
     * getGameBuildCode. It uses the key oaId, which sits next to the lower-case oaid key that
     * callers add.
     */
    public HashMap<String,Object> getActivePa(){
        Context actContext = AppSDK.getInstance().actContext;
        HashMap<String, Object> pa = new HashMap<>();
        pa.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        pa.put("gameVersion", Utils.getVersionCode(actContext)+"");
        pa.put("logType", 1000);
        pa.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
        // The value is a string that holds JSON, {"system":"Android"}, not a nested object.
        pa.put("sysInfo", "{\"system\":\"" + "Android" + "\"}");
        pa.put("oaId", AppSDK.getInstance().getAppSDKConfig().OAID);
        pa.put("packageName",actContext.getPackageName());
        pa.put("oaidThirdSdk", AppSDK.getInstance().getAppSDKConfig().OAID_MIIT);
        pa.put("imeiThirdSdk", "");
        pa.put("androidId", AppSDK.getInstance().getAppSDKConfig().AndroidID);
        pa.put("gameTp", "app");
        return pa;
    }

    /**
     * Reads userAccountId (null when missing) and isForce (false when missing) from the action
     * extras and hands both to the reporter before replying success with the action's name and
     * tag. If the reporter is null, the caller gets an error reply with code 10004 and its message
     * from StrUtils.
     */
    public final void  handleUserAccountId(Action action){
        if (reporter != null){
            String userAccountId = SafeMap.transformTo(action.extra, "userAccountId", null, String.class);
            boolean isForce = SafeMap.transformTo(action.extra, "isForce", Boolean.FALSE);
            reporter.setAccountId(userAccountId);
            reporter.setForce(isForce);
            replyActionSuccess(action.action,action.getTag());
        }else{
            replyActionError(action.action,action.getTag(),
                    10004,
                    StrUtils.getString(10004));
        }
    }

    @Override
    public void onAction(Action action) {
        // Action names not listed here are ignored. Only user_account_id moves to the activity's
        // UI thread; the other cases run on the caller's thread.
        switch (action.action) {
            case "htlog-report":
                handleReportLogs(action);
                break;
            case "user_account_id":
                AppSDK.getInstance().actContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUserAccountId(action);
                    }
                });
                break;
            case "report_log_post":
                handleReportLogPost(action);
                break;
        }
    }

    //发送游戏游玩时间
    public final synchronized void sendPlayTime(){
        // Sends the seconds counted so far and then resets the count. A pause after 37 ticks sends
        // 37. A pause before the first tick sends 0.
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("sdk_playtime", playSeconds);
        Log.i("devlog", "sendTimeEvent: 记录时间" + playSeconds);
        HTLogUtils.htLogEvent("sdk_time", eventProperties, null);
        playSeconds = 0;
    }

    /**
     * Does nothing when playTimer is null, so callers create a new Timer first; a cancelled Timer
     * cannot accept new tasks. The task first runs after one second and then repeats every second,
     * with a fixed delay between runs.
     */
    public final void startPlayTimer(){
        if (playTimer != null){
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Under the same lock as sendPlayTime, which a pause runs on the UI thread.
                    synchronized (LogActionResponse.this) {
                        playSeconds++;
                        // During an unbroken session the count reaches 60 once a minute, so one
                        // sdk_time event carrying 60 is sent each minute and the count restarts at
                        // 0.
                        if(playSeconds >= 60){
                            sendPlayTime();
                        }
                    }
                }
            }, 1000,1000);
        }
    }

    @Override
    public void onNativeAction(Action action) {
        // Native action names not listed here are ignored; the two report calls run inside try
        // blocks, so a failure in either one does not propagate to the dispatcher.
        switch (action.action) {
            case "native-event-active":
                activeCheck();
                break;
            case "native-game-init":
                handleSwitches();
                break;
            case "native-htlog":
                handleHtLog(action);
                break;
            case "native-applog-register":
                handleAppLogRegister(action);
                break;
            case "native-applog-pay":
                handlePay(action);
                break;
            case "native-user-login":
                // Any exception from reportOaid, including one thrown while it reads the display
                // size, is dropped here.
                try {
                    reportOaid();
                } catch (Exception e) {
                }
                break;
            case "native-action-upload-info":
                reportUploadInfo(action);
                break;
            case "native-action-apm":
                try {
                    reportApm(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onPause(Activity activity) {
        // The timer is cancelled and cleared before the flush, so ticks that are no longer
        // scheduled cannot add to the count after it is sent.
        if(playTimer != null){
            playTimer.cancel();
            playTimer = null;
            sendPlayTime();
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Before handleSwitches has stored 1, a resume starts nothing; the null check keeps a
        // second Timer from being created.
        if (switchState == 1) {
            if(playTimer == null){
                playTimer = new Timer();
                startPlayTimer();
            }
        }
    }

    @Override
    public void onDestroy() {
        reporter.workerThread.quitSafely();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only request code 10018 triggers the activation report; the permission results
        // themselves are not examined, so the report runs whether or not the permission was
        // granted.
        if (requestCode == 10018){
            triggerActiveReport();
        }
    }

    public final void triggerActiveReport(){
        reportActive();
    }

    @Override
    public void registerAction() {
        // Registers the instance returned by getInstance, which can differ from this object; there
        // are 11 action names, and each one has a matching case in onAction or onNativeAction.
        LogActionResponse response = getInstance();
        ActionCenter.getInstance().addAction("htlog-report",response);
        ActionCenter.getInstance().addAction("user_account_id",response);
        ActionCenter.getInstance().addAction("report_log_post",response);

        ActionCenter.getInstance().addAction("native-game-init", response);
        ActionCenter.getInstance().addAction("native-htlog", response);
        ActionCenter.getInstance().addAction("native-applog-register", response);

        ActionCenter.getInstance().addAction("native-applog-pay", response);
        ActionCenter.getInstance().addAction("native-event-active", response);
        ActionCenter.getInstance().addAction("native-action-apm", response);
        ActionCenter.getInstance().addAction("native-action-upload-info", response);

        ActionCenter.getInstance().addAction("native-user-login", response);
    }

    public final void handleHtLog(Action action) {
        // Only a ready HTLog object under the key htlog is reported; a value of any other type is
        // dropped without a reply.
        if (action != null && action.extra != null) {
            Object htlog = action.extra.get("htlog");
            if (htlog instanceof HTLog && reporter != null) {
                reporter.report((HTLog) htlog);
            }

        }
    }

    public final void initRequest() {
        // Prepares the init request only when an AppLogKey is configured.
        if (!TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().AppLogKey)) {
            InitRequestServer server = new InitRequestServer();
            server.prepare();
        }
    }

    //入队htlog
    public final void handleReportLogs(Action action) {
        // The log list defaults to empty when missing. Each element is either used as an HTLog
        // directly or serialised to JSON and parsed back with Gson, and the whole batch is then
        // enqueued at once.
        ArrayList<Object> logs = SafeMap.transformTo(action.extra, "logs", new ArrayList<Object>());
        if (logs != null && reporter != null) {
            // Logs from the game arrive as maps; each becomes an HTLog.
            List<HTLog> htLogs = new ArrayList<>();
            for (Object log : logs) {
                htLogs.add(log instanceof HTLog ? (HTLog) log : Utils.longGson.fromJson(Utils.objectToJson(log), HTLog.class));
            }
            reporter.enqueueLogs(htLogs);
        }
    }

    //上报apm
    public final void reportApm(Action action) {
        String url = SafeMap.transformTo(action.extra, "url", "");
        // Skips errors whose URL is the APM collect endpoint itself, so a failed APM upload does
        // not lead to another APM upload.
        if (!TextUtils.isEmpty(url) && url.endsWith("/apm/api/v1/collect")){
            return;
        }
        String error = SafeMap.transformTo(action.extra, "error", "");
        String method = SafeMap.transformTo(action.extra, "method", "");
        long time = SafeMap.transformTo(action.extra, "time", 0L);
        // Must run before the request body is built: org.json's put with a null value removes the
        // key, so without it game and client would be missing.
        fillGameInfo();
        JSONObject user = new JSONObject();
        try {
            user.put("userId",Utils.getPlateFormId());
        }catch (Exception e){
            //ignore
        }
        JSONArray logs = new JSONArray();
        try {
            JSONObject log = new JSONObject();
            log.put("type","res-err");
            JSONObject ext = new JSONObject();
            ext.put("method",method);
            // The status is always 500 and the type always res-err, whatever the failed request
            // returned; the message comes from the error extra.
            ext.put("status",500);
            ext.put("msg",error);
            ext.put("url",url);
            log.put("ext",ext);
            log.put("res",url);
            log.put("ts",time);
            logs.put(log);
        }catch (Exception e){
            e.printStackTrace();
        }
        JSONObject req = new JSONObject();
        try {
            req.put("game",gameInfo);
            req.put("client",clientInfo);
            req.put("user",user);
            req.put("logs",logs);
        }catch (Exception e){
            e.printStackTrace();
        }

        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                .api(new ApmCollectServer())
                .json(req.toString())
                .request(new OnHttpListener<HttpData<String>>() {
                    @Override
                    public void onSucceed(HttpData<String> result) {
                        android.util.Log.i("devlog","onSucceed: APM");
                    }

                    @Override
                    public void onFail(Exception e) {
                        android.util.Log.i("devlog","onFail: apm");
                    }
                });
    }

    public final void handleAppLogRegister(Action action) {
        AppLogInitServer appLogRegister = new AppLogInitServer();
        // The extra named type is passed on as the app id for key validation.
        String appId = SafeMap.transformTo(action.extra, "type", "");
        appLogRegister.validateAppLogKey(appId);
    }

    //入队
    public final void handleReportLogPost(Action action) {
        // Nothing is reported when the extras are null. A logType of 0 or less, or a missing one,
        // becomes 2, so 5 stays 5 and 0 becomes 2.
        HTLog htlog = new HTLog();
        Map<String, Object> extra = action.extra;
        if (extra != null) {
            htlog.eventType = SafeMap.transformTo(extra, "eventType", null);
            htlog.eventName = SafeMap.transformTo(extra, "eventName", null);
            int type = SafeMap.transformTo(extra, "logType", 0);
            htlog.logType = type > 0 ? type : 2;
            htlog.property = SafeMap.transformTo(extra, "property", new LinkedHashMap());
            htlog.extra = SafeMap.transformTo(extra, "extra", new HashMap<>());
            if (reporter != null) {
                reporter.report(htlog);
            }
        }
    }

    public final void activeCheck() {
        // Loads any saved activeLoginMatchId into the config first, so reportActive reuses it and
        // does not create a new one.
        AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId = Utils.getPreString("activeLoginMatchId");
        boolean firstCheck = Utils.getPreBoolean("firstCheck", true);
        // firstCheck is stored as false before the report, so later starts skip activation whether
        // or not this report succeeds.
        if (firstCheck) {
            Utils.putPreBoolean("firstCheck", false);
            Utils.putPreBoolean("need", false);
            triggerActiveReport();
        }

    }

    //上报激活
    public final void  reportActive(){
        // Creates the match id once as the current milliseconds, an underscore and an id from
        // Utils, for example <millis>_<id>, and persists it so activeCheck can restore it on later
        // starts.
        if (TextUtils.isEmpty(AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId)) {
            AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId = System.currentTimeMillis()+"_"+ Utils.getAndroidID_FromUUID();
            Utils.putPreString("activeLoginMatchId", AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId);
        }
        if (reporter == null) {
            return;
        }
        // The active flag is written before the post is sent, so any later call returns here
        // whatever the post's outcome.
        if (Utils.getPreBoolean(SDK_ACTIVE_KEY, false)) {
            return;
        }
        Utils.putPreBoolean(SDK_ACTIVE_KEY, true);
        // Arms reportOaid so that the next native-user-login sends the OAID supplement.
        Utils.putPreBoolean(NEED_UP_OAID_KEY, true);
        HashMap<String, Object> params = new HashMap<>();
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        params.put("from", "active");
        params.put("oaidThirdSdk", AppSDK.getInstance().getAppSDKConfig().OAID_MIIT);
        params.put("activeLoginMatchId", AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId);
        params.putAll(Utils.getAndroidIDsMap(AppSDK.getInstance().getActContext()));
        HTLogUtils.htLogEvent("sdk_event_liuliang", params, null);
        Map<String, Object> activePa = new HashMap<>();
        activePa.put("logType", 1000);
        activePa.put("idfa", "");
        activePa.put("sysInfo", "{\"system\":\"" + "Android" + "\"}");
        // A null OAID becomes an empty string. androidId and channel are concatenated with an
        // empty string instead, so a null there is sent as the text null.
        if (AppSDK.getInstance().getAppSDKConfig().OAID == null) {
            activePa.put("oaid", "");
        } else {
            activePa.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        }
        activePa.put("oaidThirdSdk", AppSDK.getInstance().getAppSDKConfig().OAID_MIIT);
        activePa.put("androidId", AppSDK.getInstance().getAppSDKConfig().AndroidID + "");
        activePa.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel + "");
        activePa.put("activeLoginMatchId", AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId);
        activePa.put("#os_version", Build.VERSION.RELEASE);
        activePa.put("#os", "android");
        activePa.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        activePa.put("#device_model",Build.MODEL);
        activePa.put("gameVersion",Utils.getGameBuildCode(AppSDK.getInstance().actContext) +"" );
        activePa.put("packageName",AppSDK.getInstance().getActContext().getPackageName());
        activePa.put("adFrom",AppSDK.getInstance().actContext.getString(R.string.AdFrom));
        // Order matters: the Android id map and then getActivePa are added last, so their values
        // replace same-named keys set above.
        activePa.putAll(Utils.getAndroidIDsMap(AppSDK.getInstance().getActContext()));
        activePa.putAll(getActivePa());
        // The response's data field is compared as text; only the value success writes the active
        // flag here.
        postPromptly(activePa, new OnHttpListener<LinkedTreeMap>() {
                    @Override
                    public void onSucceed(LinkedTreeMap linkedTreeMap) {
                        Object dataValue = linkedTreeMap.get("data");
                        String data = dataValue != null ? dataValue.toString() : null;
                        if (data != null && data.equals("success")) {
                            Utils.putPreBoolean(SDK_ACTIVE_KEY, true);
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                        Log.d(TAG,e.getMessage());
                    }
                });

    }

    /**
     * Posts a promptly log (the activation, the ad uploads). The JSON is built from the same map
     * that signs the path.
     */
    public final void postPromptly(Map<String, Object> pa, OnHttpListener<LinkedTreeMap> listener) {
        // The same map feeds both the PromptlyLogServer api and the JSON body; HttpCallback wraps
        // the caller's listener.
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                .api(new PromptlyLogServer(pa))
                .json(Utils.mapToJson(pa))
                .request(new HttpCallback<>(listener));
    }

    //上报广告信息
    public final void reportUploadInfo(Action action) {
        // The action extras are posted unchanged as the body; success is ignored and failure is
        // only logged.
        postPromptly(action.extra, new OnHttpListener<LinkedTreeMap>() {
            @Override
            public void onSucceed(LinkedTreeMap result) {
            }

            @Override
            public void onFail(Exception e) {
                Log.d(TAG, "upload info: " + e.getMessage());
            }
        });
    }

    public final void handleSwitches() {
        android.util.Log.i("devlog","handleSwitches: ");
        Map<String, Object> params = new HashMap<>();
        // Asks for the single switch SDK_TIME, so the response list is read by its first element
        // only.
        String[] switchIdList = {"SDK_TIME"};
        params.put("switchIdList", switchIdList);
        fillSwitchParams(params);
        String payload = Utils.mapToJson(params);
        Log.d(TAG, "switch=" + payload);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                .body(payload)
                .api(new GetSwitchesApi())
                .request(new OnHttpListener<HttpData<List<Integer>>>() {
                    @Override
                    public void onSucceed(HttpData<List<Integer>> data) {
                        // A missing meta or a non-zero error code leaves switchState and the timer
                        // unchanged, and onFail does the same.
                        if (data.getMeta() == null || data.getMeta().getErrCode() != 0) {
                            return;
                        }
                        List<Integer> res = data.getData();
                        // A missing or empty list leaves switchState at its previous value.
                        if (res != null && res.size() > 0) {
                            // A value other than 1 is stored but does not stop a timer that is
                            // already running; it only keeps onResume from starting a new one.
                            switchState = res.get(0);
                            if (switchState == 1) {
                                if (playTimer == null){
                                    playTimer = new Timer();
                                    startPlayTimer();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                    }
                });
    }

    public final void reportOaid() {
        // Returns unless reportActive has armed the flag. The flag is cleared before anything is
        // sent, so an exception or a failed post later in this method does not lead to a resend.
        if (Utils.getPreBoolean(NEED_UP_OAID_KEY, false) == false) {
            return;
        }
        Utils.putPreBoolean(NEED_UP_OAID_KEY, false);
        HashMap<String, Object> params = new HashMap<>();
        params.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        params.put("from", "active");
        params.put("oaidThirdSdk", AppSDK.getInstance().getAppSDKConfig().OAID_MIIT);
        params.put("activeLoginMatchId", AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId);
        params.putAll(Utils.getAndroidIDsMap(AppSDK.getInstance().getActContext()));
        HTLogUtils.htLogEvent("sdk_event_liuliang", params, null);
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("oaid", AppSDK.getInstance().getAppSDKConfig().OAID);
        eventValues.put("oaidThirdSdk", AppSDK.getInstance().getAppSDKConfig().OAID_MIIT);
        eventValues.put("activeLoginMatchId", AppSDK.getInstance().getAppSDKConfig().activeLoginMatchId);
        eventValues.put("androidId", AppSDK.getInstance().getAppSDKConfig().AndroidID);
        EnvCombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_last_info", EnvCombSdkInfo.class);
        // uniqueId comes from the stored sdk_last_info object and is null when none has been
        // saved.
        eventValues.put("uniqueId", sdkInfo != null ? sdkInfo.getUniqueId() : null);
        eventValues.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        eventValues.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
        eventValues.put("packageName", AppSDK.getInstance().getActContext().getPackageName());
        eventValues.put("versionCode", Utils.getVersionCode(AppSDK.getInstance().getActContext()));
        eventValues.put("brand", Build.BRAND);
        eventValues.put("model", Build.MODEL);
        eventValues.put("system", "Android " + Build.VERSION.RELEASE);
        eventValues.put("osCode", Build.VERSION.SDK_INT);
        eventValues.putAll(getActivePa());
        WindowManager manager = (WindowManager) AppSDK.getInstance().actContext.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize reports the full display in pixels without subtracting system bars, so
        // widthPixels and heightPixels can exceed the app's window size.
        manager.getDefaultDisplay().getRealSize(point);
        eventValues.put("widthPixels",point.x);
        eventValues.put("heightPixels",point.y);
        EasyHttp.post(AppSDK.getInstance().getActivityLifecycle())
                .api(new ActiveSupplementServer())
                .json(Utils.mapToJson(eventValues))
                .request(new OnHttpListener<HttpData<String>>() {
                    @Override
                    public void onSucceed(HttpData<String> data) {
                        android.util.Log.i("devlog","onSucceed: 成功");
                    }
                    @Override
                    public void onFail(Exception e) {
                        android.util.Log.i("devlog","onSucceed:========= "+e.getMessage());
                    }
                });
    }

    public final void handlePay(Action action) {
        Map<String, Object> eventValues = action.extra;
        if (eventValues != null) {

            // The extra named type is read as the product id and state as the success flag;
            // missing fields default to an empty string, false and 0, and money is converted by
            // Utils.handleMoney before the pay log is validated and sent.
            String productId = SafeMap.transformTo(eventValues, "type", "");
            boolean isSuccess = SafeMap.transformTo(eventValues, "state", false);
            String orderId = SafeMap.transformTo(eventValues, "orderId", "");
            int money = SafeMap.transformTo(eventValues, "money", 0);

            PayOrderLogServer payOrderLog = new PayOrderLogServer(productId,  Utils.handleMoney(money), orderId, isSuccess);
            payOrderLog.validateAppLogKey();

        }
    }

    public final void fillGameInfo() {
        // Builds both objects once. env 0 maps to Prod and any other value to Test, and netType is
        // always unknown. If a put fails, the partly filled objects are still kept because
        // gameInfo is already non-null.
        if (gameInfo != null) {
            return;
        }
        gameInfo = new JSONObject();
        clientInfo = new JSONObject();
        try {
            gameInfo.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
            gameInfo.put("version",AppSDK.getInstance().getAppSDKConfig().GameVersion);
            gameInfo.put("env", AppSDK.getInstance().getAppSDKConfig().env==0?"Prod":"Test");
            clientInfo.put("version",AppSDK.getInstance().getAppSDKConfig().GameVersion);
            clientInfo.put("system", "Android " + Build.VERSION.RELEASE);
            clientInfo.put("platform", "Android");
            clientInfo.put("sdk",AppSDK.getInstance().getAppSDKConfig().SdkVersion);
            clientInfo.put("model", Build.MODEL);
            clientInfo.put("netType", "unknown");
            clientInfo.put("brand", Build.BRAND);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void fetchIp(ActionCallback callback) {
        long startTime = System.currentTimeMillis();
        EasyHttp.get(AppSDK.getInstance().getActivityLifecycle())
                .api(new IpVersionServer())
                .request(new OnHttpListener<HttpData<Map<String, String>>>() {
                    @Override
                    public void onSucceed(HttpData<Map<String, String>> result) {
                        try {
                            // A missing data map or ip key is swallowed and leaves ipV6 as it was;
                            // the callback still runs.
                            AppSDK.getInstance().getAppSDKConfig().ipV6 = result.getData().get("ip");
                        } catch (Exception e) {
                        }
                        if (callback != null) {
                            callback.onActionCallback(null);
                        }
                        android.util.Log.i("devlog", "onSucceed: " + AppSDK.getInstance().getAppSDKConfig().ipV6);
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Both outcomes call the callback with null, so the caller continues
                        // whether or not the IP was fetched.
                        if (callback != null) {
                            callback.onActionCallback(null);
                        }
                        // Elapsed time is logged in whole seconds through integer division, so
                        // 2500 ms is logged as 2.
                        android.util.Log.i("devlog", "onFail: Time===" + (System.currentTimeMillis() - startTime) / 1000);
                    }
                });
    }

    public final void fillSwitchParams(Map<String, Object> params) {
        // uniqueId is added only when a stored sdk_info object exists; platform takes the
        // configured SwitchesParams value.
        CombSdkInfo sdkInfo = Utils.getObjectByKey("sdk_info", CombSdkInfo.class);
        params.put("gameId", AppSDK.getInstance().getAppSDKConfig().GameID);
        params.put("gameTp", AppSDK.getInstance().getAppSDKConfig().GameTp);
        params.put("platform", AppSDK.getInstance().getAppSDKConfig().SwitchesParams);
        params.put("gameVersion", AppSDK.getInstance().getAppSDKConfig().GameVersion);
        if (sdkInfo != null) {
            params.put("uniqueId", sdkInfo.getUniqueId());
        }
        params.put("channel", AppSDK.getInstance().getAppSDKConfig().Channel);
    }

    public static LogActionResponse getInstance() {
        try {
            // Any exception from the base lookup is turned into null, so callers such as
            // registerAction can receive null.
            return getInstance(LogActionResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

}
