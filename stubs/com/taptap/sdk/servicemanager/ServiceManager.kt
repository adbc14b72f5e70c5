// Stand-in for the TapTap SDK service manager: services looked up by their interface.
package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun register(service: Class<*>, impl: Any) {
        services[service] = impl
    }

    @JvmStatic
    fun getService(service: Class<*>): Any? = services[service]
}
