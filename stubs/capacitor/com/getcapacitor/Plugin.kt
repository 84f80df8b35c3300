// Stand-in for Capacitor's Plugin base class: the bridge hands it its context and event listeners.
package com.getcapacitor

import android.content.Context

open class Plugin {
    lateinit var bridge: Bridge
    internal var pluginName: String = ""

    val context: Context get() = bridge.context

    open fun load() {}

    protected fun notifyListeners(eventName: String, data: JSObject) {
        bridge.notifyListeners(pluginName, eventName, data)
    }

    open fun handleOnDestroy() {}
}
