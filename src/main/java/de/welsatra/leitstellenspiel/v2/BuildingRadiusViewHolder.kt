/*
 * Holds the checkbox of one push_settings_item row and the model item that the adapter last bound
 * to it.
 */
package de.welsatra.leitstellenspiel.v2

import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

class BuildingRadiusViewHolder : RecyclerView.ViewHolder {
    var item: BuildingRadiusViewModelItem? = null
    var checkBox: CheckBox

    constructor(itemView: View) : super(itemView) {
        this.checkBox = itemView.findViewById(R.id.pushSettingsCheckItem)
    }
}
