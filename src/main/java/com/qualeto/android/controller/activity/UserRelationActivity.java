package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

/**
 * A user's followings or fans, titled by the kind of list.
 */
public class UserRelationActivity extends BaseUserRelationActicity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// The title is the base class's map entry for the current relation type.
		topBar.setTitle(userPageRelationTypeNameMap.get(userPageRelationType));
	}
}
