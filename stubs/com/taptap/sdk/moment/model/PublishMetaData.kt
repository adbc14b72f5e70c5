// Stand-in for the TapTap SDK moment: a post to publish.
package com.taptap.sdk.moment.model

class PublishMetaData(val content: String, val videoPaths: List<String>, val imagePaths: List<String>)
