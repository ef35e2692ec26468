/*
 * Controls the top bar of an activity, with one instance per context and its views injected by
 * RoboGuice. On each start it installs the back listener, which defaults to finishing the
 * activity. Callers set the title and add a text button or an image button on the right. On
 * destroy it drops the activity reference.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;

import org.apache.commons.lang.StringUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

@ContextSingleton
public class TopBar {
	@Inject
	private Activity activity;

	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	@InjectView(R.id.top_bar_back)
	private ImageView backView;
	
	@InjectView(R.id.top_bar)
	private RelativeLayout topBarLayout;
	@InjectView(R.id.right_text_btn)
	private Button rightTextButton;
	@InjectView(R.id.top_bar_right_btn)
	private ImageView rightBtn;	
	private View.OnClickListener backListener;

	/**
	 * The back listener is applied only here, so setBackListener must be called before the
	 * activity starts to take effect.
	 */
	void init(@Observes OnStartEvent startEvent) {
		// The default listener is made only when none has been set, and is then reused on later
		// starts.
		if (backListener == null) {
			backListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			};			
		}
		backView.setOnClickListener(backListener);
	}
	
	public void setBackListener(View.OnClickListener backListener){
		this.backListener = backListener;
	}

	public void setTitle(String title) {		
		titleView.setText(title);
	}
	
	public void setTitle(int title) {
		titleView.setText(title);
	}	

	public void addRightButton(String title, View.OnClickListener onClickListener) {
        // A null or empty title makes the button INVISIBLE, which keeps its space in the layout.
        rightTextButton.setVisibility(StringUtils.isEmpty(title) ? View.INVISIBLE : View.VISIBLE);
		rightTextButton.setText(title);
		rightTextButton.setOnClickListener(onClickListener);
	}
	
	/**
	 * This shows the image button. Nothing in this class hides it again.
	 */
	public void addRightButton(int resid, View.OnClickListener onClickListener) {
	    setRightBtnImageResource(resid);
        
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(onClickListener);
    }
	public void setRightBtnImageResource(int resId){
	    rightBtn.setImageResource(resId);	    
	}
	
	/**
     * set right top bar button image and enabled state
     */
	public void setRightButtonState(boolean enabled, int resid) {
	    setRightBtnImageResource(resid);
        rightBtn.setEnabled(enabled);
    }	
	
	public Button getRightTextButton(){
		return rightTextButton;
	}
	
	/**
	 * Clearing the activity stops this context-scoped object from holding the activity after it is
	 * destroyed.
	 */
	void destroy(@Observes OnDestroyEvent destroyEvent) {
		activity = null;
	}
}
