/*
 * AppSDK forwards these events, in registration order, to each registered response that implements
 * this interface. onKeyDown returns whether the key was handled, and AppSDK ORs the results of all
 * callbacks.
 */
package com.lanbero.gamesdk.common.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Activity events that AppSDK forwards to each registered response implementing it.
 */
public interface ActivityCallback {
    void onCreate(Bundle savedInstanceState);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean onKeyDown(int keyCode, KeyEvent event);
}
