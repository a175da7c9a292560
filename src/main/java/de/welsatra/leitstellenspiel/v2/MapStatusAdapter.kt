/*
 * A spinner adapter for MapStatus choices that shows each entry's localized title instead of its
 * enum name, in both the closed view and the drop-down.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MapStatusAdapter(context: Context, private val items: Array<MapStatus>) :
    ArrayAdapter<MapStatus>(context, android.R.layout.simple_spinner_item, items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because the framework layout is a single TextView. The text the
        // superclass set from toString is then replaced.
        val view = super.getView(position, convertView, parent) as TextView
        val item = items[position]
        view.text = item.getTitle(context)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        val item = items[position]
        view.text = item.getTitle(context)
        return view
    }
}
