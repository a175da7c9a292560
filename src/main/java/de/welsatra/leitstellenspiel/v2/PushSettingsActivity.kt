/*
 * Shows the push notification settings passed in through the "pushJson" extra as a checkbox list
 * and posts the edited settings to the server when the user leaves. The adapter gets the same
 * PushSettings instance, so checkbox changes edit the items in place, and postSettingToServer
 * later serializes that edited object. Both the back key and the toolbar home button go through
 * onBackPressed, so either way out sends the settings.
 */
package de.welsatra.leitstellenspiel.v2

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton

import org.json.JSONException
import org.json.JSONObject

class PushSettingsActivity : LocalizableActivity() {

    var mListView: RecyclerView? = null
    var pushModel: PushSettings? = null
    var mAdapter: PushSettingsAdapter? = null



    //////////
    // Activity Life cycle
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Show back button in action bar
        var actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val jsonString = intent.getStringExtra("pushJson")
        if (jsonString != null) {
            try {
                // Malformed JSON leaves pushModel null, so the list shows no rows and an empty
                // object is posted on exit.
                pushModel = PushSettings(JSONObject(jsonString))
            } catch (e: JSONException) {
            }
        }

        mListView = findViewById(R.id.push_settings_item_list)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(this)
        if (mListView != null) {
            mListView?.layoutManager = layoutManager
        }
        // Add a divider
        val dividerItemDecoration = DividerItemDecoration(
                mListView?.getContext(),
                layoutManager.getOrientation()
        )
        if (mListView != null) {
            mListView?.addItemDecoration(dividerItemDecoration)
        }

        // Passes the same model instance that postSettingToServer later serializes.
        mAdapter = PushSettingsAdapter(this, pushModel)
        if (mListView != null) {
            mListView?.adapter = mAdapter
        }
    }


    fun postSettingToServer() {

        val URL = URLBuilder.GetPushSettings(this)
        // With no model, an empty JSON object is still posted.
        val objectJSON = pushModel?.toJSON() ?: JSONObject()

        // Both listeners are null, so the response and any error are ignored.
        val postRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, URL, objectJSON, null,
        null) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // Sends the current session id as a cookie on the request.
                headers["Cookie"] = "_session_id=" + EnabledFeatures.sessionId
                return headers
            }
        }
        // The request is queued asynchronously, so the activity can finish before it completes.
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(postRequest)
    }

    override fun onBackPressed() {
        // Send the settings to the server -> error/ok is not relevant
        postSettingToServer()

        super.onBackPressed()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Routes the home arrow through onBackPressed so it posts the settings as well.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
