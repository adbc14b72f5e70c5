// Stand-in for the TapTap SDK review: opens the game's review page in the TapTap client.
package com.taptap.sdk.review

import android.content.Intent
import android.net.Uri
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit

object TapTapReview {
    @JvmStatic
    fun openReview() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("taptap://taptap.cn/review?client_id=${TapTapSdk.options?.clientId}"))
            .setPackage("com.taptap")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            TapTapKit.getContext().startActivity(intent)
        } catch (e: Exception) {
            TapLogger.loge("TapTapReview", "no TapTap client", e)
        }
    }
}
