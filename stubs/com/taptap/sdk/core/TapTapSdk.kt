// Stand-in for the TapTap SDK core: keeps the options, sets up the kit and login, runs the startup tasks.
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.achievement.internal.AchievementInitializeTask
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions as InitOptions

class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int)

object TapTapSdk {
    var options: TapTapSdkOptions? = null
        private set

    /** The gid, db and login tasks that the achievement task depends on stand here as the kit and login setup. */
    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg moduleOptions: Any) {
        options = sdkOptions
        TapTapKit.init(context)
        LoginManager.init(sdkOptions.clientId, sdkOptions.region)
        val toast = moduleOptions.filterIsInstance<TapTapAchievementOptions>().firstOrNull()?.enableToast ?: true
        val taskOptions = InitOptions(sdkOptions.region, sdkOptions.clientId, sdkOptions.clientToken, toast)
        AchievementInitializeTask().execute(context, taskOptions)
    }
}
