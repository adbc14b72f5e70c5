// Stand-in for the TapTap SDK login: the client id and the current account.
package com.taptap.sdk.login.internal

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService

object LoginManager : LoginService {
    var clientId: String? = null
        private set

    @Volatile
    override var currentTapAccount: TapTapAccount? = null

    fun init(clientId: String?, @Suppress("UNUSED_PARAMETER") region: Int) {
        this.clientId = clientId
    }
}
