package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a feedback text to the server along with a description of the app and the device;
 * subclasses append their own lines to that description.
 */
public class BaseSendFeedbackTask extends QualetoAsyncTask<Void> {
    @Inject
    protected ApplicationInfoService applicationInfoService;

    @Inject
    private HttpHelper httpHelper;

    private Activity activity;

    /**
     * Set by execute(String) just before execute(), so call() on the worker reads the text the
     * user typed.
     */
    private String content;

    public BaseSendFeedbackTask(Activity activity) {
        super(activity);
        this.activity = activity;
        // The feedback goes along with a private message, which reports its own errors.
        setBackgroudWork(true);
    }

    /**
     * One "【name】value" line each for the app version, the Android version and the device.
     */
    protected StringBuilder getParamBuilder() {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("【app_version】");
        try {
            // If the app cannot find its own package, the line reads "unknown". A null versionName
            // is appended as "null".
            paramsBuilder.append(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            paramsBuilder.append("unknown");
        }
        paramsBuilder.append("\n");
        paramsBuilder.append("【android】");
        paramsBuilder.append(Build.VERSION.RELEASE);
        paramsBuilder.append("\n");
        paramsBuilder.append("【device】");
        // The device line ends without a newline, so subclasses start their own lines with "\n".
        paramsBuilder.append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        return paramsBuilder;
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // "c" carries the user's text and "info" carries the description.
        params.put("c", content);
        params.put("info", getParamBuilder().toString());
        httpHelper.postNoResponse("feedback", params);
        return null;
    }

    public void execute(String content) {
        this.content = content;
        execute();
    }
}
