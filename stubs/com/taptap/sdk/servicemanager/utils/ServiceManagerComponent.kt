// Stand-in for the TapTap SDK service manager: registers the stand-in services when first touched.
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.servicemanager.ServiceManager

object ServiceManagerComponent {
    init {
        ServiceManager.register(LoginService::class.java, LoginManager)
        ServiceManager.register(OpenLogService::class.java, object : OpenLogService {
            // Business logs go to the device log.
            override fun obtainOpenlog(module: String, version: String) =
                ITapOpenlog { action, params -> TapLogger.logi("openlog", "$module $version $action $params") }
        })
        ServiceManager.register(InitializerService::class.java, object : InitializerService {
            override fun getAchievementUrl(type: String): String {
                val options = TapTapSdk.options
                val host = if (options?.region == 1) "taptap.io" else "taptap.cn"
                val clientId = options?.clientId.orEmpty()
                return if (type == "uri") "taptap://$host/achievements?client_id=$clientId"
                else "https://www.$host/achievements?client_id=$clientId"
            }
        })
    }
}
