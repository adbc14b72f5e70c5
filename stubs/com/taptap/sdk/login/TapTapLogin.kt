// Stand-in for the TapTap SDK login (a sign-in service, not rebuilt): a login gives the account of
// the client id at once and keeps it current until logout.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.internal.LoginManager
import java.util.UUID

class AccessToken(val kid: String, val macKey: String)

class TapTapAccount(val openId: String?, val name: String, val accessToken: AccessToken?)

object TapTapLogin {
    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = LoginManager.currentTapAccount

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val clientId = LoginManager.clientId
        if (clientId.isNullOrEmpty()) {
            callback.onFail(TapTapException("TapTap login is not initialized"))
            return
        }
        val openId = UUID.nameUUIDFromBytes(clientId.toByteArray()).toString()
        val token = AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""))
        val account = TapTapAccount(openId, "TapTap player ${openId.take(4)}", token)
        LoginManager.currentTapAccount = account
        callback.onSuccess(account)
    }

    @JvmStatic
    fun logout() {
        LoginManager.currentTapAccount = null
    }
}
