package com.qualeto.android.model.domain;

/**
 * When list images are loaded automatically, as chosen by the user.
 */
public enum ImageLoadMode {
	/**
	 * Images load automatically on any network, mobile data included.
	 */
	ALL_NETWORK,
	ONLY_WIFI,
	/**
	 * Images are never loaded automatically.
	 */
	NEVER
}
