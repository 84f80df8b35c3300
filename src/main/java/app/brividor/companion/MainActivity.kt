package app.brividor.companion

import android.os.Bundle
import app.brividor.companion.voice.VoiceChatPlugin
import com.getcapacitor.BridgeActivity

/** The app's start: the Capacitor host with the native voice-chat plugin registered. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(VoiceChatPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
