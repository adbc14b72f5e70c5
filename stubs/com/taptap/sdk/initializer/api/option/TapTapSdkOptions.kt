// Stand-in for the TapTap SDK initializer: the options that the startup tasks get.
package com.taptap.sdk.initializer.api.option

class TapTapSdkOptions(val region: Int, val clientId: String, val clientToken: String, val enableToast: Boolean)
