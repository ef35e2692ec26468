/*
 * Fetches the login user's notifications from the server and hands them to the given adapter.
 * call() loads the list, and onSuccess passes it on and toasts when it is empty. A failed load
 * only shows an error toast.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Loads the login user's notification history, newest first, into the given adapter.
 */
public class LoadNotificationsTask extends QualetoAsyncTask<List<MobileNotification>> {
    @Inject
    private HttpHelper httpHelper;

    private NotificationMoreListAdapter adapter;

    public LoadNotificationsTask(Context context, NotificationMoreListAdapter adapter) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public List<MobileNotification> call() throws Exception {
        // No query parameters are sent; the answer is read as a list of MobileNotification.
        return httpHelper.get("notification/more", Collections.<String, Object>emptyMap(),
                new TypeReference<ArrayList<MobileNotification>>() {
                }, "notifications");
    }

    @Override
    protected void onSuccess(List<MobileNotification> notifications) throws Exception {
        // The adapter gets the list even when it is empty, so earlier rows give way to the empty
        // list.
        adapter.setNotifications(notifications);
        if (notifications.isEmpty()) {
            contextToast.show(R.string.no_notifications, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // The adapter is not touched here, so it keeps whatever it showed before.
        contextToast.show(R.string.load_notifications_error, Toast.LENGTH_SHORT);
    }
}
