/*
 * Runs at SDK startup once the gid, database and login tasks are done, as the dependsOn list
 * requires. It marks the achievement module as initialized and copies the region, client id,
 * client token and toast flag from the options into TapAchievementInternal. It then uploads
 * locally saved records in the background and records an init event.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
  dependsOn = [
    "com.taptap.sdk.gid.internal.GidInitializeTask",
    "com.taptap.sdk.db.internal.DBInitializeTask",
    "com.taptap.sdk.login.internal.LoginInitializeTask"
  ]
)
internal class AchievementInitializeTask : InitializeTask {
  override fun execute(
    context: Context,
    options: TapTapSdkOptions
  ) {
    TapAchievementInternal.isInitialized = true
    TapAchievementInternal.regionType = options.region
    TapAchievementInternal.clientId = options.clientId
    TapAchievementInternal.clientToken = options.clientToken
    // The upload starts only after the region, client id and token have been assigned above.
    runAsync {
      TapAchievementInternal.tryUploadLocalData()
    }
    TapAchievementInternal.isToastEnable = options.enableToast
    AchievementTracker.trackInit()
  }
}
