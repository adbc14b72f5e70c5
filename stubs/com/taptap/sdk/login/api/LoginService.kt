// Stand-in for the TapTap SDK login service that other modules look up.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    val currentTapAccount: TapTapAccount?
}
