/*
 * Keeps, for each action name, an ordered set of responses. Each dispatch copies that set under
 * the lock and calls the handlers outside it, so a handler can register names or dispatch again
 * without deadlock or concurrent-modification errors. Replies go to the single caller callback
 * that AppSDK.init sets.
 */
package com.lanbero.gamesdk.common.action;

import com.lanbero.gamesdk.common.ActionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes actions by name: caller actions to onAction, native actions to onNativeAction, and
 * replies to the game's callback. One name may have several responses.
 */
public class ActionCenter {
    private static final ActionCenter INSTANCE = new ActionCenter();
    /**
     * Linked collections keep registration order, so handlers run in the order they were added.
     * Adding the same response to a name twice has no effect.
     */
    private final Map<String, Set<ActionResponse>> responses = new LinkedHashMap<>();
    private ActionCallback callerCallback;

    public static ActionCenter getInstance() {
        return INSTANCE;
    }

    public synchronized void addAction(String name, ActionResponse response) {
        if (response == null) {
            return;
        }
        Set<ActionResponse> set = responses.get(name);
        if (set == null) {
            set = new LinkedHashSet<>();
            responses.put(name, set);
        }
        set.add(response);
    }

    /**
     * Not synchronized; the last caller wins.
     */
    public void setCallerCallback(ActionCallback callback) {
        this.callerCallback = callback;
    }

    /** Every distinct response registered under any name. */
    public synchronized List<ActionResponse> getResponses() {
        // Removes duplicates across names: a response registered under three names is returned
        // once.
        Set<ActionResponse> all = new LinkedHashSet<>();
        for (Set<ActionResponse> set : responses.values()) {
            all.addAll(set);
        }
        return new ArrayList<>(all);
    }

    private synchronized List<ActionResponse> responsesFor(String name) {
        Set<ActionResponse> set = responses.get(name);
        // Returns a copy, so the map can change while a dispatch is running.
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }

    public void dispatchActionToResponses(Action action) {
        // An unregistered name gives an empty list, so the action is dropped without error.
        for (ActionResponse response : responsesFor(action.action)) {
            response.onAction(action);
        }
    }

    public void dispatchActionToNatvieResponses(Action action) {
        for (ActionResponse response : responsesFor(action.action)) {
            response.onNativeAction(action);
        }
    }

    public void responseActionToCaller(Action action) {
        // Before a callback is set, replies are silently dropped.
        if (callerCallback != null) {
            callerCallback.onActionCallback(action);
        }
    }
}
