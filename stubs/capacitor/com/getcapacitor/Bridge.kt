// Stand-in for Capacitor's Bridge, the host's part: it makes each registered plugin, calls its
// @PluginMethod methods by plugin and method name, and hands plugin events to the listeners.
package com.getcapacitor

import android.content.Context
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CopyOnWriteArrayList

class Bridge(val context: Context, pluginClasses: List<Class<out Plugin>>) {
    fun interface EventListener {
        fun onEvent(eventName: String, data: JSObject)
    }

    private val plugins = LinkedHashMap<String, Plugin>()
    private val listeners = CopyOnWriteArrayList<Pair<String, EventListener>>()

    init {
        for (cls in pluginClasses) {
            val name = cls.getAnnotation(CapacitorPlugin::class.java)?.name?.takeIf { it.isNotEmpty() }
                ?: cls.simpleName
            val plugin = cls.getDeclaredConstructor().newInstance()
            plugin.bridge = this
            plugin.pluginName = name
            plugins[name] = plugin
            plugin.load()
        }
    }

    fun addListener(pluginName: String, listener: EventListener) {
        listeners.add(pluginName to listener)
    }

    /** Calls [methodName] of plugin [pluginName] with [options]; the PluginCall answers through the callbacks. */
    fun call(
        pluginName: String,
        methodName: String,
        options: JSObject,
        onResolve: (JSObject) -> Unit,
        onReject: (message: String, code: String?) -> Unit,
    ) {
        val plugin = plugins[pluginName] ?: return onReject("\"$pluginName\" plugin is not implemented on android", "UNIMPLEMENTED")
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: return onReject("\"$pluginName.$methodName()\" is not implemented on android", "UNIMPLEMENTED")
        method.invoke(plugin, PluginCall(options, onResolve, onReject))
    }

    internal fun notifyListeners(pluginName: String, eventName: String, data: JSObject) {
        for ((name, listener) in listeners) {
            if (name == pluginName) listener.onEvent(eventName, data)
        }
    }

    fun onDestroy() {
        plugins.values.forEach { it.handleOnDestroy() }
    }
}
