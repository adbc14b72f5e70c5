/*
 * Builds a JSON body with the client id, open id, achievement id and optional steps, posts it
 * through EasyHttp's client and turns the outcome into exactly one callback. execute() blocks, so
 * callers must run these calls off the main thread.
 */
package com.taptap.sdk.achievement.internal

import com.lanbero.gamesdk.common.network.EasyHttp
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapServerError
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * TapTap's achievement endpoints. The answer is {"meta":{"errCode","message"},"data":...}; a
 * non-zero errCode or a failed HTTP status is a server error. AppSDKConfig.BaseUrl, when set,
 * sends the requests there (EasyHttp.getUrl).
 */
internal object TapAchievementApi {
    private const val HOST_CN = "https://open.tapapis.cn"
    private const val HOST_GLOBAL = "https://open.tapapis.com"

    fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) =
        post("/achievement/v1/unlock", achievementId, null, callback)

    fun incrementSteps(achievementId: String, steps: Int, callback: TapTapCallback<AchievementResponse>) =
        post("/achievement/v1/increment", achievementId, steps, callback)

    private fun post(path: String, achievementId: String, steps: Int?, callback: TapTapCallback<AchievementResponse>) {
        val openId = (ServiceManager.getService(LoginService::class.java) as LoginService).currentTapAccount?.openId
        val body = buildJsonObject {
            put("client_id", TapAchievementInternal.clientId)
            put("open_id", openId)
            put("achievement_id", achievementId)
            // Unlock omits steps, so the two requests differ only in path and in this field.
            if (steps != null) put("steps", steps)
        }
        // regionType 0 selects the CN host, and any other value selects the global host.
        val host = if (TapAchievementInternal.regionType == 0) HOST_CN else HOST_GLOBAL
        val request = Request.Builder()
            .url(EasyHttp.getUrl(host + path))
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val (httpCode, text) = try {
            // use closes the response, and a missing body becomes "".
            EasyHttp.getClient().newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: Exception) {
            callback.onFail(TapTapException(e.message))
            return
        }
        val answer = try {
            TapJson.json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            // An unparseable body leaves no meta, so the HTTP status decides. A 500 returning HTML
            // gives a ServerError with code 500. A 200 returning non-JSON passes the check and
            // then fails below as ParseDataError.
            null
        }
        val meta = answer?.get("meta") as? JsonObject
        // A missing or non-integer errCode counts as 0.
        val errCode = (meta?.get("errCode") as? JsonPrimitive)?.intOrNull ?: 0
        if (errCode != 0 || httpCode !in 200..299) {
            val message = (meta?.get("message") as? JsonPrimitive)?.content
            // errCode takes precedence: HTTP 200 with errCode 40001 reports 40001, while HTTP 404
            // with no meta reports 404.
            callback.onFail(TapHttpException.ServerError(TapServerError(if (errCode != 0) errCode else httpCode, message, message)))
            return
        }
        val result = try {
            // A missing "data" key or a null answer throws here and is reported as ParseDataError.
            TapJson.json.decodeFromJsonElement(AchievementResponse.serializer(), answer!!.getValue("data"))
        } catch (e: Exception) {
            callback.onFail(TapHttpException.ParseDataError(httpCode, "undecodable answer: ${e.message}"))
            return
        }
        callback.onSuccess(result)
    }
}
