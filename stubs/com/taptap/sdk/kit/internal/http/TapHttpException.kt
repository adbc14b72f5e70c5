// Stand-in for the TapTap SDK kit: HTTP failures, an error answer of the server or an answer that does not decode.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException

data class TapServerError(val code: Int, val error: String?, val msg: String?)

sealed class TapHttpException(message: String?) : TapTapException(message) {
    class ServerError(val error: TapServerError) : TapHttpException(error.msg)

    class ParseDataError(val httpCode: Int, message: String?) : TapHttpException(message)
}
