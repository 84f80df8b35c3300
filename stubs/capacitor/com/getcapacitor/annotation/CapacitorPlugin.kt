// Stand-in for Capacitor's @CapacitorPlugin (the host's Android runtime is served by no registry here).
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String = "")
