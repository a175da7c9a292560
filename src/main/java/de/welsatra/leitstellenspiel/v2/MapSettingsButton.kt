/*
 * A compound view that pairs an image button with a text label, inflated from a layout and
 * configured from XML attributes for icon, text and a click callback name. Its selection state is
 * kept in its own field and copied onto both children.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

class MapSettingsButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val imageButton: ImageButton
    private val textView: TextView
    /**
     * Backs the setSelected and isSelected overrides below, which do not call the superclass.
     */
    private var isSelected: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_map_settings_button, this, true)
        imageButton = findViewById(R.id.image_button)
        textView = findViewById(R.id.text_view)

        // Attributes are read only when the view is built with attrs. Otherwise the image and text
        // stay as the layout defines them.
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.MapSettingsButton, 0, 0)
            // Styleable indexes 0, 1 and 2 are read as the image resource, the callback name and
            // the label. A resource id of 0 means no image was given.
            val res = typedArray.getResourceId(0, 0)
            if (res != 0) imageButton.setImageResource(res)
            val text = typedArray.getString(2)
            textView.text = text ?: ""

            try {
                val callbackName = typedArray.getString(1)
                if (callbackName != null) {
                    // The listener reaches the context only through this weak reference. If the
                    // context has been collected, or is not an Activity, a click does nothing.
                    val weakContext = WeakReference(context)
                    // Calls the named method on the hosting activity, like android:onClick
                    imageButton.setOnClickListener {
                        val contextRef = weakContext.get()
                        if (contextRef is Activity) {
                            try {
                                // The method must be public, take one View, and be declared or
                                // inherited by the activity's class. It receives this compound
                                // view, not the inner button.
                                val method = contextRef.javaClass.getMethod(callbackName, View::class.java)
                                method.invoke(contextRef, this)
                            } catch (e: Exception) {
                                // Missing or failing callbacks are logged
                                Log.e("MapSettingsButton", "Callback $callbackName failed", e)
                            }
                        }
                    }
                }
            } finally {
                typedArray.recycle()
            }
        }
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setImageResource(res: Int) {
        imageButton.setImageResource(res)
    }

    override fun setSelected(selected: Boolean) {
        isSelected = selected
        imageButton.isSelected = selected
        textView.isSelected = selected
    }

    override fun isSelected(): Boolean {
        return isSelected
    }
}
