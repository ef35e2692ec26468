/*
 * Uploads ACRA crash reports to the backend. Its constructor injects its collaborators from the
 * application's RoboGuice injector, so an instance can only be built after that injector exists.
 * In the DEVELOPMENT stage send only logs and drops the report. Otherwise it flattens selected
 * report fields, the code version from manifest meta-data and any known user and device ids into
 * one map and posts it through the shared HttpHelper.
 */
package com.qualeto.android.config;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import roboguice.RoboGuice;

public class ErrorSender implements ReportSender {
    @Inject
    private Stage stage;
    @Inject
    private UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ApplicationInfoService applicationInfoService;

    private Context context;
    private static final Logger logger = new Logger(ErrorSender.class);

    public ErrorSender(Context context) {
        this.context = context;
        // Members are injected here rather than through Guice construction because ACRA is handed
        // an instance created with new.
        RoboGuice.getInjector(context).injectMembers(this);
    }

    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {
        if (stage == Stage.DEVELOPMENT) {
            logger.d("Skip sending crash report in stage " + stage);
        } else {
            try {
                // The keys are the names the crash-report endpoint receives, and the values are
                // taken from ACRA's collected fields as they are.
                Map<String, Object> reportContents = new HashMap<>();

                reportContents.put("app_name", context.getString(R.string.app_name));
                reportContents.put("android_version", errorContent.get(ReportField.ANDROID_VERSION));
                reportContents.put("app_version_name", errorContent.get(ReportField.APP_VERSION_NAME));
                reportContents.put("app_version_code", errorContent.get(ReportField.APP_VERSION_CODE));
                reportContents.put("code_version", applicationInfoService.getMetaData().get("QUALETO_CODE_VERSION"));
                reportContents.put("model", errorContent.get(ReportField.PHONE_MODEL));
                reportContents.put("brand", errorContent.get(ReportField.BRAND));
                reportContents.put("crash_date", errorContent.get(ReportField.USER_CRASH_DATE));
                reportContents.put("stack_trace", errorContent.get(ReportField.STACK_TRACE));
                reportContents.put("shared_prefs", errorContent.get(ReportField.SHARED_PREFERENCES));
                reportContents.put("custom_data", errorContent.get(ReportField.CUSTOM_DATA));
                reportContents.put("logcat", errorContent.get(ReportField.LOGCAT));

                // Either user lookup may come back null, so each id is added only when its info
                // object exists and the report is still sent without it.
                UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
                if (loginUserInfo != null) {
                    reportContents.put("mobile_user_id", loginUserInfo.getUser().getId());
                }

                UserService.AppUserInfo appUserInfo = userService.getAppUserInfo();
                if (appUserInfo != null) {
                    reportContents.put("device_id", appUserInfo.getIdentifier());
                }

                httpHelper.post("android/crash-report", reportContents);
            } catch (IOException e) {
                // Wrapping the failure in ReportSenderException hands the network error back to
                // ACRA as the checked exception its sender contract declares.
                throw new ReportSenderException("Error while sending report to Http Post Form.", e);
            }
        }
    }

}
