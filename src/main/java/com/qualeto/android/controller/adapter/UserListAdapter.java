/*
 * Shows a list of users with their follow state, either as a RELATION or a LIKER list. getView
 * binds each MobileUserInfo into a recycled NewFriendItem kept in the view's tag. The follow flag
 * shown is the server value flipped for users held in diff, a set that updateFollowed toggles, so
 * rows change without reloading the list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListAdapter extends BaseAdapter {

	private Context context;
	private List<MobileUserInfo> userInfos;
	private UserListType type;
	private MobileUser loginUser;
	/**
	 * Users whose follow state was toggled locally; matched by MobileUser equals and hashCode, and
	 * kept across setUsers.
	 */
	private Set<MobileUser> diff;
	private ImageLoader imageLoader;
	
	public enum UserListType {
		RELATION,
		LIKER,
	}
	
	public UserListAdapter(Context context, UserListType type, MobileUser loginUser, ImageLoader imageLoader) {
		this.context = context;
		this.type = type;
		this.loginUser = loginUser;
		this.imageLoader = imageLoader;
		this.userInfos = new ArrayList<MobileUserInfo>();
		this.diff = new HashSet<MobileUser>();
	}
	
	public void addUsers(List<MobileUserInfo> users) {
		userInfos.addAll(users);
		this.notifyDataSetChanged();
	}
	
	public void setUsers(List<MobileUserInfo> users) {
		// Keeps the caller's list itself, so a later addUsers also grows that list.
		userInfos = users;
		this.notifyDataSetChanged();
	}
	
	public List<MobileUserInfo> getUsers() {
		return userInfos;
	}
	
	@Override
	public int getCount() {
		return userInfos.size();
	}

	@Override
	public Object getItem(int pos) {
		return userInfos.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		NewFriendItem item;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.user_item, null);
			item = new NewFriendItem(convertView);
			convertView.setTag(item);
		} else {
			item = (NewFriendItem) convertView.getTag();
		}
		MobileUserInfo userInfo = userInfos.get(pos);
		MobileUser mobileUser = userInfo.getUser();
		// e.g. the server says followed and the user was toggled once: shown as not followed;
		// toggled again, diff drops the user and the server value shows.
		boolean followed = diff.contains(mobileUser) ? !userInfo.isFollowed() : userInfo.isFollowed();
		// Passed as display's isSelf, so true hides the follow button: it shows only on another
		// user's row in a RELATION list, and LIKER lists and the login user's own row hide it.
		boolean hideFollowAction = (!userInfo.getUser().equals(loginUser) &&
				type != UserListType.LIKER) ? false : true;
		item.display(context, imageLoader, mobileUser, userInfo.getDetail(), followed, hideFollowAction);
		// Runs on every bind so a recycled row follows the loader's current theme.
		item.updateSkins(imageLoader.themeMode());
		return convertView;
	}

	public void updateFollowed(MobileUser user) {
		// Toggling rather than adding means two updates for the same user cancel out.
		if (diff.contains(user)) {
			diff.remove(user);
		} else {
			diff.add(user);
		}
		this.notifyDataSetChanged();
	}
}
