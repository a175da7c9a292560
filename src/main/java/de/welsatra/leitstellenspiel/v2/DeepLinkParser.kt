/*
 * Takes an event name from links with host eventInfo and keeps it in the app's main shared
 * preferences under one fixed key. getEventName reads it back from there.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class DeepLinkParser {
	companion object {
		private val EVENT_INFO_HOST = "eventInfo"
		private val DEEPLINK_EVENT_KEY = "DEEPLINK_EVENT_KEY"

		fun parseEventDeepLink(uri: Uri?): String? {
			if (uri != null && uri.host == EVENT_INFO_HOST) {
				if (uri.pathSegments.count() > 0) {
					// Only the first path segment counts. Example: path /summer/extra gives
					// summer, and an empty path gives null.
					return uri.pathSegments[0]
				}
			}
			return null
		}

		fun saveEventName(ctx: Context, name: String?) {
			val sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.main_sharedpref), Context.MODE_PRIVATE)
			with (sharedPref.edit()) {
				putString(DEEPLINK_EVENT_KEY, name)
				// commit writes synchronously, so the name is stored before the method returns.
				commit()
			}
		}

		fun getEventName(ctx: Context): String? {
			val sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.main_sharedpref), Context.MODE_PRIVATE)
			return sharedPref.getString(DEEPLINK_EVENT_KEY, null)
		}
	}
}
