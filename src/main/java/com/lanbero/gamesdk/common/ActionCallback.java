/*
 * Receives each reply. AdConfig also calls it with null, purely as a completion signal.
 */
package com.lanbero.gamesdk.common;

import com.lanbero.gamesdk.common.action.Action;

/**
 * The game's reply callback: every action answered to the caller ends here.
 */
public interface ActionCallback {
    void onActionCallback(Action action);
}
