/*
 * Shows a short toast naming a newly unlocked achievement, unless toasts have been turned off
 * through TapTapAchievement.
 */
package com.taptap.sdk.achievement.ui

import android.widget.Toast
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.kit.internal.TapTapKit

internal object AchievementToastManager {
    /** Called on the main thread for a newly unlocked achievement; shows nothing while toasts are off. */
    fun showToast(info: AchievementInfo) {
        if (!TapAchievementInternal.isToastEnable) return
        // Uses TapTapKit's context, so no activity is needed.
        Toast.makeText(TapTapKit.getContext(), "成就已解锁：${info.name}", Toast.LENGTH_SHORT).show()
    }
}
