/*
 * Base for a message dialog with optional buttons, plus builders that create and show configured
 * instances. onCreate fills in the message and chooses between two button areas: the horizontal
 * ok/cancel row when either button text is given, and otherwise hides that row so the vertical
 * stub buttons can be used. Every button click goes through onClick(View), which passes the view
 * id to the subclass's onClick(int) and then dismisses. Night colouring is applied only when a
 * ThemeMode of NIGHT was passed.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Constants;

public abstract class MessageDialog extends Dialog implements
		View.OnClickListener {
	protected static final int OK_BUTTON_ID = R.id.ok;
    protected static final int CANCEL_BUTTON_ID = R.id.cancel;

	private String message;
	private Integer okBtnTextResId;
	private Integer cancelBtnTextResId;
	private Button okBtn;
	private Button cancelBtn;
	private ThemeMode themeMode;

	/**
	 * This constructor leaves themeMode null, so onCreate applies day colours and the day dialog
	 * style is used.
	 */
	public MessageDialog(Context context, String message,
			Integer okBtnTextResId, Integer cancelBtnTextResId,
			boolean cancelable) {
		super(context, R.style.CustomDialog);
		this.message = message;
		this.okBtnTextResId = okBtnTextResId;
		this.cancelBtnTextResId = cancelBtnTextResId;
		setCanceledOnTouchOutside(cancelable);
	}
	
	public MessageDialog(Context context, String message, 
			Integer okBtnTextResId, Integer cancelBtnTextResId,
			boolean cancelable, ThemeMode themeMode) {
		super(context, themeMode==ThemeMode.NIGHT? R.style.CustomDialogNightMode : R.style.CustomDialog);
		this.message = message;
		this.okBtnTextResId = okBtnTextResId;
		this.cancelBtnTextResId = cancelBtnTextResId;
		setCanceledOnTouchOutside(cancelable);
		this.themeMode = themeMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog);

		TextView messageView = (TextView) findViewById(R.id.message);
		messageView.setText(message);
		// message must be non-null here. A message on a single line is centered, while one
		// containing a newline keeps the layout's own gravity.
		if (!message.contains("\n")) {
			messageView.setGravity(Gravity.CENTER);
		}
		
		View verticalLine = findViewById(R.id.vertical_line);
		View horizontalLine = findViewById(R.id.horizontal_line);

		// Example: ok text only gives one visible button, with no vertical separator and no
		// vertical layout. Both null hides the horizontal row and leaves the vertical layout for
		// stub buttons.
		if (okBtnTextResId != null || cancelBtnTextResId != null) {
			findViewById(R.id.vertical_buttons_layout).setVisibility(View.GONE);
			if(okBtnTextResId==null || cancelBtnTextResId==null){
				verticalLine.setVisibility(View.GONE);
			}
			okBtn = (Button) findViewById(OK_BUTTON_ID);
			if (okBtnTextResId != null) {
				okBtn.setOnClickListener(this);
				okBtn.setText(okBtnTextResId);
			} else {
				okBtn.setVisibility(View.GONE);
			}
			cancelBtn = (Button) findViewById(CANCEL_BUTTON_ID);
			if (cancelBtnTextResId != null) {
				cancelBtn.setOnClickListener(this);
				cancelBtn.setText(cancelBtnTextResId);
			} else {
				cancelBtn.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.ok_or_cancel_layout).setVisibility(View.GONE);
		}
		
		if (themeMode == ThemeMode.NIGHT) {
			Resources res = getContext().getResources();
			messageView.setTextColor(res.getColor(R.color.color_12));
			// ok/cancel buttons only exist in the horizontal button layout
			if (okBtn != null) {
				okBtn.setBackgroundResource(R.drawable.ok_btn_night);
				cancelBtn.setBackgroundResource(R.drawable.cancel_btn_night);
				okBtn.setTextColor(getContext().getResources().getColor(R.color.color_12));
				cancelBtn.setTextColor(getContext().getResources().getColor(R.color.color_12));
			}
			horizontalLine.setBackgroundResource(R.color.dialog_line_night);
			verticalLine.setBackgroundResource(R.color.dialog_line_night);
		}
		
		WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
		layoutparams.width = (int) (getContext().getResources()
				.getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
	}

	@Override
	public void onClick(View v) {
		// The subclass handler runs first, then the dialog closes whichever button was hit.
		onClick(v.getId());
		dismiss();
	}

	protected abstract void onClick(int id);

	/**
	 * Subclasses supply build, and show creates a new dialog on every call, so nothing is kept
	 * between shows.
	 */
	public static abstract class Builder {
		protected Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public void show() {
			build().show();
		}

		protected abstract MessageDialog build();
	}

	/**
	 * Builds an OK/cancel dialog that a touch outside can dismiss. Only the OK button calls
	 * onConfirm, and cancel just closes the dialog.
	 */
	public static abstract class ConfirmDialogBuilder extends Builder {
		private String message;
		private ThemeMode themeMode;

		public ConfirmDialogBuilder(Context context, int messageResId) {
			super(context);
			message = context.getString(messageResId);
		}

		public ConfirmDialogBuilder(Context context, String message) {
			super(context);
			this.message = message;
		}
		
		/**
		 * themeMode is left null by the two constructors without it, which gives day colours.
		 */
		public ConfirmDialogBuilder(Context context, int messageResId,ThemeMode themeMode) {
			this(context,messageResId);
			this.themeMode = themeMode;
		}

		public ConfirmDialogBuilder(Context context, String message,ThemeMode themeMode) {
			this(context,message);
			this.themeMode = themeMode;
		}

		@Override
		protected MessageDialog build() {
			return new MessageDialog(context, message, R.string.confirm,
					R.string.cancel, true,themeMode) {
				@Override
				protected void onClick(int id) {
					if (id == OK_BUTTON_ID) {
						onConfirm();
					}
				}
			};
		}

		protected abstract void onConfirm();
	}

	/**
	 * Builds a non-cancelable dialog whose buttons come from ViewStubs. Passing null ok and cancel
	 * text hides the horizontal row, so the vertical layout is shown.
	 */
	public static abstract class VerticalButtonLayoutDialog extends Builder {
		protected static final int BUTTON_1_ID = R.id.button_stub_1;
		protected static final int BUTTON_2_ID = R.id.button_stub_2;
		protected static final int BUTTON_3_ID = R.id.button_stub_3;

		private String message;
		private Integer button1TextResId;
		private Integer button2TextResId;
		private Integer cancelBtnTextResId;
		private ThemeMode themeMode;

		public VerticalButtonLayoutDialog(Context context, int messageResId,
				Integer button1TextResId, Integer button2TextResId,
				Integer cancelBtnTextResId) {
			super(context);
			message = context.getString(messageResId);
			this.button1TextResId = button1TextResId;
			this.button2TextResId = button2TextResId;
			this.cancelBtnTextResId = cancelBtnTextResId;
		}
		
		public VerticalButtonLayoutDialog(Context context, int messageResId,
				Integer button1TextResId, Integer button2TextResId,
				Integer cancelBtnTextResId,ThemeMode themeMode) {
			this(context,messageResId,button1TextResId,button2TextResId,cancelBtnTextResId);
			this.themeMode = themeMode;
		}

		@Override
		protected MessageDialog build() {
			MessageDialog dialog = new MessageDialog(context, message, null,
					null, false,themeMode) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					// The stubs are only reachable after super.onCreate has set the content view,
					// and a null text resource leaves its stub uninflated.
					super.onCreate(savedInstanceState);
					if (button1TextResId != null) {
						initStubButton(BUTTON_1_ID, button1TextResId,
								R.drawable.ok_vertical_btn);
					}
					if (button2TextResId != null) {
						initStubButton(BUTTON_2_ID, button2TextResId,
								R.drawable.ok_vertical_btn);
					}
					if (cancelBtnTextResId != null) {
						initStubButton(BUTTON_3_ID, cancelBtnTextResId,
								R.drawable.cancel_vertical_btn);
					}
				}

				private void initStubButton(int btnResId, int textResId,
						int backgroundResId) {
					// Inflating replaces the stub in the layout, so each stub can be inflated only
					// once. That holds because onCreate runs once per dialog instance.
					View btn = ((ViewStub) findViewById(btnResId)).inflate();
					((Button) btn).setText(textResId);
					btn.setBackgroundResource(backgroundResId);
					btn.setOnClickListener(this);
				}

				@Override
				protected void onClick(int id) {
					// The third button has no callback here; it only closes the dialog through the
					// base onClick(View).
					if (id == BUTTON_1_ID) {
						onClickButton1();
					} else if (id == BUTTON_2_ID) {
						onClickButton2();
					}
				}
			};
			// With cancelable false, neither the back key nor a touch outside closes the dialog,
			// so one of the buttons must be used.
			dialog.setCancelable(false);
			return dialog;
		}

		protected abstract void onClickButton1();

		/**
		 * Empty by default, so a dialog that uses only the first button does not need to override
		 * it.
		 */
		protected void onClickButton2() {
		}
	}
}
