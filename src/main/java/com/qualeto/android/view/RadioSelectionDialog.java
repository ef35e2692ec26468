/*
 * Single-choice dialog that lists options through a subclass adapter, marks the chosen row and
 * reports the choice as a typed value through a ValueConverter. The adapter is created in
 * onCreate, so show(int) stores the initial position for that first creation and also pushes it to
 * an existing adapter on later shows. The dialog registers for the host's OnDestroyEvent when it
 * is constructed and dismisses itself if still showing, so it does not outlive the activity.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Constants;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class RadioSelectionDialog<T> extends Dialog implements
		AdapterView.OnItemClickListener,EventListener<OnDestroyEvent> {

	private CharSequence title;
	private RadioSelectionDialogAdapter<T> adapter;
	private int initPosition;
	private ValueConverter<T> converter;
	private TextView titleView;
	private ThemeMode themeMode;

	public RadioSelectionDialog(Context context, CharSequence title, ValueConverter<T> converter,EventManager eventManager) {
		this(context, title, converter,ThemeMode.DAY,eventManager);
	}

	public RadioSelectionDialog(Context context, CharSequence title, ValueConverter<T> converter,
			ThemeMode themeMode,EventManager eventManager) {
		// Only DAY selects the day style; NIGHT or null selects the night style.
		super(context, themeMode == ThemeMode.DAY ? R.style.CustomDialog : R.style.CustomDialogNightMode);
		this.title = title;
		this.converter = converter;
		this.themeMode = themeMode;
		eventManager.registerObserver(OnDestroyEvent.class, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_selection_dialog);
		setCanceledOnTouchOutside(true);
        
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        
		ListView selectionList = (ListView) findViewById(R.id.selection_list);
		adapter = getAdapter();
		selectionList.setAdapter(adapter);
		adapter.setThemeMode(themeMode);
		adapter.setInitPosition(initPosition);
		selectionList.setOnItemClickListener(this);

		WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
		layoutparams.width = (int) (getContext().getResources()
				.getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
	}

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // Before onCreate the title is only stored, and onCreate applies it later.
        if(titleView != null){
        	titleView.setText(title);
        }
    }
	public ThemeMode getThemeMode() {
		return themeMode;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the rows currently laid out are children, and each is cast to RadioButton, so the
		// adapter's row views must be RadioButtons.
		int size = parent.getChildCount();
		for(int i = 0;i<size;i++){
			((RadioButton)parent.getChildAt(i)).setChecked(i == position);
		}
		// Converts the position to a value, reports it, then closes. For example, with an
		// EnumConverter for an enum {LOW, HIGH}, a tap on row 1 reports HIGH.
		onSelected(converter.fromPosition(position));
		dismiss();
	}

	public void show(int initPosition) {
		this.initPosition = initPosition;
		if (adapter != null) {
			adapter.setInitPosition(initPosition);
		}
		show();
	}

	@Override
	public void onEvent(OnDestroyEvent event) {
		if(isShowing()){
			dismiss();
		}
	}
	
	protected abstract RadioSelectionDialogAdapter<T> getAdapter();

	protected abstract void onSelected(T selectedId);

	public interface ValueConverter<E> {
		E fromPosition(int position);
	}

	public static class EnumConverter<E extends Enum<E>> implements
			ValueConverter<E> {
		private Class<E> clazz;

		public EnumConverter(Class<E> clazz) {
			this.clazz = clazz;
		}

		@Override
		public E fromPosition(int position) {
			// Maps a position to the enum constant at that index in declaration order; a position
			// outside the constants throws ArrayIndexOutOfBoundsException.
			return clazz.getEnumConstants()[position];
		}

	}
}
