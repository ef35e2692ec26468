/*
 * Base list adapter for update entries of three kinds: item like, comment and comment like. Each
 * kind maps to its own row layout and view type, so the list only recycles rows between entries of
 * the same kind. Subclasses supply the UpdateItem that binds a row. getView passes it the entry,
 * the image loader and the display settings held here, then refreshes its skin. Entries live in an
 * UpdatesData, which prepends incoming batches, trims them to a limit and can produce a capped
 * copy for storage.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseUpdateEntriesAdapter extends BaseAdapter {
    /**
     * View type ids; BaseAdapter requires them to lie between 0 and getViewTypeCount() - 1.
     */
    static final int TYPE_LIKE_UPDATE = 0;
    static final int TYPE_COMMMENT_UPDATE = 1;
    static final int TYPE_COMMENT_LIKE_UPDATE = 2;

    private Context context;

    private UpdatesData updatesData;

    private ImageLoader imageLoader;

    /**
     * Display settings, set by the setters below and passed to every row on each bind; they are
     * null or false until set.
     */
    private ImageDisplayPolicy imageDisplayPolicy;
    private boolean hideSourceSite;
    private boolean hideDisplayTime;

    public BaseUpdateEntriesAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        updatesData = new UpdatesData();
    }

    @Override
    public int getCount() {
        return updatesData.getUpdateEntries().size();
    }

    @Override
    public MobileUpdateEntry getItem(int position) {
        return updatesData.getUpdateEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public UpdatesData getUpdatesData() {
        return updatesData;
    }

    /**
     * Only swaps the reference and calls no notifyDataSetChanged, so rows already on screen keep
     * their old content until the adapter is notified.
     */
    public void setUpdatesData(UpdatesData updatesData) {
        this.updatesData = updatesData;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        MobileUpdateEntry updateEntry = getItem(position);
        if (updateEntry instanceof MobileItemLikeUpdateEntry) {
            type = TYPE_LIKE_UPDATE;
        }else if (updateEntry instanceof MobileCommentUpdateEntry) {
            type = TYPE_COMMMENT_UPDATE;
        }else if (updateEntry instanceof MobileCommentLikeUpdateEntry) {
            type = TYPE_COMMENT_LIKE_UPDATE;
        } else {
            throw new IllegalArgumentException("Unsupport update type: " + updateEntry.getClass());
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of view type constants above.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        UpdateItem updateItem;
        // The recycler hands back only views of the same type, so a reused row already has the
        // layout and holder this entry needs.
        if (convertView == null) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_LIKE_UPDATE:
                    convertView  = View.inflate(context, R.layout.like_update_item, null);
                    break;
                case TYPE_COMMMENT_UPDATE:
                    convertView  = View.inflate(context, R.layout.comment_update_item, null);
                    break;
                case TYPE_COMMENT_LIKE_UPDATE:
                    convertView  = View.inflate(context, R.layout.comment_like_update_item, null);
                    break;
            }
            updateItem = createUpdateItem(viewType, convertView);
            convertView.setOnClickListener(null);
            convertView.setTag(updateItem);
        } else {
            updateItem = (UpdateItem)convertView.getTag();
        }
        // Binding runs for both new and recycled rows, so UpdateItem.display must overwrite every
        // view it uses.
        updateItem.display(position, getItem(position), imageLoader, imageDisplayPolicy, this.hideSourceSite, this.hideDisplayTime);
        updateItem.updateSkins(imageLoader.themeMode());
        return convertView;
    }

    protected abstract UpdateItem createUpdateItem(int viewType, final View convertView);

    public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
        this.imageDisplayPolicy = imageDisplayPolicy;
    }

    public void setHideSourceSite(boolean hideSourceSite) {
        this.hideSourceSite = hideSourceSite;
    }

    public void setHideDisplayTime(boolean hideDisplayTime) {
        this.hideDisplayTime = hideDisplayTime;
    }

    /**
     * Data store class for updates.
     */
    public static final class UpdatesData {
        private LinkedList<MobileUpdateEntry> updateEntries;

        /**
         * Action time in ms of the last entry kept after the latest trim; it stays null until a
         * trim happens or the setter is called.
         */
        private Long maxActionTimeInMs;

        public UpdatesData() {
            updateEntries = new LinkedList<MobileUpdateEntry>();
        }

        private UpdatesData(LinkedList<MobileUpdateEntry> updateEntries, Long maxActionTimeInMs) {
            this.updateEntries = updateEntries;
            this.maxActionTimeInMs = maxActionTimeInMs;
        }

        /**
         * Add all updateEntries into the first of the UpdatesData.
         *
         * If the size of this.updateEntries exceeds retainNumFirst after addAll,
         * entries at the back will be deleted, and maxActionTimeInMs will be set
         * to the action time of the last retained entry.
         * @param updateEntries list of entries to be added
         * @param retainNumFirst the number of entries to be retained
         */
        public void addAllFirst(List<MobileUpdateEntry> updateEntries, int retainNumFirst) {
            // Example: with 5 stored, 3 added and retainNumFirst 6, the 3 new entries come first
            // in their given order, giving 8. The first 6 are then copied into a new list, and the
            // 6th entry's time becomes maxActionTimeInMs. When the total does not exceed the
            // limit, maxActionTimeInMs is left unchanged.
            this.updateEntries.addAll(0, updateEntries);

            //Prune entries back
            if (this.updateEntries.size() > retainNumFirst) {
                // A new list replaces the old one, so a list obtained earlier from
                // getUpdateEntries no longer reflects this object.
                this.updateEntries = new LinkedList<MobileUpdateEntry>(this.updateEntries.subList(0, retainNumFirst));
                setMaxActionTimeInMs(this.updateEntries.get(this.updateEntries.size()-1).getActionTime().getTime());
            }
        }

        public List<MobileUpdateEntry> getUpdateEntries() {
            return updateEntries;
        }

        public void setUpdateEntries(LinkedList<MobileUpdateEntry> updateEntries) {
            this.updateEntries = updateEntries;
        }

        public Long getMaxActionTimeInMs() {
            return maxActionTimeInMs;
        }

        public void setMaxActionTimeInMs(Long maxActionTimeInMs) {
            this.maxActionTimeInMs = maxActionTimeInMs;
        }

        /**
         * Returns a separate UpdatesData with at most the first 20 entries: 35 entries give 20,
         * and 12 give all 12. The entry objects are shared, and maxActionTimeInMs is carried over
         * as is.
         */
        public UpdatesData toStoreData() {
            LinkedList<MobileUpdateEntry> storeUpdateEntries = updateEntries.size() > 20 ?
                    new LinkedList<MobileUpdateEntry>(updateEntries.subList(0, 20)) :
                    new LinkedList<MobileUpdateEntry>(updateEntries);
            return new UpdatesData(storeUpdateEntries, maxActionTimeInMs);
        }
    }
}
