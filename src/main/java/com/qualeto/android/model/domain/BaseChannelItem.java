package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.io.Serializable;

/**
 * A channel of the main menu: its id, name and, for a site category, the path of its article
 * list on the server. Built-in channels have only a name.
 */
public class BaseChannelItem implements Serializable {
	/**
	 * Fixed so channels serialized under this value still read back; changing it makes previously
	 * serialized channels fail to deserialize.
	 */
	private static final long serialVersionUID = 4119526383260740717L;
	private static final String SITE_CATEGORY_PATH = "auto/site/category/";

	private String id;
	private String name;
	private String url;

	/**
	 * For subclasses; leaves every field null.
	 */
	protected BaseChannelItem() {
	}

	public BaseChannelItem(String id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public BaseChannelItem(MobileSiteCategory category) {
		// A site category's path is the prefix plus its id, so id "12" gives
		// "auto/site/category/12".
		this(category.getId(), category.getName(), SITE_CATEGORY_PATH + category.getId());
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The server path of the channel's article list; null for a built-in channel.
	 */
	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same three fields that equals compares, so equal channels hash alike; a null
		// field counts as 0.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BaseChannelItem))
			return false;
		BaseChannelItem other = (BaseChannelItem) obj;
		// All three fields must match, with null matching only null; a subclass instance can equal
		// a base instance with the same fields.
		return equal(id, other.id) && equal(name, other.name) && equal(url, other.url);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "BaseChannelItem [id=" + id + ", name=" + name + ", url=" + url + "]";
	}
}
