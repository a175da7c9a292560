/*
 * Shows a list of checkable filter rows, each with a text, an icon and a background colour that
 * follows both the check state and the dark mode setting. CollapsableItem reads each item from
 * JSON, and the items reach the adapter through setData. Tapping a row toggles its checkbox, whose
 * change listener recolours the row and reports the position to the ItemCheckListener. The binding
 * flag, shared between onBindViewHolder and every ViewHolder, keeps setChecked calls made during
 * binding from being reported as user changes. Reported changes are not written back to the items
 * here, so a rebind shows each item's stored state unless the listener updates it.
 */
package de.welsatra.leitstellenspiel.v2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CollapableAdapter extends RecyclerView.Adapter<CollapableAdapter.ViewHolder> {

  /**
   * Starts as an immutable empty list, so getItemCount returns 0 until setData is called.
   */
  private List<CollapableAdapter.CollapsableItem> mData = Collections.emptyList();
  private LayoutInflater mInflater;
  private ItemCheckListener mClickListener;
  /**
   * True only while onBindViewHolder runs; ViewHolder.onCheckedChanged ignores events while it is
   * set.
   */
  private boolean binding = false;

  CollapableAdapter(Context context) {
    this.mInflater = LayoutInflater.from(context);
  }

  // inflates the row layout from xml when needed
  @Override
  public CollapableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = mInflater.inflate(R.layout.collapsable_itm, parent, false);
    return new CollapableAdapter.ViewHolder(view);
  }

  // binds the item to the row; listener callbacks are suppressed while binding
  @Override
  public void onBindViewHolder(CollapableAdapter.ViewHolder holder, int position) {
    CollapableAdapter.CollapsableItem item = mData.get(position);
    // setChecked below fires onCheckedChanged on this holder's checkbox when the state differs, so
    // the flag must be raised before that call and cleared after it.
    this.binding = true;
    holder.checkBox.setText(item.getText());
    holder.checkBox.setChecked(item.isChecked());
    holder.iconView.setImageBitmap(item.getIcon());
    // These colours must match the ones in ViewHolder.onCheckedChanged: light green or grey in
    // light mode, dark green or dark grey in dark mode.
    if (!Utils.isDarkModeOn()) {
      holder.itemView.setBackgroundColor(item.isChecked() ? Color.rgb(198, 238, 193) : Color.rgb(229, 229, 229));
    } else {
      holder.itemView.setBackgroundColor(item.isChecked() ? Color.rgb(26, 138, 0) : Color.rgb(79, 79, 79));
    }
    this.binding = false;
  }

  // total number of rows
  @Override
  public int getItemCount() {
    return mData.size();
  }

  public List<CollapableAdapter.CollapsableItem> getData() {
    return mData;
  }

  public void setData(List<CollapableAdapter.CollapsableItem> data) {
    // Only the reference is stored; the list is not copied and no change notification is sent.
    this.mData = data;
  }

  // convenience method for getting data at click position
  CollapableAdapter.CollapsableItem getItem(int i) {
    return mData.get(i);
  }

  // allows check events to be caught
  void setCheckListener(ItemCheckListener itemClickListener) {
    this.mClickListener = itemClickListener;
  }

  // callback for check state changes of a row
  public interface ItemCheckListener {
    void onChecked(View view, boolean isChecked, int position);
  }

  // stores and recycles views as they are scrolled off screen
  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    CheckBox checkBox;
    LinearLayout layout;
    ImageView iconView;

    ViewHolder(View itemView) {
      super(itemView);
      layout = itemView.findViewById(R.id.backgroundLayout);
      checkBox = itemView.findViewById(R.id.collapsableCheckItem);
      checkBox.setOnCheckedChangeListener(this);
      itemView.setOnClickListener(this);
      iconView = itemView.findViewById(R.id.collapsableIcon);
    }

    @Override
    public void onClick(View view) {
      // Toggling the checkbox sends a tap anywhere on the row through the same onCheckedChanged
      // path as a tap on the checkbox itself.
      checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      // Without a listener nothing happens, not even the recolouring.
      if (mClickListener != null && !binding) {
        if (!Utils.isDarkModeOn()) {
          itemView.setBackgroundColor(isChecked ? Color.rgb(198, 238, 193) : Color.rgb(229, 229, 229));
        } else {
          itemView.setBackgroundColor(isChecked ? Color.rgb(26, 138, 0) : Color.rgb(79, 79, 79));
        }
        mClickListener.onChecked(compoundButton, isChecked, getAdapterPosition());
      }
    }
  }

  public static class CollapsableItem {
    private final String id;
    private final String text;
    private boolean checked;
    private final String iconURL;
    private Bitmap icon;

    public CollapsableItem(JSONObject value) {
      // Missing keys fall back to an empty id and text, unchecked, and a null icon URL; the icon
      // bitmap stays null until setIcon is called.
      this.id = value.optString("filter_id", "");
      this.text = value.optString("text", "");
      this.checked = value.optBoolean("checked", false);
      this.iconURL = value.optString("icon_url", null);
    }

    /**
     * Only the id and check state are written, e.g. {"filter_id":"a","checked":true}; the text and
     * icon URL are not kept.
     */
    public JSONObject toJSON() throws JSONException {
      JSONObject value = new JSONObject();
      value.put("filter_id", this.id);
      value.put("checked", this.checked);
      return value;
    }

    public String getId() {
      return id;
    }

    public String getText() {
      return text;
    }

    public boolean isChecked() {
      return checked;
    }

    public void setChecked(boolean checked) {
      this.checked = checked;
    }

    public String getIconURL() {
      return iconURL;
    }

    public Bitmap getIcon() {
      return this.icon;
    }

    public void setIcon(Bitmap icon) {
      this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof CollapsableItem)) return false;
      CollapsableItem that = (CollapsableItem) o;
      // Identity is the id alone, so two items with the same id but different text or check state
      // are equal and hash alike.
      return Objects.equals(this.id, that.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.id);
    }
  }
}
