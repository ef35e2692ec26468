/*
 * Shows a dialog for picking the article text size with a seek bar, previewing each size in the
 * message text. Seek bar progress 0 to 100 maps to sizes 15 to 25 in steps of 0.1. Subclasses
 * receive the chosen size through onConfirmed, and only when OK is pressed.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public abstract class SeekBarDialog extends Dialog implements
		android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private float textSize;

	private TextView messageView;
	
	/**
	 * Left null by the two-argument constructor, so onCreate then keeps the day styling.
	 */
	private ThemeMode themeMode;

	public SeekBarDialog(Context context, float textSize) {
		super(context, R.style.CustomDialog);
		this.textSize = textSize;
		setCanceledOnTouchOutside(true);
	}
	
	public SeekBarDialog(Context context, float textSize, ThemeMode themeMode) {
        // Any mode other than DAY gets the night dialog style.
        super(context, themeMode == ThemeMode.DAY ? R.style.CustomDialog : R.style.CustomDialogNightMode);
        this.textSize = textSize;
        setCanceledOnTouchOutside(true);
        this.themeMode = themeMode;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.seek_bar_dialog);

		Button okBtn = (Button) findViewById(R.id.ok);
		okBtn.setOnClickListener(this);
		okBtn.setText(R.string.confirm);
		
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(this);
		cancelBtn.setText(R.string.cancel);

		messageView = (TextView) findViewById(R.id.message);
		
        SeekBar seekbar = (SeekBar) findViewById(R.id.seek_bar);
        seekbar.setOnSeekBarChangeListener(this);
        // A max of 100 bounds the size range at 15 + 100 / 10 = 25.
        seekbar.setMax(100);
		
		WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels*Constants.DIALOG_WIDTH_RATIO);	
		
		if(themeMode == ThemeMode.NIGHT){
		    final Resources res = getContext().getResources();
		    messageView.setTextColor(res.getColor(R.color.color_12));
		    
		    okBtn.setBackgroundResource(R.drawable.ok_btn_night);
		    cancelBtn.setBackgroundResource(R.drawable.cancel_btn_night);
		    
		    okBtn.setTextColor(res.getColor(R.color.color_12));
		    cancelBtn.setTextColor(res.getColor(R.color.color_12));
		    
		    findViewById(R.id.horizontal_line).setBackgroundResource(R.color.dialog_line_night);
		    findViewById(R.id.vertical_line).setBackgroundResource(R.color.dialog_line_night);
		}

		// For example, 18.5 gives progress 35. setProgress clamps to 0..100, but textSize keeps
		// the value passed in until the user drags.
		seekbar.setProgress(Math.round((textSize - 15) * 10));
		updateTextSize();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The onCreate setProgress call arrives here with fromUser false, so the passed textSize
		// is not replaced by its rounded form.
		if (fromUser) {
			// For example, progress 35 gives 15 + 3.5 = 18.5.
			textSize = 15 + progress / 10.0f;
			updateTextSize();
		}
	}

	private void updateTextSize() {
		messageView.setText(getContext().getString(
				R.string.setting_article_text_size,
				Utils.round(textSize, 1)));
		messageView.setTextSize(textSize);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {	
		// Both buttons dismiss the dialog, but only OK reports the size. A touch outside cancels
		// without calling onConfirmed.
		if (v.getId() == R.id.ok) {
			onConfirmed(textSize);
		}
		dismiss();
	}

	protected abstract void onConfirmed(float textSize);
}
