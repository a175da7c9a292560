/*
 * Shows a non-cancelable terms-of-service dialog and posts the user's answer to the server. show
 * builds a bold header and an HTML body with links; each button posts a JSON flag to the terms URL
 * and then dismisses the dialog. The shared isShown flag is set when the dialog opens and cleared
 * on dismiss, so calls made while it is visible return early.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.android.volley.AuthFailureError
import com.android.volley.toolbox.JsonObjectRequest
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton
import org.json.JSONObject

class TOSAlertDialog {
    companion object {
        /**
         * Guards against stacking dialogs; it stays true until the dismiss listener runs.
         */
        var isShown: Boolean = false

        fun show(ctx: Context) {
            if (isShown) {
                return
            }
            isShown = true

            val message: Spanned?
            val bodyMessage = ctx.resources.getString(R.string.TOSPopup_Body_Text, URLBuilder.GetDomain(ctx))
            // The body string takes the domain as a format argument and is then parsed as HTML, so
            // its anchors become link spans.
            message = Html.fromHtml(bodyMessage)
            val alertDialogBody = TextView(ctx)
            alertDialogBody.text = message
            // Without this movement method the link spans are drawn but do not respond to taps.
            alertDialogBody.movementMethod = LinkMovementMethod.getInstance()
            alertDialogBody.setPadding(40, 0, 40, 40)

            val alertDialogHeader = TextView(ctx)
            alertDialogHeader.textSize = 18f
            alertDialogHeader.typeface = Typeface.DEFAULT_BOLD
            alertDialogHeader.setTextColor(Color.BLACK)
            alertDialogHeader.text = ctx.getString(R.string.TOSPopup_Header_Text)
            alertDialogHeader.setPadding(40, 40, 40, 20)

            // Not cancelable, so back presses and outside taps cannot close it; only the two
            // buttons can, and each one posts its answer first.
            val alertDialogBuilder = AlertDialog.Builder(ctx)
                .setCustomTitle(alertDialogHeader)
                .setView(alertDialogBody)
                .setCancelable(false)

            alertDialogBuilder.setPositiveButton(R.string.TOSPopup_PositiveButton_Text) { dialogInterface: DialogInterface, _: Int ->
                postSettingToServer(true)
                dialogInterface.dismiss()
            }
            alertDialogBuilder.setNegativeButton(R.string.TOSPopup_NegativeButton_Text) { dialogInterface: DialogInterface, _: Int ->
                postSettingToServer(false)
                dialogInterface.dismiss()
            }
            alertDialogBuilder.setOnDismissListener {
                isShown = false
            }
            alertDialogBuilder.create()
            alertDialogBuilder.show()
        }

        fun postSettingToServer(value: Boolean) {
            val jsonBody = JSONObject()
            jsonBody.put("new_tos_value", value)

            val request: JsonObjectRequest =
                object : JsonObjectRequest(Method.POST, URLBuilder.GetTOS(MainApplication.getAppContext()), jsonBody, null, null) {
                    @Throws(AuthFailureError::class)
                    override fun getHeaders(): MutableMap<String, String>? {
                        val headers: MutableMap<String, String> = HashMap()
                        // Authenticates with the session cookie built from the current session id;
                        // no other headers are sent.
                        headers["Cookie"] = "_session_id=" + EnabledFeatures.sessionId
                        return headers
                    }
                }
            VolleySingleton.getInstance(MainApplication.getAppContext()).addToRequestQueue(request)
        }
    }
}
