package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel to download for offline reading. Two items are equal when their channel id and id
 * match; the display name is left out, because an item read back from a map key has none.
 */
public class ProcessItem implements Parcelable {
	public static final Parcelable.Creator<ProcessItem> CREATOR = new Parcelable.Creator<ProcessItem>() {
		@Override
		public ProcessItem createFromParcel(Parcel source) {
			// Reads the three strings in the order writeToParcel writes them, so the two methods
			// must change together.
			return new ProcessItem(source.readString(), source.readString(), source.readString());
		}

		@Override
		public ProcessItem[] newArray(int size) {
			return new ProcessItem[size];
		}
	};

	private String channelId;
	private String id;
	private String name;

	public ProcessItem(String channelId, String id) {
		// The name stays null; such an item still equals a named one with the same channel id and
		// id.
		this(channelId, id, null);
	}

	public ProcessItem(String channelId, String id, String name) {
		this.channelId = channelId;
		this.id = id;
		this.name = name;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getId() {
		return id;
	}

	/**
	 * Null for an item built from channel id and id alone.
	 */
	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(channelId);
		dest.writeString(id);
		// Written even when null; Parcel.writeString accepts null and readString gives it back.
		dest.writeString(name);
	}

	@Override
	public int hashCode() {
		// Hashes only channelId and id, as equals compares; hashing the name would split equal
		// items.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channelId == null) ? 0 : channelId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ProcessItem))
			return false;
		ProcessItem other = (ProcessItem) obj;
		if (channelId == null ? other.channelId != null : !channelId.equals(other.channelId))
			return false;
		if (id == null ? other.id != null : !id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Also the JSON map key of the item, which ModuleConfig parses back: for example
	 * "ProcessItem[channelId=null,id=5]".
	 */
	@Override
	public String toString() {
		// The name is left out, so named and unnamed items give the same key; a changed format no
		// longer matches keys written in the old one.
		return "ProcessItem[channelId=" + channelId + ",id=" + id + "]";
	}
}
