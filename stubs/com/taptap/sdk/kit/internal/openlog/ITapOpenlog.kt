// Stand-in for the TapTap SDK kit: a module's business logger.
package com.taptap.sdk.kit.internal.openlog

fun interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}
