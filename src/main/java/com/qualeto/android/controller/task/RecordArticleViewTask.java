package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Records that an article was viewed (POST record/view). One instance serves the whole app: each
 * call is queued on its own background thread, so calls may overlap. A view that cannot be sent
 * goes to the missed-records file, which FlushViewRecordsTask sends later.
 */
public class RecordArticleViewTask {
    private static final Logger logger = new Logger(RecordArticleViewTask.class);

    private Context context;
    private HttpHelper httpHelper;
    private ExecutorService executor;

    public RecordArticleViewTask(Context context, HttpHelper httpHelper) {
        this.context = context;
        this.httpHelper = httpHelper;
        // One thread, which ends when idle.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // The thread also ends after 30 seconds without work, and the next call starts a new one.
        executor.allowCoreThreadTimeOut(true);
        this.executor = executor;
    }

    public void execute(final String itemId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> httpParams = new HashMap<String, Object>();
                httpParams.put("id", itemId);
                try {
                    httpHelper.post("record/view", httpParams);
                } catch (HttpHelper.AuthenticationException e) {
                    // The session is gone; the view is not worth a new login.
                    logger.w("Fail to record view of itemId: " + itemId, e);
                } catch (Exception e) {
                    // Any other failure, including a runtime exception, keeps the id for later.
                    logger.w("Fail to record view of itemId: " + itemId + ", keep it for later.", e);
                    saveMissed(itemId);
                }
            }
        });
    }

    private void saveMissed(String itemId) {
        FileHelper fileHelper = RoboGuice.getInjector(context).getInstance(FileHelper.class);
        String filename = context.getString(R.string.path_missed_record_items_filename);
        // This lock is shared with FlushViewRecordsTask, so this read-change-write of the file
        // never interleaves with a flush and loses ids.
        synchronized (FlushViewRecordsTask.MISSED_RECORDS_LOCK) {
            try {
                // The set drops an id that is already kept and keeps first-seen order. For
                // example, a file with [a, b] plus b stays [a, b].
                Set<String> itemIds = new LinkedHashSet<String>(fileHelper.read(filename,
                        Constants.TYPE_REF_LIST_STRING));
                itemIds.add(itemId);
                fileHelper.write(new ArrayList<String>(itemIds), filename);
            } catch (IOException e) {
                // If the file cannot be read or written, the view is only logged.
                logger.e(e);
            }
        }
    }
}
