/*
 * Fetches push connection settings for this device and stores them. call reads five fields from
 * the response into an MqttConf and writes it to the "mqtt" file; onSuccess then starts
 * PushService with an update flag. It runs as background work, and failed runs start over until
 * three failures are counted.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class GetPushConfTask extends QualetoAsyncTask<Void> {
    private static final int RETRY_COUNT_LIMIT = 3;
    @Inject
    private AppStateService appStateService;
    @Inject
    private HttpHelper httpHelepr;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private JacksonMapper jacksonMapper;

    private static final String FIELD_SERVER = "server";
    private static final String FIELD_CLIENT_ID = "clientId";
    private static final String FIELD_TOPICS = "topics";
    private static final String FIELD_USERNAME = "userName";
    private static final String FIELD_PASSWORD = "password";

    /**
     * Counts failed runs of this task object; no further retry starts after the third failure.
     */
    private int tryCount;

    public GetPushConfTask(Context context) {
        super(context);
        appStateService.check();
        // Marks the task as background work.
        this.setBackgroudWork(true);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("device_id", userService.getDeviceId());
        // The five field names sent with the request are the same ones read from the response
        // below.
        JsonNode rootNode = httpHelepr.get("push/conn_info", httpParams, Arrays.asList(FIELD_SERVER, FIELD_CLIENT_ID, FIELD_TOPICS, FIELD_USERNAME, FIELD_PASSWORD));
        PushService.MqttConf conf = new PushService.MqttConf(jacksonMapper.fromJson(rootNode, String.class, FIELD_SERVER),
                jacksonMapper.fromJson(rootNode, String.class, FIELD_CLIENT_ID),
                jacksonMapper.fromJson(rootNode, Constants.TYPE_REF_LIST_STRING, FIELD_TOPICS),
                jacksonMapper.fromJson(rootNode, String.class, FIELD_USERNAME),
                jacksonMapper.fromJson(rootNode, String.class, FIELD_PASSWORD));
        // The config is saved before onSuccess tells the service to pick it up.
        fileHelper.write(conf, "mqtt");
        logger.d("== " + conf + " ==");
        return null;
    }

    @Override
    public void execute() {
        try {
            // Any earlier run is cancelled before the next one; an UnsupportedOperationException
            // from that cancel is ignored so the run still starts.
            cancel(true);
        } catch (UnsupportedOperationException e) {
        }
        super.execute();
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // Example: failures one and two call execute() again; the third leaves tryCount at 3 and
        // stops.
        tryCount++;
        if (tryCount < RETRY_COUNT_LIMIT) {
            execute();
        }
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        Intent intent = new Intent(context, PushService.class);
        // The extra is set to true in the intent that starts PushService.
        intent.putExtra("com.qualeto.android.MQTT_CONF_UPDATE", true);
        context.startService(intent);
    }
}
