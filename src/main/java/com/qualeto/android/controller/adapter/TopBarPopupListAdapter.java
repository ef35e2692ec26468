/*
 * Feeds a list of top bar popup entries to a list view, one row per entry showing its name.
 * setCurrentItem picks the entry whose row is marked selected and redraws the list so the mark
 * moves; rows are matched to it with equals.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.TopBarPopupItem;

import java.util.List;

/**
 * The entries of a top bar popup; the current entry is shown selected.
 */
public class TopBarPopupListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<TopBarPopupItem> items;
    /**
     * Null until setCurrentItem is called, so at first no row is selected.
     */
    private TopBarPopupItem currentItem;

    public TopBarPopupListAdapter(Context context, List<TopBarPopupItem> items) {
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept as the data, so later changes to it show once the list is
        // redrawn.
        this.items = items;
    }

    public TopBarPopupItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(TopBarPopupItem currentItem) {
        this.currentItem = currentItem;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TopBarPopupItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the row, not the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.top_bar_popup_list_item, parent, false);
        }
        TopBarPopupItem item = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(item.getName());
        // Recycled rows get their selection set again here, so no old mark stays on them.
        convertView.setSelected(item.equals(currentItem));
        return convertView;
    }
}
