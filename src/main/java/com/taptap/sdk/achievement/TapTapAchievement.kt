/*
 * The public entry point for achievements. Every call forwards to TapAchievementInternal, which
 * holds the registered callbacks and the toast flag. setToastEnable writes that flag, and
 * AchievementToastManager reads it before each toast.
 */
package com.taptap.sdk.achievement

import com.taptap.sdk.achievement.internal.TapAchievementInternal

object TapTapAchievement {
    @JvmStatic
    fun registerCallback(callback: TapAchievementCallback) = TapAchievementInternal.registerAchievementCallback(callback)

    @JvmStatic
    fun unregisterCallback(callback: TapAchievementCallback) = TapAchievementInternal.unregisterAchievementCallback(callback)

    @JvmStatic
    fun unlock(achievementId: String) = TapAchievementInternal.unlockAchievement(achievementId)

    @JvmStatic
    fun increment(achievementId: String, steps: Int) = TapAchievementInternal.incrementSteps(achievementId, steps)

    @JvmStatic
    fun setToastEnable(enable: Boolean) {
        TapAchievementInternal.isToastEnable = enable
    }

    @JvmStatic
    fun showAchievements() = TapAchievementInternal.showAchievements()
}
