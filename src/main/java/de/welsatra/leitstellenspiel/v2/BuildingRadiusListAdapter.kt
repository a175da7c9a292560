/*
 * Shows each item of a BuildingRadiusViewModel as a checkbox row. Ticking a box writes the new
 * state into that item and then forwards the change to mCheckListener when one is set. An absent
 * model gives an empty list.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

class BuildingRadiusListAdapter : RecyclerView.Adapter<BuildingRadiusViewHolder> {

    private var mInflater: LayoutInflater? = null
    var mData: BuildingRadiusViewModel? = null
    var mCheckListener: CompoundButton.OnCheckedChangeListener? = null

    constructor(context: Context, buildingRadiusViewModel: BuildingRadiusViewModel?) {
        this.mInflater = LayoutInflater.from(context)
        this.mData = buildingRadiusViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingRadiusViewHolder {
        // mInflater is set in the constructor, so the non-null assertion holds.
        return BuildingRadiusViewHolder(this.mInflater!!.inflate(R.layout.push_settings_item, parent, false))
    }

    override fun getItemCount(): Int {
        return this.mData?.size() ?: 0
    }

    override fun onBindViewHolder(holder: BuildingRadiusViewHolder, position: Int) {
        // If get returns null, binding is skipped and the holder keeps whatever it showed before.
        var item = this.mData?.get(position) ?: return
        holder.item = item
        // The last bind's listener is removed first, so setting the state writes to no item.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = item.getState()
        holder.checkBox.text = item.title
        // The lambda captures this bind's item, so a recycled holder updates the item it shows
        // now.
        holder.checkBox.setOnCheckedChangeListener({ button, isChecked ->
            item.setState(isChecked)
            if (mCheckListener != null) {
                mCheckListener!!.onCheckedChanged(button, isChecked)
            }
        })
    }
}
