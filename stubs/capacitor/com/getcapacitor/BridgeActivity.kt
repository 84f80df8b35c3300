// Stand-in for Capacitor's BridgeActivity: plugins registered before onCreate get a Bridge there,
// and onDestroy hands the app's destroy to each plugin.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle

open class BridgeActivity : Activity() {
    private val pluginClasses = mutableListOf<Class<out Plugin>>()

    lateinit var bridge: Bridge
        private set

    fun registerPlugin(pluginClass: Class<out Plugin>) {
        pluginClasses.add(pluginClass)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, pluginClasses)
    }

    override fun onDestroy() {
        bridge.onDestroy()
        super.onDestroy()
    }
}
