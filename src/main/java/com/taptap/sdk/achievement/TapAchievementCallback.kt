/*
 * Receives the outcome of achievement calls: a code with an optional result on success, or the
 * achievement id with an error on failure.
 */
package com.taptap.sdk.achievement

interface TapAchievementCallback {
    /** result is null when only the code is reported. */
    fun onAchievementSuccess(code: Int, result: TapTapAchievementResult? = null)

    /**
     * checkActionValid reports its failures here with the achievement id it was given, "" by
     * default.
     */
    fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String)
}
