/*
 * Base class of every module handler. The constructor records each instance in a static map keyed
 * by its concrete class and refuses a second one, so getInstance either returns the recorded
 * instance or creates it reflectively. Subclasses register their names in registerAction and
 * override onAction or onNativeAction. The reply helpers build Actions and send them either to the
 * game's callback through ActionCenter or back through native dispatch.
 */
package com.lanbero.gamesdk.common.action;

import java.util.HashMap;
import java.util.Map;

/**
 * A module's handler. Each subclass has one instance, made through getInstance(Class).
 */
public abstract class ActionResponse {
    private static final Map<Class<?>, ActionResponse> INSTANCES = new HashMap<>();

    public static class SingletonException extends Exception {
        public SingletonException(String message) {
            super(message);
        }
    }

    public ActionResponse() throws SingletonException {
        synchronized (INSTANCES) {
            // getClass() is the concrete subclass, so each subclass has its own slot. A direct new
            // after getInstance throws.
            if (INSTANCES.containsKey(getClass())) {
                throw new SingletonException(getClass().getName() + " already exists");
            }
            INSTANCES.put(getClass(), this);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends ActionResponse> T getInstance(Class<T> clazz) throws Exception {
        synchronized (INSTANCES) {
            T instance = (T) INSTANCES.get(clazz);
            // Creation happens inside the lock, so two threads cannot both create an instance. The
            // constructor's own lock on INSTANCES is reentrant. A no-argument constructor is
            // needed, and reflection errors reach the caller.
            return instance != null ? instance : clazz.getDeclaredConstructor().newInstance();
        }
    }

    public abstract void registerAction();

    public void onAction(Action action) {
    }

    public void onNativeAction(Action action) {
    }

    public void replyAction(Action action) {
        ActionCenter.getInstance().responseActionToCaller(action);
    }

    public void replyAction(String action, int tag, Map<String, Object> extra) {
        replyAction(new Action(action, tag, extra));
    }

    /**
     * A success reply has a null meta and an empty extra.
     */
    public void replyActionSuccess(String action, int tag) {
        replyAction(new Action(action, tag));
    }

    public void replyActionSuccess(String action, int tag, Map<String, Object> extra) {
        replyAction(new Action(action, tag, extra));
    }

    public void replyActionError(String action, int tag, int errCode, String errMsg) {
        replyAction(error(action, tag, errCode, errMsg));
    }

    public void replyActionToNative(Action action) {
        // The reply goes to the onNativeAction handlers of that name, which can include this
        // response itself.
        ActionCenter.getInstance().dispatchActionToNatvieResponses(action);
    }

    public void replyActionToNative(String action, int tag, Map<String, Object> extra) {
        replyActionToNative(new Action(action, tag, extra));
    }

    public void replyActionErrorToNative(String action, int tag, int errCode, String errMsg) {
        replyActionToNative(error(action, tag, errCode, errMsg));
    }

    /**
     * Example: error("pay", 3, 1001, "x") gives an Action named pay with tag 3, an empty extra and
     * meta {1001, "x"}.
     */
    private static Action error(String action, int tag, int errCode, String errMsg) {
        Action reply = new Action(action, tag);
        reply.meta = new Action.ActionMeta(errCode, errMsg);
        return reply;
    }
}
