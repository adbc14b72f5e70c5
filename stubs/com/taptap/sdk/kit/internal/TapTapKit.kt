// Stand-in for the TapTap SDK kit: the application context, the log, and top-activity tracking.
package com.taptap.sdk.kit.internal

import android.content.Context
import android.util.Log
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker

object TapTapKit {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
        TapActivityLifecycleTracker.start(context)
    }

    @JvmStatic
    fun getContext(): Context = appContext
}

object TapLogger {
    @JvmStatic
    fun logi(tag: String, message: String?) {
        Log.i(tag, message.orEmpty())
    }

    @JvmStatic
    fun loge(tag: String, message: String? = null, cause: Throwable? = null, throwable: Throwable? = null) {
        Log.e(tag, message.orEmpty(), cause ?: throwable)
    }
}
