// Stand-in for the TapTap SDK kit: a new id for each tracked call.
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()
