/*
 * Deserializes an achievement payload with an optional platinum achievement, read from the
 * platinum_achievement key and null when that key is absent.
 */
package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AchievementResponse(
    val achievement: AchievementInfo,
    @SerialName("platinum_achievement")
    val platinumAchievement: AchievementInfo? = null,
)
