/*
 * Binds a list of ServerSelectionItem to rows inflated from server_selection_item, each showing a
 * name and a flag bitmap. The caller supplies the list and click listener through setters. Each
 * ViewHolder listens for taps on its whole row and passes them on with the row's adapter position.
 * An item's name is fixed when it is built, while its icon can be set later.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Lists game servers as rows of flag and name. Taps are reported through ItemClickListener with
 * the row position.
 */
public class ServerSelectionAdapter extends RecyclerView.Adapter<ServerSelectionAdapter.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 before setData is called.
     */
    private List<ServerSelectionItem> mData = Collections.emptyList();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    ServerSelectionAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here; RecyclerView adds the row itself.
        View view = mInflater.inflate(R.layout.server_selection_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServerSelectionItem item = mData.get(position);
        holder.nameView.setText(item.name);
        // A flag that has not loaded yet leaves the image empty until the row is notified.
        holder.flagView.setImageBitmap(item.icon);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The list is kept by reference; the caller notifies the adapter afterwards.
     */
    void setData(List<ServerSelectionItem> data) {
        // Later changes the caller makes to this list only show up once the adapter is notified
        // and rows are bound again.
        this.mData = data;
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView flagView;
        TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.server_selection_item_flag);
            nameView = itemView.findViewById(R.id.server_selection_item_name);
            // The whole row takes the tap, not only the flag or the name.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored while no listener is set.
            if (mClickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) when the row has been removed
                // but the layout is not updated yet.
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public static class ServerSelectionItem {
        private final String name;
        /**
         * Not final: it stays null until setIcon is called, and the row shows no flag until then.
         */
        private Bitmap icon;

        public ServerSelectionItem(String name) {
            this.name = name;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }
    }
}
