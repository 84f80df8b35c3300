// Stand-in for Capacitor's JSObject: a JSONObject whose put calls chain as JSObject.
package com.getcapacitor

import org.json.JSONObject

/**
 * Missing keys make getString throw here; Capacitor's JSObject returns null.
 */
class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
}
