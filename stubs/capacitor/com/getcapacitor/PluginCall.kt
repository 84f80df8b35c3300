// Stand-in for Capacitor's PluginCall: the options of one call from the web layer, and its answer.
package com.getcapacitor

class PluginCall(
    private val data: JSObject,
    private val onResolve: (JSObject) -> Unit,
    private val onReject: (message: String, code: String?) -> Unit,
) {
    fun getString(name: String): String? = data.opt(name) as? String

    fun getBoolean(name: String, defaultValue: Boolean?): Boolean? = data.opt(name) as? Boolean ?: defaultValue

    fun resolve() = onResolve(JSObject())

    fun resolve(data: JSObject) = onResolve(data)

    fun reject(message: String) = onReject(message, null)

    fun reject(message: String, code: String?) = onReject(message, code)
}
