// Stand-in for the TapTap SDK moment (the TapTap community panel, not rebuilt): shows nothing and
// reports each call through the callback.
package com.taptap.sdk.moment

import com.taptap.sdk.moment.model.PublishMetaData

object TapTapMoment {
    const val CODE_OPENED = 1
    const val CODE_CLOSED = 2
    const val CODE_SCENE_OPENED = 3
    const val CODE_PUBLISHED = 4
    const val CODE_PUBLISH_FAILED = 5
    const val CODE_NOTIFICATIONS = 6

    fun interface Callback {
        fun onCallback(code: Int, msg: String)
    }

    private var callback: Callback? = null

    @JvmStatic
    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    @JvmStatic
    fun open() = callback?.onCallback(CODE_OPENED, "open")

    @JvmStatic
    fun openScene(sceneId: String) = callback?.onCallback(CODE_SCENE_OPENED, sceneId)

    @JvmStatic
    fun close() = callback?.onCallback(CODE_CLOSED, "close")

    /** msg is the count of new notifications: nobody else is on the stand-in's community. */
    @JvmStatic
    fun fetchNotification() = callback?.onCallback(CODE_NOTIFICATIONS, "0")

    @JvmStatic
    fun publish(data: PublishMetaData) =
        if (data.content.isEmpty() && data.imagePaths.isEmpty() && data.videoPaths.isEmpty()) {
            callback?.onCallback(CODE_PUBLISH_FAILED, "empty post")
        } else {
            callback?.onCallback(CODE_PUBLISHED, data.content)
        }
}
