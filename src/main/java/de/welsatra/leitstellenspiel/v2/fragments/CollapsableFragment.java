package de.welsatra.leitstellenspiel.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.welsatra.leitstellenspiel.v2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter group: a title that collapses and expands its CollapableAdapter list. The host may set
 * title, data and listener before the view exists; they are applied when it is created.
 */
public class CollapsableFragment extends Fragment {

    private String mTitle;
    private List<CollapableAdapter.CollapsableItem> mData = new ArrayList<>();
    private CollapableAdapter.ItemCheckListener mCheckListener;

    private CollapableAdapter mAdapter;
    private TextView mTitleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collapsable, container, false);

        final RecyclerView list = root.findViewById(R.id.collapsableList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new CollapableAdapter(getContext());
        mAdapter.setData(mData);
        mAdapter.setCheckListener(mCheckListener);
        list.setAdapter(mAdapter);

        mTitleView = root.findViewById(R.id.collapsableTitle);
        mTitleView.setText(mTitle);
        mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        return root;
    }

    /**
     * The hosts call this after each check. The rows colour themselves (CollapableAdapter), and a
     * group has no status buttons of its own, so nothing is left to recolour.
     */
    public void changeStatusButtonsColor() {
    }

    /**
     * Redraws the row of an item whose icon arrived later.
     */
    public void update(CollapableAdapter.CollapsableItem item) {
        int position = mData.indexOf(item);
        if (mAdapter != null && position >= 0) {
            mAdapter.notifyItemChanged(position);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public List<CollapableAdapter.CollapsableItem> getData() {
        return mData;
    }

    public void setData(List<CollapableAdapter.CollapsableItem> data) {
        this.mData = data;
        if (mAdapter != null) {
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setItemCheckListener(CollapableAdapter.ItemCheckListener listener) {
        this.mCheckListener = listener;
        if (mAdapter != null) {
            mAdapter.setCheckListener(listener);
        }
    }
}
