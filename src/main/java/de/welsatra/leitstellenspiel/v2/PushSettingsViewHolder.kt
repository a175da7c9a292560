/*
 * Holds one push-settings row: its checkbox, found once at creation, and the PushSettingsItem last
 * bound to it.
 */
package de.welsatra.leitstellenspiel.v2

import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

class PushSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var item: PushSettingsItem? = null
    var checkBox: CheckBox

    init {
        checkBox = itemView.findViewById(R.id.pushSettingsCheckItem)
    }
}
