package com.qualeto.android.controller.activity;

/**
 * An activity told that data its screens show (e.g. unread counts) has changed.
 */
public interface DataChangeListener {
	void onDataChanged();
}
