package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import de.welsatra.leitstellenspiel.v2.SDKs.ServerTracker

/**
 * The row count comes from mSize, set by the owner. Only the AppsFlyer row is bound; other
 * positions keep the layout defaults.
 */
class SettingsAdapter(context: Context) : RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {
    private val mInflater: LayoutInflater
    var mSize: Int = 0

    // This gets called when the RecyclerView needs a new ViewHolder
    // to represent an item. This new ViewHolder should be constructed with
    // a new View that can represent the items of the given type.
    // You can either create a new View manually or inflate it from an
    // XML layout file.
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): SettingsViewHolder {
        val view: View = mInflater.inflate(R.layout.settings_item, parent, false)
        return SettingsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mSize
    }

    // This method is responsible for displaying the data associated with
    // a particular position of the RecyclerView. This is done by modifying
    // the contents of the ViewHolder's View.
    override fun onBindViewHolder(holder: SettingsViewHolder,
                                  position: Int) {
        // Rows are matched to settings by rawIndex, not by any backing list.
        if(position == SettingsEntires.APPS_FLYER_3RD_PARTY.rawIndex) {
            // AppsFlyer
            holder.checkBox.setChecked(SharedPreferencesHelper.getAppsFlyerOptOut());
            holder.checkBox.setText(SettingsEntires.APPS_FLYER_3RD_PARTY.localizedTitle(MainApplication.getAppContext()));
        }
    }

    // constructor
    init {
        mInflater = LayoutInflater.from(context)
    }

    // stores and recycles views as they are scrolled off screen
    inner class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var checkBox: CheckBox

        init {
            checkBox = itemView.findViewById(R.id.settingsCheckItem)
            // A click listener, unlike a checked-change listener, does not fire on setChecked() in
            // onBindViewHolder. Binding therefore never writes the opt-out or sends tracking.
            checkBox.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if(adapterPosition == SettingsEntires.APPS_FLYER_3RD_PARTY.rawIndex) {
                // The checkbox has already toggled when onClick runs, so isChecked() is the new
                // value.
                SharedPreferencesHelper.setAppsFlyerOptOut(checkBox.isChecked());
                // The server is told about the change along with the current session id.
                ServerTracker.trackAppsfylerId(MainApplication.getAppContext(), EnabledFeatures.sessionId);
            }
        }
    }
}
