/*
 * Three public entry points build an HTLog of type track, user_set or user_add. send sets logType
 * to 2, wraps the log under the "htlog" key and dispatches it through ActionCenter.
 */
package com.lanbero.gamesdk.common.utils;

import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.beans.HTLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds analytics logs and hands them to the log module as native action "native-htlog".
 */
public class HTLogUtils {
    /**
     * A track event with its properties; extra (may be null) goes into the log's extra.
     */
    public static void htLogEvent(String eventName, Map<String, Object> property, Map<String, Object> extra) {
        HTLog htLog = new HTLog();
        htLog.eventType = "track";
        htLog.eventName = eventName;
        // Shallow copies keep later edits to the caller's maps out of the dispatched log; a null
        // property becomes an empty map while a null extra stays null.
        htLog.property = property != null ? new HashMap<>(property) : new HashMap<>();
        htLog.extra = extra != null ? new HashMap<>(extra) : null;
        send(htLog);
    }

    public static void htLogSetUserProperty(String key, Object value) {
        send(userProperty("user_set", key, value));
    }

    public static void htLogAddUserProperty(String key, Object value) {
        send(userProperty("user_add", key, value));
    }

    /**
     * User property logs carry exactly one key-value pair and no eventName.
     */
    private static HTLog userProperty(String type, String key, Object value) {
        HTLog htLog = new HTLog();
        htLog.eventType = type;
        htLog.property = new HashMap<>();
        htLog.property.put(key, value);
        return htLog;
    }

    private static void send(HTLog htLog) {
        htLog.logType = 2;
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("htlog", htLog);
        // Every log goes out under the same action name with tag 0.
        ActionCenter.getInstance().dispatchActionToNatvieResponses(new Action("native-htlog", 0, extra));
    }
}
