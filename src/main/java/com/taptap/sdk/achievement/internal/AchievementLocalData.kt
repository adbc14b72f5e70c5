package com.taptap.sdk.achievement.internal

import kotlinx.serialization.Serializable

/** A pending unlock (steps 0) or increment, kept until the server has taken it. */
@Serializable
internal data class AchievementLocalData(
    val achievementId: String,
    val steps: Int = 0,
    val time: Long,
    val sessionId: String,
)
