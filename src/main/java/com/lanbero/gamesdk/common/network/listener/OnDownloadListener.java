/*
 * DownloadRequest posts these calls. onByte fires for every chunk and has an empty default, while
 * onProgress fires only when the known whole percentage changes.
 */
package com.lanbero.gamesdk.common.network.listener;

import java.io.File;

/**
 * Called on the main thread: onStart, onByte and onProgress (0-100) while writing, then
 * onComplete or onError, then onEnd.
 */
public interface OnDownloadListener {
    void onStart(File file);

    default void onByte(File file, long current, long total) {
    }

    void onProgress(File file, int progress);

    void onComplete(File file);

    void onError(File file, Exception e);

    void onEnd(File file);
}
