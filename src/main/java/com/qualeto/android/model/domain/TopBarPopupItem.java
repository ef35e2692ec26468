package com.qualeto.android.model.domain;

/**
 * An entry of the top bar popup list. The group id narrows friends' updates to one user group;
 * null means no group.
 */
public class TopBarPopupItem {
	private String name;
	private String groupId;

	/**
	 * Builds an entry without a group; it equals only other group-less entries of the same name.
	 */
	public TopBarPopupItem(String name) {
		this(name, null);
	}

	public TopBarPopupItem(String name, String groupId) {
		this.name = name;
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes name and group id, the fields equals compares, so entries work as map keys and
		// set members.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TopBarPopupItem))
			return false;
		TopBarPopupItem other = (TopBarPopupItem) obj;
		if (name == null ? other.name != null : !name.equals(other.name))
			return false;
		if (groupId == null ? other.groupId != null : !groupId.equals(other.groupId))
			return false;
		return true;
	}
}
