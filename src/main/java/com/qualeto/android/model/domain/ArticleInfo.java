package com.qualeto.android.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

/**
 * What the article screen needs to know about an article: its id and title, the like and comment
 * counts, whether the login user likes it, and which parts of the page to hide.
 */
public class ArticleInfo implements Parcelable {
	/**
	 * This rebuilds an ArticleInfo from what writeToParcel wrote.
	 */
	public static final Parcelable.Creator<ArticleInfo> CREATOR = new Parcelable.Creator<ArticleInfo>() {
		@Override
		public ArticleInfo createFromParcel(Parcel source) {
			return new ArticleInfo(source);
		}

		@Override
		public ArticleInfo[] newArray(int size) {
			return new ArticleInfo[size];
		}
	};

	private String itemId;
	private String title;
	private boolean likedByLoginUser;
	private long numUsersLikeIt;
	private long numUsersCommentIt;
	/**
	 * Weibo comments are kept apart from site comments, and only getNumComments() adds the two
	 * together.
	 */
	private long numWeiboCommentIt;
	private boolean hideDisplayTime;
	/**
	 * The hide flags are false unless set, since no constructor takes them.
	 */
	private boolean hideSourceSite;

	/**
	 * Counts start at 0 and the article is not liked.
	 */
	public ArticleInfo(String itemId, String title) {
		this.itemId = itemId;
		this.title = title;
	}

	/**
	 * The item's metadata is its title. Counts start at 0.
	 */
	public ArticleInfo(MobileItem item) {
		// The item's metadata becomes the title.
		this(item.getId(), item.getMetadata());
	}

	/**
	 * Likes count both named and anonymous users, as the reader list shows them.
	 */
	public ArticleInfo(MobileReaderItemEntry entry) {
		// The hide flags stay false here.
		this(entry.getItem());
		this.likedByLoginUser = entry.isLikedByLoginUser();
		// For example, 5 named and 2 anonymous likes give 7.
		this.numUsersLikeIt = entry.getNumUsersLikeIt() + entry.getNumUsersWithoutNameLikeIt();
		this.numUsersCommentIt = entry.getNumUsersCommentIt();
		this.numWeiboCommentIt = entry.getNumWeiboCommentIt();
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. A new field has to go at
	 * the same place in both.
	 */
	private ArticleInfo(Parcel source) {
		itemId = source.readString();
		title = source.readString();
		// Booleans travel as 1 or 0.
		likedByLoginUser = source.readInt() != 0;
		numUsersLikeIt = source.readLong();
		numUsersCommentIt = source.readLong();
		numWeiboCommentIt = source.readLong();
		hideDisplayTime = source.readInt() != 0;
		hideSourceSite = source.readInt() != 0;
	}

	public String getItemId() {
		return itemId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Set once the article page has loaded the title of an article opened by its id alone.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLikedByLoginUser() {
		return likedByLoginUser;
	}

	public void setLikedByLoginUser(boolean likedByLoginUser) {
		this.likedByLoginUser = likedByLoginUser;
	}

	public long getNumUsersLikeIt() {
		return numUsersLikeIt;
	}

	public void setNumUsersLikeIt(long numUsersLikeIt) {
		this.numUsersLikeIt = numUsersLikeIt;
	}

	/**
	 * Comments made on this site, not counting Weibo comments.
	 */
	public long getNumUsersCommentIt() {
		return numUsersCommentIt;
	}

	public void setNumUsersCommentIt(long numUsersCommentIt) {
		this.numUsersCommentIt = numUsersCommentIt;
	}

	public long getNumWeiboCommentIt() {
		return numWeiboCommentIt;
	}

	public void setNumWeiboCommentIt(long numWeiboCommentIt) {
		this.numWeiboCommentIt = numWeiboCommentIt;
	}

	/**
	 * Site and Weibo comments together.
	 */
	public long getNumComments() {
		// For example, 4 site comments and 3 Weibo comments give 7.
		return numUsersCommentIt + numWeiboCommentIt;
	}

	public boolean isHideDisplayTime() {
		return hideDisplayTime;
	}

	public boolean isHideSourceSite() {
		return hideSourceSite;
	}

	public void setHideDisplayTime(boolean hideDisplayTime) {
		this.hideDisplayTime = hideDisplayTime;
	}

	public void setHideSourceSite(boolean hideSourceSite) {
		this.hideSourceSite = hideSourceSite;
	}

	@Override
	public int describeContents() {
		// No file descriptors are carried, so this is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemId);
		dest.writeString(title);
		dest.writeInt(likedByLoginUser ? 1 : 0);
		dest.writeLong(numUsersLikeIt);
		dest.writeLong(numUsersCommentIt);
		dest.writeLong(numWeiboCommentIt);
		dest.writeInt(hideDisplayTime ? 1 : 0);
		dest.writeInt(hideSourceSite ? 1 : 0);
	}
}
