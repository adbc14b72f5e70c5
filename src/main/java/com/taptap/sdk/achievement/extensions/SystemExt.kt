/*
 * Checks whether the region's client package is installed, and launches suspend blocks in the
 * shared achievementScope on Dispatchers.Default or Dispatchers.Main, optionally after a delay.
 * dispatchMain switches the caller's own coroutine to Main. Region is read from
 * TapAchievementInternal.regionType on every call.
 */
package com.taptap.sdk.achievement.extensions

import android.content.Context
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.achievementScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Context.isTapInstalled(): Boolean {
    // Only regionType 1 selects the global package; every other value falls back to the CN name.
    val pkgName = if (TapAchievementInternal.regionType == 1) {
        PACKAGE_NAME_GLOBAL
    } else {
        PACKAGE_NAME_CN
    }
    return try {
        this.packageManager.getPackageInfo(pkgName, 0) != null
    } catch (e: Throwable) {
        false
    }
}

fun runAsync(block: suspend () -> Unit): Job {
    return achievementScope.launch(Dispatchers.Default) {
        block()
    }
}

fun runOnMain(block: suspend () -> Unit): Job {
    return runOnMainWithDelay(0L, block)
}

fun runOnMainWithDelay(delayMillis: Long = 0L, block: suspend () -> Unit): Job {
    return achievementScope.launch(Dispatchers.Main) {
        delay(delayMillis)
        block()
    }
}

suspend fun dispatchMain(block: suspend () -> Unit) {
    return withContext(Dispatchers.Main) {
        block()
    }
}

const val PACKAGE_NAME_CN = "com.taptap"
const val PACKAGE_NAME_GLOBAL = "com.taptap.global"

val tapPkgName: String
    get() = when (TapAchievementInternal.regionType) {
        // Here only 0 maps to CN; any other value, including 1, maps to global.
        0 -> PACKAGE_NAME_CN
        else -> PACKAGE_NAME_GLOBAL
    }
