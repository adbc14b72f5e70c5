// Stand-in for the TapTap SDK kit: the activity last resumed.
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var top = WeakReference<Activity>(null)
    private var app: Application? = null

    fun start(context: Context) {
        if (context is Activity) top = WeakReference(context)
        val application = context.applicationContext as Application
        if (app !== application) {
            app = application
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    @JvmStatic
    fun getTopActivity(): Activity? = top.get()

    override fun onActivityResumed(activity: Activity) {
        top = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (top.get() === activity) top = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
