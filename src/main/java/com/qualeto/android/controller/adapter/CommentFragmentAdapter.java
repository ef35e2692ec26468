/*
 * Pages one CommentListFragment per CommentListType constant, in declaration order. Each page uses
 * that constant's title as its page title, and every fragment receives the same itemId.
 */
package com.qualeto.android.controller.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.model.domain.CommentListType;

public class CommentFragmentAdapter extends FragmentPagerAdapter {
    private FragmentManager fm;
    private int viewPagerId;
    private String itemId;

    public CommentFragmentAdapter(FragmentManager fm, int viewPagerId, String itemId) {
        super(fm);

        this.fm = fm;
        this.viewPagerId = viewPagerId;
        this.itemId = itemId;
    }

    @Override
    public CommentListFragment getItem(int position) {
        // The tag has the form FragmentPagerAdapter gives the fragments it adds. A fragment the
        // manager already holds, for example after recreation, is therefore reused rather than
        // duplicated.
        CommentListFragment fragment = (CommentListFragment) fm.findFragmentByTag("android:switcher:" + viewPagerId
                + ":" + position);

        if (fragment == null) {
            fragment = CommentListFragment.newInstance(CommentListType.values()[position], itemId);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return CommentListType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return CommentListType.values()[position].getTitle();
    }
}
