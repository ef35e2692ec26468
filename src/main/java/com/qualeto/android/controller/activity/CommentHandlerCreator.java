package com.qualeto.android.controller.activity;

import android.view.View;

/**
 * A page whose rows carry a comment button; it handles the tap on that button.
 */
public interface CommentHandlerCreator {
	void clickOnComment(View clickedView);
}
