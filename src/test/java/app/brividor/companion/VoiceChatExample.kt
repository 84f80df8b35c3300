/*
 * Replays a script of plugin calls against a fresh CloudStandInServer and prints every event,
 * resolve and reject. It can optionally feed a recorded file through the microphone.
 */
package app.brividor.companion

import com.getcapacitor.JSObject
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CloudStandInServer

/**
 * The example, left out of the normal test run:
 * `mvn -q test -Dtest=VoiceChatExample -Dcalls=FILE [-Dmic=FILE] [-Dcloud=off]`.
 * Each line of the calls file is {"method":NAME,"options":{…}} or {"wait":SECONDS}.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceChatExample {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE"))
            .readLines().filter { it.isNotBlank() }
        val mic = System.getProperty("mic")
        CloudStandInServer().start().use { server ->
            val app = AppHarness().endpoints(server, cloudVoice = System.getProperty("cloud") != "off")
            app.onEvent = { name, data -> println("event $name $data") }
            // The microphone permission is granted only when a mic file is given, so without one
            // the listening calls are rejected.
            app.start(grantMic = mic != null)
            mic?.let { app.microphone(AppHarness.raw(it)) }
            for (line in calls) {
                val step = JSONObject(line)
                if (step.has("wait")) {
                    // A condition that never holds makes pumpUntil run the looper for the full
                    // number of seconds.
                    app.pumpUntil(step.getDouble("wait")) { false }
                    continue
                }
                val method = step.getString("method")
                // A step without options calls the method with an empty object.
                val answer = app.call(method, JSObject(step.optJSONObject("options")?.toString() ?: "{}"))
                println(if (answer.resolved) "resolve $method ${answer.data}" else "reject $method ${answer.message} ${answer.code}")
            }
            app.destroy()
        }
    }
}
