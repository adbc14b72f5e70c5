/*
 * A serializable achievement entry with snake_case JSON names; when current_steps or
 * newly_unlocked is absent, it defaults to 0 or false.
 */
package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AchievementInfo(
    @SerialName("achievement_id")
    val id: String,
    val name: String,
    @SerialName("current_steps")
    val currentSteps: Int = 0,
    @SerialName("newly_unlocked")
    val newlyUnlocked: Boolean = false,
)
