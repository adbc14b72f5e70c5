/*
 * getString maps reply codes to fixed messages and gives one generic text for any code not listed;
 * getResourceString looks a string up by name through AppSDK's current activity.
 */
package com.lanbero.gamesdk.common.utils;

import android.app.Activity;

import com.lanbero.gamesdk.common.AppSDK;

/**
 * Messages for the SDK's reply codes, and string resources by name.
 */
public class StrUtils {
    public static String getString(int code) {
        switch (code) {
            case 0:
                return "成功";
            case 10004:
                return "日志模块未初始化";
            case 10015:
                return "用户取消登录";
            case 10016:
                return "登录失败";
            case 10017:
                return "用户取消支付";
            case 10018:
                return "无可用的登录缓存,请重新登录";
            case 10019:
                return "验证码发送失败";
            case 10048:
                return "未获取到用户信息";
            case 10070:
                return "TapTap登录进行中,请勿重复请求";
            case 10081:
                return "创建订单失败,请检查网络";
            case 10085:
                return "创建订单失败,返回数据为空";
            case 10100:
                return "登录已失效,请重新登录";
            case 10107:
                return "网络请求失败,请检查网络";
            // Every unlisted code, including codes added elsewhere later, gets this same generic
            // text.
            default:
                return "未知错误";
        }
    }

    /**
     * The app's string resource of that name, or "" when there is none.
     */
    public static String getResourceString(String name) {
        // AppSDK must already hold an activity; it supplies both the resources and the package
        // name for the lookup.
        Activity activity = AppSDK.getInstance().getActContext();
        // Example: a name with no matching string resource gives id 0.
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return id == 0 ? "" : activity.getString(id);
    }
}
