// Stand-in for the TapTap SDK initializer service: the address of the achievement page.
package com.taptap.sdk.initializer.api.service

interface InitializerService {
    /** "uri" gives the link into the TapTap client, any other type the web page. */
    fun getAchievementUrl(type: String): String
}
