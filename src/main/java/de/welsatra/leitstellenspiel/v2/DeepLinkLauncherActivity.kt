/*
 * Takes the event name from the link that opened this activity, stores it through DeepLinkParser,
 * and hands over to Utils.triggerRebirth.
 */
package de.welsatra.leitstellenspiel.v2

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class DeepLinkLauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_deep_link_launcher)

        val uri = intent.data
        // A link that does not match yields null, and storing null removes any name saved earlier.
        val eventName = DeepLinkParser.parseEventDeepLink(uri)
        DeepLinkParser.saveEventName(this, eventName)

        // restart the app so the saved event is picked up
        Utils.triggerRebirth(this, null)
    }
}
