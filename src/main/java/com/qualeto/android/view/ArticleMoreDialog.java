/*
 * A fade-in dialog for the article reader that sets the text size with a seek bar and, when the
 * layout includes one, switches night mode with a checkbox. onCreate wires both controls. show()
 * reads the saved size from preferences and moves the bar to match it, show(ThemeMode) ticks the
 * checkbox for the given theme, and dismiss() writes both choices back. Changes take effect while
 * the dialog is open through two abstract hooks: updateTextSize previews a new size and updateView
 * restyles the screen for a theme.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.SkinUtil;

public abstract class ArticleMoreDialog extends FadeDialog {

    private Context context;

    private int screenWidth;

    private float textSize;
    private SeekBar textSizeBar;

    private CheckBox nightMode;
    private boolean supportNightMode;

    private PreferencesHelper prefHelper;

    /**
     * containerWidth is used only to size the seek bar. prefHelper is read in show() and written
     * in dismiss().
     */
    public ArticleMoreDialog(Context context, int offsetX, int offsetY, int containerWidth, PreferencesHelper prefHelper) {
        super(context, offsetX, offsetY);

        this.context = context;
        this.screenWidth = containerWidth;
        this.prefHelper = prefHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews() {
        nightMode = (CheckBox) findViewById(R.id.night_mode);
        // The night-mode checkbox is optional in the layout. Every use in listeners, show(),
        // dismiss() and updateResources() is guarded by this flag.
        supportNightMode = (nightMode != null);
        // Toggling the checkbox applies the theme at once, but it is saved only when the dialog is
        // dismissed.
        if (supportNightMode) {
            nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    ThemeMode mode = isChecked ? ThemeMode.NIGHT : ThemeMode.DAY;
                    // 更新界面
                    updateView(mode);
                    // 处理沉浸试主题
                    Activity activity = (Activity) context;
                    SkinUtil.coverTranslucentEffect(activity, mode);
                }
            });
        }

        textSizeBar = (SeekBar) findViewById(R.id.seek_text_size);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textSizeBar.getLayoutParams();
        // The bar takes 55% of the container width, so a 720 px container gives a 396 px bar.
        params.width = (int) (screenWidth * 0.55);
        textSizeBar.setLayoutParams(params);
        textSizeBar.setMax(100); // 15~25, (25-15)*10
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user apply. The setProgress call in show() must not count as a
                // change, and it does not reach updateTextSize.
                if (fromUser) {
                    // Progress is read as tenths of a point above 15. Progress 37 gives 18.7, and
                    // the full range 0..100 gives 15.0..25.0.
                    textSize = progress / 10f + 15F;
                    updateTextSize(textSize);
                }
            }
        });
    }

    @Override
    public void show(ThemeMode themeMode) {
        super.show(themeMode);

        if (supportNightMode) {
            nightMode.setChecked(themeMode == ThemeMode.NIGHT);
        }
    }

    @Override
    public void show() {
        super.show();

        // If no size has been saved, the default comes from the integer resource
        // default_text_size.
        textSize = prefHelper.get(Float.class, R.id.article_text_size,
                (float) getContext().getResources().getInteger(R.integer.default_text_size));
        // This is the inverse of the listener's mapping. A saved 18.7 gives round(37.0) = 37.
        textSizeBar.setProgress(Math.round(10 * (textSize - 15F)));
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (supportNightMode) {
            prefHelper.save(nightMode.isChecked() ? ThemeMode.NIGHT : ThemeMode.DAY, Constants.CURRENT_SKIN);
        }
        // The size is always saved, even when the bar was not touched. After show() that writes
        // back the value that was loaded.
        prefHelper.save(textSize, R.id.article_text_size);
    }

    @Override
    protected View getView() {
        // The layout must contain seek_text_size and horizontal_line. night_mode is optional.
        return getLayoutInflater().inflate(R.layout.article_more_dialog, null);
    }

    /**
     * Called on every user drag with the new size (15.0 to 25.0), so it can preview the change
     * live.
     */
    protected abstract void updateTextSize(float textSize);

    @Override
    protected void updateResources(ThemeMode themeMode) {
        super.updateResources(themeMode);

        SkinUtil.updateViewBackgroundColor(findViewById(R.id.horizontal_line),
                R.color.dialog_line_day, R.color.dialog_line_night, themeMode);
        if (supportNightMode) {
            if (themeMode == ThemeMode.DAY) {
                nightMode.setButtonDrawable(R.drawable.setting_checkbox);
            } else {
                nightMode.setButtonDrawable(R.drawable.setting_checkbox_night);
            }
        }
    }

    /**
     * Called as soon as the night-mode checkbox changes, with the theme it now stands for.
     */
    public abstract void updateView(ThemeMode themeMode);
}
