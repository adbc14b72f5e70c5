/*
 * Shared helpers for the achievement module: a coroutine scope, logging under one tag, preference
 * file naming, a precondition check and a network check. checkActionValid reports its failure to
 * the callbacks itself, so callers only need to stop when it returns false.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import android.net.ConnectivityManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

private const val TAG = "TapAchievement"

/**
 * With a SupervisorJob, one failing child coroutine does not cancel the others in this scope.
 */
internal val achievementScope = CoroutineScope(SupervisorJob())

internal fun logInfo(message: String) = TapLogger.logi(TAG, message)

internal fun logError(message: String, throwable: Throwable? = null) = TapLogger.loge(TAG, message, throwable)

/** The SharedPreferences name of an account's pending records. */
internal fun String.getSPName() = "tap_achievement_$this"

/** True once the SDK is initialised and a TapTap account is logged in; otherwise the callbacks get the failure. */
internal fun checkActionValid(achievementId: String = ""): Boolean {
    // The checks run in order, so an uninitialised SDK reports 80000 even when no account is
    // logged in. `else -> return true` leaves before the logging.
    val (code, message) = when {
        !TapAchievementInternal.isInitialized -> 80000 to "TapTap SDK is not initialized"
        (ServiceManager.getService(LoginService::class.java) as? LoginService)?.currentTapAccount == null ->
            80001 to "No TapTap account is logged in"
        else -> return true
    }
    logInfo("checkActionValid fail, $message")
    TapAchievementInternal.notifyAchievementError(achievementId, code, message)
    return false
}

@Suppress("DEPRECATION")
internal fun isNetworkAvailable(): Boolean {
    val manager = TapTapKit.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // False when there is no active network or it is not connected.
    return manager.activeNetworkInfo?.isConnected == true
}
