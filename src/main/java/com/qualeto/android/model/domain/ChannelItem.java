/*
 * Describes a navigation channel as the base item state from BaseChannelItem plus two drawable
 * ids, one for the normal icon and one for the selected icon. The five static channels are built
 * once from a display name and their own icon pair, with null for the other two base arguments.
 * Items built from a MobileSiteCategory get the default channel icon pair. Equality and hashing
 * extend the base class results with both ids.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.io.Serializable;

public class ChannelItem extends BaseChannelItem implements Serializable {
	private static final long serialVersionUID = -1002757183373507116L;
	public static final ChannelItem MAIN = new ChannelItem("首页",
			R.drawable.ic_main_normal, R.drawable.ic_main_selected);
	public static final ChannelItem TODAY_HOT = new ChannelItem("今日热门",
			R.drawable.ic_today_hot_normal, R.drawable.ic_today_hot_selected);
	public static final ChannelItem UPDATE = new ChannelItem("动态",
			R.drawable.ic_update_normal, R.drawable.ic_update_selected);
	public static final ChannelItem NOTIFICATION = new ChannelItem("提醒",
			R.drawable.ic_notification_normal,
			R.drawable.ic_notification_selected);
	public static final ChannelItem RECOMMENDATION = new ChannelItem("精彩推荐",
			R.drawable.ic_recommendation_normal,
			R.drawable.ic_recommendation_selected);
	private int normalResId;
	private int seletedResId;

	/**
	 * Leaves both ids at zero, so such an item equals only another item with zero ids and equal
	 * base state.
	 */
	ChannelItem() {
		super();
	}

	private ChannelItem(String name, int normalResId, int selectedResId) {
		super(null, name, null);
		this.normalResId = normalResId;
		this.seletedResId = selectedResId;
	}

	public ChannelItem(MobileSiteCategory category) {
		super(category);
		this.normalResId = R.drawable.default_channel_icon_normal;
		this.seletedResId = R.drawable.default_channel_icon_selected;
	}

	public int getNormalResId() {
		return normalResId;
	}

	public int getSeletedResId() {
		return seletedResId;
	}

	/**
	 * Folds both ids into the base hash with multiplier 31: for base hash h the result is 31*(31*h
	 * + normal) + selected, wrapping silently on int overflow.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + normalResId;
		result = prime * result + seletedResId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base comparison runs before the type check, so base fields decide first; both ids
		// must then match, the same fields hashCode uses.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ChannelItem))
			return false;
		ChannelItem other = (ChannelItem) obj;
		if (normalResId != other.normalResId)
			return false;
		if (seletedResId != other.seletedResId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ChannelItem [normalResId=" + normalResId + ", seletedResId="
				+ seletedResId + ", toString()=" + super.toString() + "]";
	}
}
