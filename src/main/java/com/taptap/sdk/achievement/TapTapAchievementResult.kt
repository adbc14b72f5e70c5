/*
 * The result type reported to TapAchievementCallback on success.
 */
package com.taptap.sdk.achievement

enum class TapTapAchievementType { NORMAL, PLATINUM }

data class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType,
    val currentSteps: Int,
)
