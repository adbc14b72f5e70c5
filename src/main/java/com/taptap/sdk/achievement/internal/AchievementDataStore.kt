/*
 * Keeps pending achievement increment and unlock records for the logged-in account in key-value
 * storage, under a store named by the open id's getSPName(). Each kind is one JSON object string
 * whose keys are session ids. Each save or remove reads that string, changes one session entry and
 * writes the whole object back, and these methods are synchronized so two such updates cannot
 * overwrite each other. The getters return the whole object. Every method does nothing, or returns
 * null, when there is no current account or open id.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import org.json.JSONException
import org.json.JSONObject

internal object AchievementDataStore {
  private const val SP_KEY_INCREMENT = "achv_increment"
  private const val SP_KEY_UNLOCK = "achv_unlock"
  private val loginService: LoginService by lazy {
    ServiceManager.getService(
      LoginService::class.java
    ) as LoginService
  }

  @Synchronized
  fun saveIncrementData(
    achievementId: String,
    current: Int,
    sessionId: String
  ) {
    val account = loginService.currentTapAccount ?: return
    val openId = account.openId ?: return
    val data = KVUtil.getString(
      SP_KEY_INCREMENT, openId.getSPName()
    )
    // Stored text that is not valid JSON makes the JSONObject constructor throw JSONException, and
    // that escapes this method.
    val items = if (null != data) JSONObject(data) else JSONObject()
    // Putting under an existing session id replaces that record, so saving steps 3 and then 5 for
    // session "s1" leaves one entry with steps 5. Each value is an encoded JSON string, not a
    // nested object, and the marker text is stored when encoding returns null.
    items.put(
      sessionId, TapJson.encodeToString(
        AchievementLocalData(
          achievementId = achievementId,
          steps = current,
          time = System.currentTimeMillis(),
          sessionId = sessionId,
        )
      ) ?: "json convert error"
    )
    KVUtil.putString(
      SP_KEY_INCREMENT,
      items.toString(),
      openId.getSPName()
    )
  }

  @Synchronized
  fun saveUnlockData(
    achievementId: String,
    sessionId: String
  ) {
    val account = loginService.currentTapAccount ?: return
    val openId = account.openId ?: return
    val data = KVUtil.getString(
      SP_KEY_UNLOCK, openId.getSPName()
    )
    val items = if (null != data) JSONObject(data) else JSONObject()
    // Unlock records leave steps unset, because only the achievement id, time and session id
    // matter for them.
    items.put(
      sessionId, TapJson.encodeToString(
        AchievementLocalData(
          achievementId = achievementId,
          time = System.currentTimeMillis(),
          sessionId = sessionId
        )
      ) ?: "json convert error"
    )
    KVUtil.putString(
      SP_KEY_UNLOCK,
      items.toString(),
      openId.getSPName()
    )
  }

  /**
   * Returns the object holding every saved increment record, or null if none was ever written.
   * Malformed stored text throws JSONException.
   */
  @Throws(JSONException::class)
  fun getLocalIncrementData(): JSONObject? {
    val account = loginService.currentTapAccount ?: return null
    val openId = account.openId ?: return null
    val data = KVUtil.getString(
      SP_KEY_INCREMENT, openId.getSPName()
    )
    return if (null != data) JSONObject(data) else null
  }

  @Throws(JSONException::class)
  fun getLocalUnlockData(): JSONObject? {
    val account = loginService.currentTapAccount ?: return null
    val openId = account.openId ?: return null
    val data = KVUtil.getString(
      SP_KEY_UNLOCK, openId.getSPName()
    )
    return if (null != data) JSONObject(data) else null
  }

  @Synchronized
  fun removeIncrementData(sessionId: String) {
    val account = loginService.currentTapAccount ?: return
    val openId = account.openId ?: return
    val data = KVUtil.getString(
      SP_KEY_INCREMENT, openId.getSPName()
    )
    // With nothing stored there is nothing to remove. An unknown session id leaves the object
    // unchanged, but it is still written back.
    if (null != data) {
      val json = JSONObject(data)
      json.remove(sessionId)
      KVUtil.putString(
        SP_KEY_INCREMENT,
        json.toString(),
        openId.getSPName()
      )
    }
  }

  @Synchronized
  fun removeUnlockData(sessionId: String) {
    val account = loginService.currentTapAccount ?: return
    val openId = account.openId ?: return
    val data = KVUtil.getString(
      SP_KEY_UNLOCK, openId.getSPName()
    )
    if (null != data) {
      val json = JSONObject(data)
      json.remove(sessionId)
      KVUtil.putString(
        SP_KEY_UNLOCK,
        json.toString(),
        openId.getSPName()
      )
    }
  }
}
