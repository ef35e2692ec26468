package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.view.MessageDialog;

/**
 * Base of the screens that edit a short text (share and comment): an edit box, a counter that
 * clears the box when clicked, and "@name " inserted at the cursor when the user picker returns.
 * Subclasses call initEditLayout once their content view is set.
 */
public abstract class EditActivity extends TrackedRoboActivity {
	/**
	 * The extra in the user picker's result that holds the chosen screen name.
	 */
	public static final String EXTRA_AT_SCREEN_NAME = "screenName";

	/**
	 * Both stay null until initEditLayout runs, which is why the other methods check editBox.
	 */
	protected EditText editBox;
	protected TextView delete;

	protected void initEditLayout() {
		editBox = (EditText) findViewById(R.id.edit_box);
		delete = (TextView) findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty box has nothing to clear, so no confirmation is asked.
				if (editBox.length() > 0) {
					new MessageDialog.ConfirmDialogBuilder(EditActivity.this, R.string.confirm_clear_edit_text) {
						@Override
						protected void onConfirm() {
							// Only runs after the user confirms, so the text is never lost on one
							// tap.
							editBox.setText("");
						}
					}.show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// editBox is checked because a result can arrive before initEditLayout has run.
		if (requestCode == R.id.request_code_at_user_list_activity && resultCode == RESULT_OK
				&& data != null && editBox != null) {
			String screenName = data.getStringExtra(EXTRA_AT_SCREEN_NAME);
			if (screenName != null) {
				// Replaces the selection, or inserts at the cursor when nothing is selected.
				int start = Math.max(editBox.getSelectionStart(), 0);
				int end = Math.max(editBox.getSelectionEnd(), 0);
				editBox.getText().replace(Math.min(start, end), Math.max(start, end),
						"@" + screenName + " ");
			}
		}
	}

	/**
	 * Night look of the edit box and the counter, as the other settings screens have it; the
	 * views are left alone until initEditLayout has found them.
	 */
	@Override
	public void updateSkins(ThemeMode mode) {
		if (editBox != null) {
			SkinUtil.updateViewBackgroundResource(editBox, R.drawable.round_corner_item_single_bg_normal_night);
			SkinUtil.updateTextColor(editBox, R.color.color_4);
			SkinUtil.updateTextColor(delete, R.color.color_9);
		}
	}
}
