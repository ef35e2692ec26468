package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.List;

/**
 * A user's profile as loaded for a user page: the user, the profile counters, the relation to the
 * login user, the user's groups and the prompts the user has already seen. It is also saved as
 * JSON for the login user.
 */
public class UserDetailInfo {
	private MobileUser user;
	private MobileUserDetail userDetail;
	/**
	 * Boxed, so an unknown relation stays null, distinct from false; unboxing a null value throws.
	 */
	private Boolean following;
	/**
	 * Has no setter, unlike following, so only the constructor sets it here.
	 */
	private Boolean followed;
	private List<MobileUserGroup> groups;
	private List<MobilePrompt> prompts;

	/**
	 * For JSON reading; leaves every field null.
	 */
	UserDetailInfo() {
	}

	/**
	 * The lists are stored as given, not copied; later changes to them show through the getters.
	 */
	public UserDetailInfo(MobileUser user, MobileUserDetail userDetail, Boolean following,
			Boolean followed, List<MobileUserGroup> groups, List<MobilePrompt> prompts) {
		this.user = user;
		this.userDetail = userDetail;
		this.following = following;
		this.followed = followed;
		this.groups = groups;
		this.prompts = prompts;
	}

	public MobileUser getUser() {
		return user;
	}

	public MobileUserDetail getUserDetail() {
		return userDetail;
	}

	/**
	 * Whether the login user follows this user.
	 */
	public Boolean getFollowing() {
		return following;
	}

	public void setFollowing(Boolean following) {
		this.following = following;
	}

	/**
	 * The groups the user is a member of.
	 */
	public List<MobileUserGroup> getGroups() {
		return groups;
	}

	public List<MobilePrompt> getPrompts() {
		return prompts;
	}
}
