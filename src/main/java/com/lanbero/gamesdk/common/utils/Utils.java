/*
 * Shared helpers for the SDK: preference storage, JSON conversion, device and user identifiers,
 * common request fields, URL signing, toasts and small device queries. Every preference helper
 * goes through prefs(), so AppSDK must already hold an activity context before the first call. The
 * identifiers form a chain: getUDID and createUDID fall back on getDeviceID. On first use,
 * getDeviceID derives a UUID from the Android ID through getAndroidID_FromUUID and stores it, so
 * later calls return the same value. signUrl hashes with stringToMd5, and objectToMap serialises
 * with gson and parses back with longGson.
 */
package com.lanbero.gamesdk.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.config.AppSDKConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Utils {
    private static final String PREFS_NAME = "lanbero_gamesdk";
    private static final String UDID_KEY = "udid";
    private static final String DEVICE_ID_KEY = "device_id";
    /**
     * Default Gson, used for storing and writing JSON; when it reads numbers into an Object or Map
     * they become Double.
     */
    private static final Gson gson = new Gson();
    /** Reads JSON numbers as Long when whole, else Double (the game's whole numbers stay whole). */
    public static final Gson longGson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * Looks the file up on each call through the activity context; all keys of this class share
     * this one private file.
     */
    private static SharedPreferences prefs() {
        return AppSDK.getInstance().getActContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreString(String key) {
        // An absent key yields "" rather than null, which is why every caller tests with
        // TextUtils.isEmpty.
        return prefs().getString(key, "");
    }

    public static void putPreString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getPreBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putPreBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The object stored as JSON under key, or null when there is none or it does not parse.
     */
    public static <T> T getObjectByKey(String key, Class<T> cls) {
        String json = getPreString(key);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setObjectByKey(String key, Object object) {
        // Removing on null makes a later getObjectByKey return null instead of the previously
        // stored object.
        if (object == null) {
            removeObjectByKey(key);
        } else {
            putPreString(key, gson.toJson(object));
        }
    }

    public static void removeObjectByKey(String key) {
        prefs().edit().remove(key).apply();
    }

    public static String mapToJson(Map<String, Object> map) {
        return gson.toJson(map);
    }

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * The object's JSON fields as a map; whole numbers stay Long.
     */
    public static Map<String, Object> objectToMap(Object object) {
        // Example: an int field level=3 is written as 3 and read back as Long 3 rather than Double
        // 3.0, while 2.5 stays a Double.
        return longGson.fromJson(gson.toJson(object), new TypeToken<Map<String, Object>>() {}.getType());
    }

    /**
     * The fields every SDK request carries, from the game's settings.
     */
    public static Map<String, Object> getCommonParams() {
        AppSDKConfig config = AppSDK.getInstance().getAppSDKConfig();
        // A fresh map on each call, so callers and the overload below may add entries without
        // affecting other requests.
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", config.GameID);
        params.put("channel", config.Channel);
        params.put("gameTp", config.GameTp);
        params.put("gameVersion", config.GameVersion);
        params.put("sdkVersion", config.SdkVersion);
        params.put("androidId", config.AndroidID);
        params.put("system", "android");
        return params;
    }

    /**
     * The common params with extra's entries added over them.
     */
    public static Map<String, Object> getCommonParams(Map<String, Object> extra) {
        Map<String, Object> params = getCommonParams();
        if (extra != null) {
            // Same-named keys in extra win; for example, an extra "channel" replaces
            // config.Channel.
            params.putAll(extra);
        }
        return params;
    }

    public static Map<String, Object> getAndroidIDsMap(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, Object> map = new HashMap<>();
        // When the system reports no Android ID, the value from the game's config is used instead.
        map.put("androidId", TextUtils.isEmpty(androidId) ? AppSDK.getInstance().getAppSDKConfig().AndroidID : androidId);
        return map;
    }

    /**
     * A UUID made from the Android ID (a random one when there is none).
     */
    public static String getAndroidID_FromUUID() {
        Context context = AppSDK.getInstance().getActContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            // A new random value on every call. getDeviceID stores the first one it gets, so the
            // id stays fixed for this install.
            return UUID.randomUUID().toString();
        }
        // A name-based UUID, so the same Android ID always gives the same UUID string.
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * This install's device id, made once and kept.
     */
    public static String getDeviceID() {
        String deviceId = getPreString(DEVICE_ID_KEY);
        // Only the first call derives and stores a value; every later call returns the stored
        // string until the app's data is cleared.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getAndroidID_FromUUID();
            putPreString(DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * The stored visitor udid, or the device id when none is stored.
     */
    public static String getUDID() {
        String udid = getPreString(UDID_KEY);
        // Unlike createUDID, this stores nothing, so after removeUDID it returns the device id
        // again.
        return TextUtils.isEmpty(udid) ? getDeviceID() : udid;
    }

    public static String createUDID() {
        String udid = getPreString(UDID_KEY);
        if (TextUtils.isEmpty(udid)) {
            udid = getDeviceID();
            putPreString(UDID_KEY, udid);
        }
        return udid;
    }

    public static void removeUDID() {
        prefs().edit().remove(UDID_KEY).apply();
    }

    /**
     * The logged-in user's platform id, else the cached sdk_info uniqueId, else "".
     */
    public static String getPlateFormId() {
        String platformId = AppSDK.getInstance().getUserMessage().getPlatformId();
        if (TextUtils.isEmpty(platformId)) {
            CombSdkInfo info = getObjectByKey("sdk_info", CombSdkInfo.class);
            // The cached "sdk_info" object is read from the preferences and is null when it was
            // never stored or no longer parses.
            platformId = info != null && info.getUniqueId() != null ? info.getUniqueId() : "";
        }
        return platformId;
    }

    public static Map<String, Object> getDeviceInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("platform", "Android");
        info.put("system", "Android " + Build.VERSION.RELEASE);
        info.put("osCode", Build.VERSION.SDK_INT);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        return info;
    }

    public static String codeBase64(String text) {
        return encodeBase64(text);
    }

    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String stringToMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so each byte becomes exactly two lowercase hex digits; for
                // example, byte -16 becomes 240, which is "f0".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // On any failure the result is "", so the sign would then be empty.
            return "";
        }
    }

    /**
     * path?timestamp=T&sign=S, S = md5("k1=v1&k2=v2...&timestamp=T") over the non-null params
     * sorted by key; T in seconds.
     */
    public static String signUrl(String path, Map params) {
        long timestamp = System.currentTimeMillis() / 1000L;
        StringBuilder builder = new StringBuilder();
        // A TreeMap sorts the keys in natural order, so the signed string does not depend on the
        // caller's map order.
        Map<String, Object> sorted = new TreeMap<>(params);
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            if (entry.getValue() != null) {
                // Example: params {b=2, a=1, c=null} at T=100 give "a=1&b=2&timestamp=100"; c is
                // skipped. The params are only hashed, never appended to the returned URL.
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        builder.append("timestamp=").append(timestamp);
        return path + "?timestamp=" + timestamp + "&sign=" + stringToMd5(builder.toString());
    }

    public static String signInitUrl(String path, Map<String, Object> params) {
        return signUrl(path, params);
    }

    public static void showToast(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    public static void showShortToast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    private static void toast(String msg, int duration) {
        Activity activity = AppSDK.getInstance().getActContext();
        // Posting to the UI thread lets this be called from network callbacks and background
        // threads.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, duration).show());
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }

    public static int getGameBuildCode(Context context) {
        return getVersionCode(context);
    }

    /**
     * "WIFI", "MOBILE", or "NULL" when there is no connection.
     */
    public static String getNetWorkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NULL";
            }
            // Any connected network that is not Wi-Fi, such as Ethernet, is reported as "MOBILE".
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
        } catch (Exception e) {
            return "NULL";
        }
    }

    public static String getSysLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean moveFile(String fromPath, String toPath) {
        try {
            // REPLACE_EXISTING overwrites the target. Any failure, including a missing source,
            // returns false.
            Files.move(new File(fromPath).toPath(), new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSupportClass(String className) {
        try {
            // Class.forName also initialises the class. LinkageError covers a class that exists
            // but whose dependencies cannot be loaded.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static int handleMoney(int money) {
        return money;
    }

    public static void hideVirtualButtonForDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again
            // without the dialog having to reset the flags.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
