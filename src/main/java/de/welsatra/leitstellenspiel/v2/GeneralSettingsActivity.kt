/*
 * Settings screen whose push-settings button is enabled only when the starting intent marks the
 * user as logged in. A click fetches the push settings JSON with a Volley GET that carries the
 * session cookie. Touch and back navigation stay blocked until the request ends, and on success
 * PushSettingsActivity opens with the response as the pushJson extra. Both outcomes clear the
 * pending request and restore input, and onDestroy cancels a request that is still running.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton

class GeneralSettingsActivity : LocalizableActivity() {

    private var mPushSettingButton: Button? = null;
    var isLoggedin: Boolean = false
    /**
     * The request in flight, or null; it is kept so that onDestroy can cancel it.
     */
    private var pushJsonRequest: StringRequest? = null
    /**
     * True from sending the request until its callback runs, and onBackPressed ignores back while
     * it is set.
     */
    var isUserInteractionDisabled: Boolean = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra counts as logged out, which leaves the button disabled.
        isLoggedin = intent.getBooleanExtra("isLoggedin", false)
        mPushSettingButton = findViewById<Button?>(R.id.pushSettings_button)
        mPushSettingButton?.isEnabled = this.isLoggedin
        mPushSettingButton?.setText(this.getResources().getString(R.string.general_settings_push_button_text))
        mPushSettingButton?.setOnClickListener {

            // Get push settings json via volley
            val jsonURL: String = URLBuilder.GetPushSettings(this)

            val listener = Response.Listener<String?> { response ->
                // Start new activity with the json string
                val pushSettingsIntent = Intent(this@GeneralSettingsActivity, PushSettingsActivity::class.java)
                pushSettingsIntent.putExtra("pushJson", response)
                startActivity(pushSettingsIntent)

                // Clearing the request and FLAG_NOT_TOUCHABLE lets the user tap again after coming
                // back from the push settings screen.
                this.pushJsonRequest = null
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                this.isUserInteractionDisabled = false
            }

            // Errors are not shown to the user. The screen just becomes usable again, so the user
            // can retry.
            val errorListener = Response.ErrorListener { _ ->
                this.pushJsonRequest = null
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                this.isUserInteractionDisabled = false
            }

            // Transmit session cookie
            val stringRequest: StringRequest = object : StringRequest(Method.GET, jsonURL, listener, errorListener) {
                // Volley asks for headers when it sends the request, so the session id is read at
                // that point. The returned map holds just the Cookie header.
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Cookie"] = "_session_id=" + EnabledFeatures.sessionId
                    return headers
                }
            }

            this.pushJsonRequest = stringRequest;
            // Touches are ignored from here until a callback clears the flag, so repeated taps
            // cannot queue a second request.
            this.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            this.isUserInteractionDisabled = true
            VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // A cancelled Volley request delivers no callback, so nothing tries to start
        // PushSettingsActivity from a destroyed activity.
        this.pushJsonRequest?.cancel()
        this.pushJsonRequest = null
    }

    override fun onBackPressed() {
        if (this.isUserInteractionDisabled) {
            return
        }

        super.onBackPressed()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Toolbar up goes through onBackPressed, so it is blocked the same way while a request
        // runs.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
