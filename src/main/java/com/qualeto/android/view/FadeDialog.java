/*
 * Base for a small anchored dialog. The constructor records an on-screen position, and onCreate
 * inflates a frame with a pointer triangle and a container, inserts the subclass's view from
 * getView, and places the window. The window uses bottom gravity offset by the y position, and the
 * triangle is shifted right by the x position. updateResources swaps day/night drawables on those
 * same two views.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.SkinUtil;

public abstract class FadeDialog extends Dialog {
    protected ImageView triangle;
    protected LinearLayout container;
    private int positionOnScreenX;
    private int positionOnScreenY;

    public FadeDialog(Context context, int positionOnScreenX, int positionOnScreenY) {
        super(context, R.style.FadeDialog);
        setCanceledOnTouchOutside(true);
        this.positionOnScreenX = positionOnScreenX;
        this.positionOnScreenY = positionOnScreenY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fade_dialog);

        triangle = (ImageView) findViewById(R.id.triangle);
        container = (LinearLayout) findViewById(R.id.container);

        // getView is called once per onCreate, and the view it returns must not already have a
        // parent.
        container.addView(getView());

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = positionOnScreenY;
        // With Gravity.BOTTOM, y is an offset up from the screen's bottom edge, and the width is
        // the screen width scaled by the shared dialog ratio.
        layoutParams.width = (int) (screenWidth * Constants.DIALOG_WIDTH_RATIO);
        window.setAttributes(layoutParams);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) triangle.getLayoutParams();
        p.leftMargin = positionOnScreenX;
        triangle.setLayoutParams(p);
    }
    
    public void show(ThemeMode themeMode){
        show();
    }
    protected abstract View getView();
    /**
     * Reads container and triangle, so it only works once onCreate has assigned them.
     */
    protected void updateResources(ThemeMode themeMode){
        SkinUtil.updateViewBackgroundResource(container, R.drawable.dialog_background, R.drawable.dialog_background_night,themeMode );
        SkinUtil.updateImageResource(triangle, R.drawable.ic_dialog_down, R.drawable.ic_dialog_down_night,themeMode );
    }
}
