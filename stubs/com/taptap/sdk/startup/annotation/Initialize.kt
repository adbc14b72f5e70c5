// Stand-in for the TapTap SDK startup: marks a startup task and the tasks that run before it.
package com.taptap.sdk.startup.annotation

@Target(AnnotationTarget.CLASS)
annotation class Initialize(val dependsOn: Array<String> = [])
