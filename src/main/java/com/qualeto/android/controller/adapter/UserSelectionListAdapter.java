/*
 * Shows users grouped into sections, with an inline header on each section's first row and a
 * header pinned above the list. classifiedPositions gives the first row of each section and runs
 * parallel to sectionHeaders; both must be aligned and ascending for the binary search in
 * getSectionForPosition. getView uses that mapping to show or hide the inline header, while the
 * SectionIndexer methods, getPinnedHeaderState and configurePinnedHeader serve
 * PinnedHeaderListView, which onScroll drives with the first visible row.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.view.PinnedHeaderListView;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Arrays;
import java.util.List;

public class UserSelectionListAdapter extends BaseAdapter implements SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

	private List<MobileUser> users;
    private List<String> sectionHeaders;
    // 分类位置的开始位置
    private List<Integer> classifiedPositions;
    private int locationPosition = -1;
    private LayoutInflater factory;
    
    private ImageLoader imageLoader;

	public UserSelectionListAdapter(Context context, List<MobileUser> users, List<String> sectionHeaders,
			List<Integer> classifiedPositions, ImageLoader imageLoader) {
		factory = LayoutInflater.from(context);
		this.users = users;
		this.sectionHeaders = sectionHeaders;
		this.classifiedPositions = classifiedPositions;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	public List<MobileUser> getReceivers() {
		return users;
	}
	
	@Override
	public MobileUser getItem(int pos) {
		return users.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// The section is found before binding; it is -1 when the row comes before the first
		// section start.
		int section = getSectionForPosition(pos);
		UserSelectionListItem li;
        if (convertView == null) {
            convertView = factory.inflate(R.layout.user_selection_list_item, parent, false);
            li = new UserSelectionListItem(convertView);
            convertView.setTag(li);
        } else {
            li = (UserSelectionListItem) convertView.getTag();
        }
        MobileUser user = users.get(pos);
        li.displayItem(user, imageLoader);
        // 当View被重用的时候，这里会再次被调用，在这里进行判断，保证header正确显示
        if (getPositionForSection(section) == pos) {
        	// e.g. with starts [0, 5, 9], rows 0, 5 and 9 show their section's title and every
        	// other row hides it.
        	li.headerText.setVisibility(View.VISIBLE);
        	li.headerText.setText(sectionHeaders.get(section));
        } else {
        	li.headerText.setVisibility(View.GONE);
        }
        return convertView;
	}

	/**
	 * Holder kept in the row's tag; only the screen name color follows the theme.
	 */
	private static final class UserSelectionListItem extends SkinViewHolder {
		
		private TextView headerText;
		private ImageView avatar;
		private TextView screenName;
		
		UserSelectionListItem(View view) {
			super(view);
			headerText = (TextView) view.findViewById(R.id.item_header_text);
			avatar = (ImageView) view.findViewById(R.id.avatar);
			screenName = (TextView) view.findViewById(R.id.screen_name);
		}
		
		public void displayItem(MobileUser user, ImageLoader imageLoader) {
			imageLoader.displayRoundAvatarByName(user.getImageName(), avatar);
			screenName.setText(user.getScreenName());
			// Skinning on every bind lets a recycled row pick up the loader's current theme.
			updateSkins(imageLoader.themeMode());
		}

		@Override
		public void updateResources(ThemeMode themeMode) {
			SkinUtil.updateTextColor(screenName, R.color.color_14, R.color.color_9, themeMode);
		}
	}
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

	@Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
       // Only a PinnedHeaderListView is told the first visible row; other lists are ignored.
       if (listView instanceof PinnedHeaderListView) {
           ((PinnedHeaderListView) listView).configureHeaderView(firstVisibleItem);
       }
    }

	// 0: header hidden, 1: header visible, 2: header pushed up by the next section
	@Override
    public int getPinnedHeaderState(int position) {
       // A negative position means no row, so no header is pinned.
       if (position < 0 || locationPosition == position) {
           return PINNED_HEADER_GONE;
       }

       locationPosition = -1;
       int section = getSectionForPosition(position);
       // Past the last section getPositionForSection returns -1, so the last section is never
       // pushed up.
       int nextSectionPosition = getPositionForSection(section + 1);
       // The last row before the next section pushes the pinned header up; e.g. with a section
       // starting at 5, row 4 does.
       if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
           return PINNED_HEADER_PUSHED_UP;
       }

       return PINNED_HEADER_VISIBLE;
    }

	@Override
    public void configurePinnedHeader(View headerView, int position, int alpha) {
       int section = getSectionForPosition(position);
       // getSections rebuilds the title array on each call, and section indexes into it directly.
       String title = (String) getSections()[section];
       ((TextView) headerView.findViewById(R.id.item_header_text)).setText(title);
    }

	@Override
    public Object[] getSections() {
       return sectionHeaders.toArray();
    }

	@Override
    public int getPositionForSection(int section) {
       // Out-of-range sections give -1, which getView and getPinnedHeaderState treat as no match.
       if (section < 0 || section >= sectionHeaders.size()) {
           return -1;
       }

       return classifiedPositions.get(section).intValue();
    }

	@Override
    public int getSectionForPosition(int position) {
       // Rows outside the list belong to no section.
       if (position < 0 || position >= getCount()) {
           return -1;
       }

       // Integer's natural order drives the search, so classifiedPositions must be sorted
       // ascending.
       int index = Arrays.binarySearch(classifiedPositions.toArray(), Integer.valueOf(position));

       // An exact hit is the section starting at this row; otherwise -index - 2 is the insertion
       // point minus one, the section begun just before; e.g. starts [0, 5, 9] and position 7: the
       // search returns -3, giving section 1.
       return index >= 0 ? index : -index - 2;
    }
}
