/*
 * Records achievement SDK calls (init, start, success, fail) as business log events sent through
 * an openlog logger. Each track method builds a string map of call details, encodes it to JSON
 * with TapJson, and passes it to reportBizLog under a single "args" key. If encoding throws, the
 * error is logged and the literal "json convert error" is sent in place of the JSON, so an event
 * is still reported. The logger service is looked up lazily, on the first report.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString

object AchievementTracker {
    /**
     * Resolved on first access, which happens inside the runAsync block of reportBizLog rather
     * than when the object is created.
     */
    private val openLogService: OpenLogService by lazy {
        ServiceManager.getService(
            OpenLogService::class.java,
        ) as OpenLogService
    }

    /**
     * Nullable: if obtainOpenlog returns null, events are still printed locally by reportBizLog
     * but not reported.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        openLogService.obtainOpenlog("TapAchievement", "4.5.4")
    }

    internal fun trackInit() {
        // The init event carries only the function name, with no session or achievement id.
        val arg = mutableMapOf("func_name" to "init")
        val args =
            try {
                TapJson.json.encodeToString(arg)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", cause = e)
                null
            }

        reportBizLog(
            action = "init",
            paramMap = mapOf("args" to (args ?: "json convert error")),
        )
    }

    /**
     * An empty achievementId leaves the key out entirely, so trackStart("unlock", "s1") encodes
     * {"func_name":"unlock","session_id":"s1"}; mutableMapOf keeps insertion order in the JSON.
     */
    internal fun trackStart(
        funcName: String,
        sessionId: String,
        achievementId: String = "",
    ) {
        val arg =
            mutableMapOf<String, String>().apply {
                this["func_name"] = funcName
                this["session_id"] = sessionId
                if (achievementId.isNotEmpty()) {
                    this["achievement_id"] = achievementId
                }
            }
        val args =
            try {
                TapJson.json.encodeToString(arg)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", cause = e)
                null
            }

        reportBizLog(
            action = "start",
            paramMap = mapOf("args" to (args ?: "json convert error")),
        )
    }

    /**
     * Builds the same map as trackStart; only the reported action differs.
     */
    internal fun trackSuccess(
        funcName: String,
        sessionId: String,
        achievementId: String = "",
    ) {
        val arg =
            mutableMapOf<String, String>().apply {
                this["func_name"] = funcName
                this["session_id"] = sessionId
                if (achievementId.isNotEmpty()) {
                    this["achievement_id"] = achievementId
                }
            }
        val args =
            try {
                TapJson.json.encodeToString(arg)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", cause = e)
                null
            }

        reportBizLog(
            action = "success",
            paramMap = mapOf("args" to (args ?: "json convert error")),
        )
    }

    /**
     * The map holds only strings, so errorCode is converted with toString; null code or message
     * and an empty achievementId each drop their key.
     */
    internal fun trackFail(
        funcName: String,
        sessionId: String,
        achievementId: String = "",
        errorCode: Int? = null,
        errorMessage: String? = null,
    ) {
        val arg =
            mutableMapOf<String, String>().apply {
                this["func_name"] = funcName
                this["session_id"] = sessionId
                if (errorCode != null) {
                    this["error_code"] = errorCode.toString()
                }
                if (errorMessage != null) {
                    this["error_msg"] = errorMessage
                }
                if (achievementId.isNotEmpty()) {
                    this["achievement_id"] = achievementId
                }
            }
        val args =
            try {
                TapJson.json.encodeToString(arg)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", cause = e)
                null
            }

        reportBizLog(
            action = "fail",
            paramMap = mapOf("args" to (args ?: "json convert error")),
        )
    }

    private fun reportBizLog(
        action: String,
        paramMap: Map<String, String> = emptyMap(),
    ) = runAsync {
        // This local log line runs even when loggerHelper is null.
        TapLogger.logi("TapAchievementLog", "reportBizLog: action=$action, params=$paramMap")
        loggerHelper?.reportBusinessLog(action, paramMap)
    }
}
