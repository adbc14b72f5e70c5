// Stand-in for the TapTap SDK kit: strings kept in the named SharedPreferences.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private fun prefs(spName: String) = TapTapKit.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE)

    fun getString(key: String, spName: String): String? = prefs(spName).getString(key, null)

    fun putString(key: String, value: String, spName: String) {
        prefs(spName).edit().putString(key, value).apply()
    }
}
