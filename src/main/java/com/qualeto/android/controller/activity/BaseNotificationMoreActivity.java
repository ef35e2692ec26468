/*
 * Lists notifications in a plain ListView filled by a load task that the subclass builds around
 * the shared adapter and onCreate starts once. Subclasses also draw the top bar. A tap on a user
 * opens that user's page, and updateSkins switches the background between day and night colors.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.LoadNotificationsTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ImageLoader;

public abstract class BaseNotificationMoreActivity extends TrackedRoboActivity {

    @Inject
    private ImageLoader imageLoader;

    private NotificationMoreListAdapter notificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_more);

        initTopBar();

        notificationAdapter = new NotificationMoreListAdapter(this,imageLoader);
        ListView notificationList = (ListView) findViewById(R.id.notification_list);
        notificationList.setAdapter(notificationAdapter);

        // The task gets the adapter itself, so the list shows what the task delivers; nothing here
        // reloads it later.
        createLoadTask(notificationAdapter).execute();
    }

    protected abstract LoadNotificationsTask createLoadTask(NotificationMoreListAdapter adapter);

    protected abstract void initTopBar();

    public void clickOnUser(View view) {
        // The tapped view's tag must hold the user's screen name as a String, or the cast fails.
        BaseUserActivity.startFrom(this, (String) view.getTag());
    }

    @Override
    public void updateSkins(ThemeMode themeMode) {
        findViewById(R.id.container).setBackgroundResource(themeMode==ThemeMode.DAY?R.color.list_bg_color:R.color.color_6);
    }
}
