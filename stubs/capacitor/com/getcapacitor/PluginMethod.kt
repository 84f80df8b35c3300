// Stand-in for Capacitor's @PluginMethod: marks the methods the Bridge may call.
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
