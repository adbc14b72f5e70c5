package com.taptap.sdk.achievement.options

/** The achievement module's options for TapTapSdk.init: whether unlocks show a toast. */
class TapTapAchievementOptions(val enableToast: Boolean = true)
