/*
 * Records achievement actions, sends them to the server and reports the outcome to registered
 * listeners. It also opens the achievement page, either in the TapTap app or in a web fragment. An
 * unlock or increment first resends any records already stored locally, then stores its own
 * record, checks the network and uploads that record. The shared uploadingList holds the keys of
 * records with a request in flight, so a resend pass never sends the same record twice at once. A
 * success removes the stored record. A server error also removes it, while any other failure keeps
 * it for a later pass.
 */
package com.taptap.sdk.achievement.internal

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.extensions.isTapInstalled
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.achievement.extensions.tapPkgName
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import java.util.UUID

/**
 * A single shared instance, so the callback list and the in-flight keys are shared by every
 * caller.
 */
internal object TapAchievementInternal {

    /**
     * Listeners that receive success and failure results. Dispatch loops iterate over a
     * toTypedArray snapshot, so a callback may unregister itself during a notification.
     */
    private val achievementCallbacks = mutableListOf<TapAchievementCallback>()

    /**
     * Local record keys whose upload is pending. The *Internal methods add a key before the
     * request, and both onSuccess and onFail remove it.
     */
    private val uploadingList = mutableListOf<String>()

    var isToastEnable: Boolean = true
    var regionType = 0
    var clientId: String = ""
    var clientToken: String = ""
    var isInitialized = false

    /**
     * Resolved on first use only. If the lookup returns null or another type, the cast throws at
     * that first access.
     */
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }

    init {
        // Touches the service manager component so it is initialized
        ServiceManagerComponent
    }

    /**
     * One session id ties together the start event and the later success or fail event of this
     * call. The page opens in the TapTap app when it is installed, otherwise in a web fragment on
     * the top activity.
     */
    fun showAchievements() {
        logInfo("invoke showAchievements")
        if (!checkActionValid()) return
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("showAchievements", sessionId)
        val context = TapTapKit.getContext()
        if (context.isTapInstalled()) {
            initializerService.apply {
                // The target URL comes from the initializer service, and setting the package
                // limits the intent to the TapTap app.
                val uri = Uri.parse(getAchievementUrl("uri"))
                val intent = Intent().apply {
                    data = uri
                    `package` = tapPkgName
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the kit context is not
                    // an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            AchievementTracker.trackSuccess("showAchievements", sessionId)
        } else {
            // A fragment needs a host activity, and getTopActivity may return null. In that case
            // the user sees a toast and a fail event with code -1 is tracked.
            TapActivityLifecycleTracker.getTopActivity()?.let {
                AchievementTracker.trackSuccess("showAchievements", sessionId)
                AchievementWebFragment().show(it.fragmentManager, "achv_page")
            } ?: run {
                Toast.makeText(context, "未安装TapTap客户端", Toast.LENGTH_SHORT).show()
                AchievementTracker.trackFail("showAchievements", sessionId, errorCode = -1, errorMessage = "未找到top activity")
            }
        }
    }

    /**
     * Blocks the calling thread on the IO dispatcher until the body returns. A null id returns
     * silently, with no callback.
     */
    fun unlockAchievement(achievementId: String?) {
        runBlocking(Dispatchers.IO) {
            logInfo("invoke unlockAchievement")
            val id = achievementId ?: return@runBlocking
            if (!checkActionValid(id)) return@runBlocking
            // Resending runs before this unlock is saved, so the new record is not picked up by
            // that pass and is sent only once, by the call below.
            tryUploadLocalData()
            // The achievement id serves as the record key, so the stored key and the id are the
            // same for unlock records.
            AchievementDataStore.saveUnlockData(id, id)

            // When offline, the record is already stored, so listeners get 80030 and a later call
            // resends the record.
            if (!isNetworkAvailable()) {
                logInfo("checkActionValid fail, network not available")
                notifyAchievementError(id, 80030, "The network is currently unavailable")
                return@runBlocking
            }
            // Passing the id as the local key makes a success or a server error delete exactly
            // this stored record.
            unlockAchievementInternal(id, id)
        }
    }

    /**
     * Each call gets a random UUID key, so repeated increments are stored as separate records.
     * Example: offline calls with steps 3 and then 2 leave two records, and the next online action
     * sends 3 and 2 separately.
     */
    fun incrementSteps(achievementId: String, value: Int = 0) {
        runBlocking(Dispatchers.IO) {
            logInfo("invoke incrementSteps")

            if (!checkActionValid(achievementId)) return@runBlocking
            val localKey = UUID.randomUUID().toString()
            // Called before saving for the same reason as in unlockAchievement: this increment is
            // then uploaded only once.
            tryUploadLocalData()
            logInfo("save increment data: key=${localKey}, achievementId=$achievementId, steps=$value")
            AchievementDataStore.saveIncrementData(achievementId, value, localKey)

            if (!isNetworkAvailable()) {
                logInfo("checkActionValid fail, network not available")
                notifyAchievementError(
                    achievementId,
                    80030,
                    "The network is currently unavailable"
                )
                return@runBlocking
            }
            incrementAchievementInternal(achievementId, value, localKey)
        }
    }

    // Returns null when there is no local increment data
    fun tryUploadLocalData(): Unit? = runBlocking {
        // Unlock records are processed before increment records. Each record is sent through the
        // same *Internal method as a live call, with its stored key as the local key.
        AchievementDataStore.getLocalUnlockData()?.let { jsonObject ->
            for (key in jsonObject.keys()) {
                // Skips keys with a request still pending, so overlapping passes do not send a
                // record twice.
                if (!uploadingList.contains(key)) {
                    val value = jsonObject.getString(key)
                    // An empty or undecodable value is skipped. Only a decode failure is logged.
                    // Neither case deletes the record, so it is read again on every pass.
                    val data = if (value.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(value)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                    data?.also {
                        logInfo("try upload unlock: key=$key, achievementId=${it.achievementId}")
                        // The stored key, not the achievement id, is passed on, so the matching
                        // record is the one removed afterwards.
                        unlockAchievementInternal(it.achievementId, key)
                    }
                }
            }
        }
        AchievementDataStore.getLocalIncrementData()?.let { jsonObject ->
            for (key in jsonObject.keys()) {
                if (!uploadingList.contains(key)) {
                    val value = jsonObject.getString(key)
                    val data = if (value.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(value)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                    data?.also {
                        logInfo("try upload increment: key=$key, achievementId=${it.achievementId}, steps=${it.steps}")
                        // Sends the step count saved with the record, not a new value.
                        incrementAchievementInternal(it.achievementId, it.steps, key)
                    }
                }
            }
        }
    }

    /**
     * An empty localKey means nothing was stored, so nothing is tracked in uploadingList and
     * nothing is removed afterwards.
     */
    private suspend fun unlockAchievementInternal(achievementId: String, localKey: String = "") {
        if (localKey.isNotEmpty() && !uploadingList.contains(localKey)) {
            uploadingList.add(localKey)
        }
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("unlock", sessionId, achievementId)
        TapAchievementApi.unlockAchievement(
            achievementId,
            object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("unlockAchievement success, result=$result")
                    AchievementTracker.trackSuccess("unlock", sessionId, achievementId)
                    // Reports code 70001 with unlock type 1. Listeners hear only about
                    // achievements the response marks as newly unlocked.
                    notifyAchievementSuccess(70001, 1, result)
                    if (localKey.isNotEmpty()) {
                        uploadingList.remove(localKey)
                        logInfo("remove unlock data: sessionId=$localKey")
                        AchievementDataStore.removeUnlockData(localKey)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError(
                        "unlockAchievement fail, cause=${exception.message}",
                        exception
                    )
                    // The stored record stays; freeing its key lets a later upload pass retry it.
                    uploadingList.remove(localKey)
                    // A server rejection deletes the stored record, so it is never retried. An
                    // error of "access_denied" maps to 80010 and any other to 80020. The message
                    // is the server's error string, or empty when it is null.
                    if (exception is TapHttpException.ServerError) {
                        AchievementTracker.trackFail(
                            "unlock",
                            sessionId,
                            achievementId,
                            exception.error.code,
                            exception.error.msg
                        )
                        if (localKey.isNotEmpty()) {
                            logInfo("remove unlock data: sessionId=$localKey")
                            AchievementDataStore.removeUnlockData(localKey)
                        }
                        val errorCode = if (exception.error.error == "access_denied") {
                            80010
                        } else {
                            80020
                        }
                        notifyAchievementError(achievementId, errorCode, exception.error.error ?: "")
                    } else if (exception is TapHttpException.ParseDataError) {
                        AchievementTracker.trackFail(
                            "unlock",
                            sessionId,
                            achievementId,
                            exception.httpCode,
                            exception.message
                        )
                    } else {
                        // Any other failure reports 80100 and keeps the stored record.
                        notifyAchievementError(
                            achievementId,
                            80100,
                            "Unknown error: ${exception.message}"
                        )
                    }
                }
            })
    }

    /**
     * Follows the same steps as unlockAchievementInternal, but a success first reports progress
     * with the current step count.
     */
    private suspend fun incrementAchievementInternal(achievementId: String, value: Int, localKey: String = "") {
        if (localKey.isNotEmpty() && !uploadingList.contains(localKey)) {
            uploadingList.add(localKey)
        }
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("increment", sessionId, achievementId)
        TapAchievementApi.incrementSteps(
            achievementId,
            value,
            object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("incrementSteps success: result=$result, sessionId=$localKey")
                    AchievementTracker.trackSuccess("increment", sessionId, achievementId)
                    notifyAchievementSuccess(70002, 2, result)
                    // Example: an increment that completes the achievement first sends 70002 with
                    // the current steps, then 70001, which shows the unlock toast and notifies
                    // listeners again.
                    if (result.achievement.newlyUnlocked) {
                        notifyAchievementSuccess(70001, 1, result)
                    }
                    if (localKey.isNotEmpty()) {
                        uploadingList.remove(localKey)
                        logInfo("remove increment data: sessionId=$localKey")
                        AchievementDataStore.removeIncrementData(localKey)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError(
                        "incrementSteps fail, cause=${exception.message}",
                        exception
                    )
                    // The stored record stays; freeing its key lets a later upload pass retry it.
                    uploadingList.remove(localKey)
                    if (exception is TapHttpException.ServerError) {
                        AchievementTracker.trackFail(
                            "increment",
                            sessionId,
                            achievementId,
                            exception.error.code,
                            exception.error.msg
                        )
                        if (localKey.isNotEmpty()) {
                            logInfo("remove increment data: sessionId=$localKey")
                            AchievementDataStore.removeIncrementData(localKey)
                        }
                        val errorCode = if (exception.error.error == "access_denied") {
                            80010
                        } else {
                            80020
                        }
                        notifyAchievementError(achievementId, errorCode, exception.error.error ?: "")
                    } else if (exception is TapHttpException.ParseDataError) {
                        AchievementTracker.trackFail(
                            "increment",
                            sessionId,
                            achievementId,
                            exception.httpCode,
                            exception.message
                        )
                    } else {
                        notifyAchievementError(
                            achievementId,
                            80100,
                            "Unknown error: ${exception.message}"
                        )
                    }
                }
            })
    }

    /**
     * Duplicate checks use equals, so a callback registered twice is notified only once.
     */
    fun registerAchievementCallback(callback: TapAchievementCallback) {
        if (!achievementCallbacks.contains(callback)) {
            achievementCallbacks.add(callback)
        }
    }

    fun unregisterAchievementCallback(callback: TapAchievementCallback) {
        // Removing a callback that is not registered has no effect.
        achievementCallbacks.remove(callback)
    }

    /**
     * Dispatches on the main thread. Type 0 sends only the code. Type 2 sends the achievement's
     * progress and shows no toast. Type 1 sends only newly unlocked achievements, each with a
     * toast. Any nonzero type with a null response sends nothing.
     */
    private fun notifyAchievementSuccess(
        code: Int,
        unlockType: Int = 0,
        achievementResponse: AchievementResponse? = null
    ) = runOnMain {
        if (unlockType == 0) {
            achievementCallbacks.toTypedArray().forEach {
                it.onAchievementSuccess(code)
            }
        } else {
            achievementResponse?.let {
                val achievementId = it.achievement.id
                // Example: with type 1, if neither the achievement nor its platinum achievement is
                // newly unlocked, the condition below is false and nothing is sent. A type other
                // than 0, 1 or 2 always passes into the newly-unlocked checks.
                if (unlockType == 2) {
                    achievementCallbacks.toTypedArray().forEach { callback ->
                        callback.onAchievementSuccess(
                            code,
                            TapTapAchievementResult(
                                achievementId,
                                it.achievement.name,
                                TapTapAchievementType.NORMAL,
                                it.achievement.currentSteps
                            )
                        )
                    }
                } else if (unlockType != 1 ||
                    (it.platinumAchievement?.newlyUnlocked == true ||
                            it.achievement.newlyUnlocked)
                ) {
                    // The normal achievement is reported before the platinum one. One response can
                    // therefore produce two callbacks with the same code.
                    if (it.achievement.newlyUnlocked) {
                        AchievementToastManager.showToast(it.achievement)
                        achievementCallbacks.toTypedArray().forEach { callback ->
                            callback.onAchievementSuccess(
                                code,
                                TapTapAchievementResult(
                                    achievementId,
                                    it.achievement.name,
                                    TapTapAchievementType.NORMAL,
                                    it.achievement.currentSteps
                                )
                            )
                        }
                    }
                    // A platinum result is reported with its own id, name and steps and marked
                    // PLATINUM.
                    it.platinumAchievement?.let { platinum ->
                        if (platinum.newlyUnlocked) {
                            AchievementToastManager.showToast(platinum)
                            achievementCallbacks.toTypedArray().forEach { callback ->
                                callback.onAchievementSuccess(
                                    code,
                                    TapTapAchievementResult(
                                        platinum.id,
                                        platinum.name,
                                        TapTapAchievementType.PLATINUM,
                                        platinum.currentSteps
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike notifyAchievementSuccess, this runs on the caller's thread, for example the IO
     * dispatcher in unlockAchievement or whichever thread invokes the API callback.
     */
    fun notifyAchievementError(
        achievementId: String = "",
        code: Int,
        errorMsg: String = ""
    ) {
        achievementCallbacks.toTypedArray().forEach {
            it.onAchievementFailure(achievementId, code, errorMsg)
        }
    }
}
