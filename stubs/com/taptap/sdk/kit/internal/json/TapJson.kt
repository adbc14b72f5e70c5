// Stand-in for the TapTap SDK kit: the shared JSON settings.
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json

object TapJson {
    val json = Json { ignoreUnknownKeys = true }

    /** null when the value does not encode. */
    inline fun <reified T> encodeToString(value: T): String? =
        try {
            json.encodeToString(value)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", cause = e)
            null
        }
}
