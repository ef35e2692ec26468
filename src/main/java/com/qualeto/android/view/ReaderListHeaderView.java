/*
 * Builds the header of a reader list: a carousel of up to three item entries that have big images,
 * with a page indicator and a title that follows the selected page. The constructor sizes the
 * header from the screen width, binds the pager to its adapter and indicator, and sends a pager
 * click to MainActivity. updateAdapter refills the carousel from a module and collapses the header
 * when no entry qualifies. shouldIntercept uses inViewBound and mLastX to decide when the parent
 * takes a touch, so swipes past the carousel's first or last page reach the parent.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.IconPageIndicator;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ReaderListHeaderViewPagerAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.List;

public class ReaderListHeaderView extends RelativeLayout implements TouchEventInterceptor {
	
	private ReaderListHeaderViewPagerAdapter adapter;
	private ViewPager viewPager;
    private IconPageIndicator indicator;
	private RelativeLayout container;
    private int normalHeight;

	public ReaderListHeaderView(final Context context, ImageLoader imageLoader, DisplayMetrics displaymetrics, PreferencesHelper prefHelper, NetworkHelper netHelper) {
		super(context);
        // Multiplying before dividing keeps integer precision, so a 1080-pixel-wide screen gives a
        // 648-pixel header.
        normalHeight = displaymetrics.widthPixels *3/5;
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(displaymetrics.widthPixels, normalHeight);

		// The layout is inflated without a parent, so its size comes only from rlp in addView
		// below.
		container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.reader_list_header_view, null);                
		addView(container, rlp);
		
		final TextView title = (TextView) container.findViewById(R.id.reader_list_header_view_title);			
        
		adapter = new ReaderListHeaderViewPagerAdapter(context, imageLoader, prefHelper, netHelper);
		viewPager = (ViewPager) container.findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);

		// The context must be a MainActivity or the cast in onClick throws ClassCastException.
		viewPager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no pages there is no entry to open, so the click does nothing.
				if(adapter.getCount() == 0) return;
				((MainActivity) context).viewFullArticle(adapter.getItemEntry(viewPager.getCurrentItem()));
			}
		});
        

		indicator = (IconPageIndicator) container.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		// The title is changed only on a page selection, so updateAdapter calls onPageSelected
		// itself to set it for the first page.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				title.setText(adapter.getItemEntry(position).getItem().getMetadata());
			}
		});
	}
	
	public void updateAdapter(MobileReaderModule module){
		// Clearing first makes repeated calls replace the pages instead of appending to them.
		adapter.clear();
		List<MobileReaderItemEntry> itemEntries  = module.getItemEntries();
		
		for(MobileReaderItemEntry entry : itemEntries){
			// Entries with no big image ids are skipped and never count toward the three-page cap.
			if(!entry.getObBigImageIds().isEmpty()){
				adapter.addItem(entry);
			}
			// Caps the carousel at three pages.
			if(adapter.getCount() == 3) break;
		}
	    
		// The entries now shown in the carousel are removed from the list that
		// module.getItemEntries() returned.
		itemEntries.removeAll(adapter.getItemInfos());		
		adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
        // No qualifying entry sets the header height to zero instead of showing an empty carousel.
        if(adapter.getCount() == 0){
            updateHeaderView(true);
        }
        else{
            updateHeaderView(false);
            // INVISIBLE hides the dots for a single page but keeps their space in the layout.
            indicator.setVisibility(adapter.getCount() == 1 ? View.INVISIBLE : View.VISIBLE);
            
            // Calling onPageSelected(0) directly sets the title even when the pager was already on
            // page 0 and no selection change fires.
            indicator.setCurrentItem(0);
            indicator.onPageSelected(0);
        }
	}
	
    public ViewPager getViewPager()  {
		return viewPager;
	}
    
    /**
     * Holds the x of the last ACTION_DOWN, and is set to -1 by any action other than down or move.
     */
    private float mLastX;//last trigger ACTION_DOWN x

	/**
	 * The check is inclusive at both ends, and the double negation equals a plain getTop() <= y <=
	 * getBottom() test.
	 */
	public boolean inViewBound(MotionEvent ev) {
		return !(! (ev.getY()>=getTop() && ev.getY()<=getBottom()));//eq (y>=top&&y<=bot)
	}
    
    /**
     * Events outside the header always go to the parent. Inside, the parent takes a move only when
     * the pager is on its first page and the finger moves right, or on its last page and it moves
     * left.
     */
    @Override
	public boolean shouldIntercept(MotionEvent ev) {
		boolean beyondBound = !inViewBound(ev);
		if(beyondBound) return true;
        
		// With one page both current and last are 0; with none, last is -1. Neither counts as a
		// middle page, so the edge checks below still run.
		int curread = viewPager.getCurrentItem();
		int last = adapter.getCount() - 1;
		// A middle page can scroll both ways, so the pager keeps the gesture.
		if(curread > 0 && curread < last) return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// intercept when the pager is already at an edge and the move goes beyond it
			return curread==0 && ev.getX()>mLastX ||curread==last && ev.getX()<mLastX;
		default:
			mLastX = -1;
			break;
		}
		
		return false;
	}
    
    /**
     * Changes the height in the container's existing layout params, then requests a layout so the
     * new height takes effect.
     */
    public void updateHeaderView(boolean hide) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)container.getLayoutParams();
        lp.height = hide ? 0 : normalHeight;
        requestLayout();
    }
}
