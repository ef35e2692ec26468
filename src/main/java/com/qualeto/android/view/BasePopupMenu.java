/*
 * Base dialog for popup menus whose entries carry a tag object of type T. The second constructor
 * picks the night or day style from the theme. onCreate lets an outside tap cancel the menu and
 * then calls initPopupMenu so the subclass can build its list. The listener from
 * getItemClickListener passes the tapped row to onMenuItemClicked and then closes the menu.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.ThemeMode;

public abstract class BasePopupMenu<T> extends Dialog {

    protected ThemeMode themeMode;

    /**
     * With this constructor themeMode stays null, so subclasses must not rely on it.
     */
    public BasePopupMenu(Context context, int theme) {
        super(context, theme);
    }

    public BasePopupMenu(Context context, ThemeMode themeMode, int nightModeSkin, int dayModeSkin) {
        super(context, themeMode == ThemeMode.NIGHT ? nightModeSkin : dayModeSkin);
        this.themeMode = themeMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        initPopupMenu();
    }

    /**
     * 创建菜单
     *
     */
    protected abstract void initPopupMenu();

    /**
     * 创建对应的Adapter
     *
     * @param contex 上下文
     * @return 返回Adapter
     */
    protected abstract PopupMenuAdapter<T> createAdapter(Context contex);

    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClicked(view, position);
                // Dismissed after the handler has run, so the handler still sees the menu on
                // screen.
                dismiss();
            }
        };
    }

    /**
     * 点击item菜单后的操作
     *
     * @param view     视图信息
     * @param position 对应的位置
     */
    protected abstract void onMenuItemClicked(View view, int position);

    @SuppressWarnings("unchecked")
    public T getTagContent(View view) {
        // The cast is unchecked because of erasure. A tag of the wrong type fails with
        // ClassCastException where the caller uses the result.
        return (T) view.getTag();
    }

}
