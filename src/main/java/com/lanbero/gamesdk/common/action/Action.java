/*
 * One message passed between the game, the SDK modules and the native modules. The name selects
 * the handlers, the tag pairs a reply with its request, extra carries free-form data and meta
 * marks errors. All fields are public and mutable.
 */
package com.lanbero.gamesdk.common.action;

import java.util.HashMap;
import java.util.Map;

/**
 * One message between the game, the SDK modules and the native modules.
 */
public class Action {
    public String action;
    public int tag;
    public Map<String, Object> extra;
    /** Null for a plain success; set for an error or a result code. */
    public ActionMeta meta;

    public Action(String action, int tag) {
        // Gives every action a fresh empty map, so handlers can add to extra without a null check.
        this(action, tag, new HashMap<>());
    }

    /**
     * The map is stored as given, so the caller and the action share it. A null map stays null.
     */
    public Action(String action, int tag, Map<String, Object> extra) {
        this.action = action;
        this.tag = tag;
        this.extra = extra;
    }

    public int getTag() {
        return tag;
    }

    public static class ActionMeta {
        public int errCode;
        public String errMsg;

        public ActionMeta() {
        }

        public ActionMeta(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }
}
