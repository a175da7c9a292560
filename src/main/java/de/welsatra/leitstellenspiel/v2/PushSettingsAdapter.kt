package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Binds each PushSettingsItem to a checkbox. Toggling writes straight into the item, which is the
 * same object as the activity's pushModel, so the later post carries the change.
 */
class PushSettingsAdapter(context: Context, settings: PushSettings?) : RecyclerView.Adapter<PushSettingsViewHolder>() {
    // store and manage a reference to the data previous set by the owning RecyclerView.Adapter.
    var mData: PushSettings? = settings
    private val mInflater: LayoutInflater

    // This gets called when the RecyclerView needs a new ViewHolder
    // to represent an item. This new ViewHolder should be constructed with
    // a new View that can represent the items of the given type.
    // You can either create a new View manually or inflate it from an
    // XML layout file.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PushSettingsViewHolder {
        val view: View = mInflater.inflate(R.layout.push_settings_item, parent, false)
        return PushSettingsViewHolder(view)
    }

    override fun getItemCount(): Int {
        if (mData != null) {
            // A null model gives an empty list.
            return mData!!.size()
        }
        return 0
    }

    // This method is responsible for displaying the data associated with
    // a particular position of the RecyclerView. This is done by modifying
    // the contents of the ViewHolder's View.
    override fun onBindViewHolder(holder: PushSettingsViewHolder, position: Int) {
        val singlePush: PushSettingsItem

        if (mData != null) {
            val rawPush = mData!![position]
            // A position with no item leaves the row as it was last bound.
            if (rawPush == null) return
            singlePush = rawPush
        } else {
            return
        }

        holder.item = singlePush
        // The last bind's listener is removed first, so setting the state writes to no item.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = singlePush.isEnabled
        holder.checkBox.text = singlePush.title
        // The new state is stored on the item only. Nothing is sent until the activity posts on
        // leaving.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            singlePush.isEnabled = isChecked
        }
    }

    // constructor
    init {
        mInflater = LayoutInflater.from(context)
    }
}
