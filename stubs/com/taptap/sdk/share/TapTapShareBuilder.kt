// Stand-in for the TapTap SDK share: hands the post to the TapTap client and returns a code,
// 0 when it was handed on, 1 when no client takes it.
package com.taptap.sdk.share

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

class TapTapShareBuilder {
    private var title = ""
    private var contents = ""
    private var hashtagIds = ""
    private var groupLabelId = ""
    private var images = ArrayList<Uri>()

    fun addTitle(title: String) = apply { this.title = title }
    fun addContents(contents: String) = apply { this.contents = contents }
    fun addHashtagIds(hashtagIds: String) = apply { this.hashtagIds = hashtagIds }
    fun addGroupLabelId(groupLabelId: String) = apply { this.groupLabelId = groupLabelId }
    fun addFooterImageUrls(images: ArrayList<Uri>) = apply { this.images = images }

    fun build() = TapTapShare(
        Intent(Intent.ACTION_SEND_MULTIPLE)
            .setPackage("com.taptap")
            .setType("image/*")
            .putExtra(Intent.EXTRA_TITLE, title)
            .putExtra(Intent.EXTRA_TEXT, contents)
            .putExtra("hashtag_ids", hashtagIds)
            .putExtra("group_label_id", groupLabelId)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

class TapTapShare(private val intent: Intent) {
    fun share(context: Context): Int =
        try {
            context.startActivity(intent)
            0
        } catch (e: ActivityNotFoundException) {
            1
        }
}
