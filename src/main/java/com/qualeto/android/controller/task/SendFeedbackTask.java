package com.qualeto.android.controller.task;

import android.app.Activity;
import android.os.Bundle;

public class SendFeedbackTask extends BaseSendFeedbackTask {
    public SendFeedbackTask(Activity activity) {
        super(activity);
    }

    @Override
    protected StringBuilder getParamBuilder() {
        // The app id and qualeto id come from the application's metadata and are appended after the
        // base feedback parameters, each on its own line.
        StringBuilder paramsBuilder = super.getParamBuilder();
        paramsBuilder.append("\n");
        Bundle metaData = applicationInfoService.getMetaData();
        paramsBuilder.append("【app_id】");
        paramsBuilder.append(metaData.get("QUALETO_AUTO_APP_ID"));
        paramsBuilder.append("\n");
        paramsBuilder.append("【qualeto_id】");
        paramsBuilder.append(metaData.get("QUALETO_ID"));
        return paramsBuilder;
    }
}
