package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Sends the article views that could not be recorded while offline (the missed-records file that
 * the article screen writes) and then removes them from the file. Nothing happens offline or when
 * the file is empty; the result is the number of views sent.
 */
public class FlushViewRecordsTask extends QualetoAsyncTask<Integer> {
    /**
     * Guards the missed-records file against the article views recorded meanwhile.
     */
    static final Object MISSED_RECORDS_LOCK = new Object();

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;

    public FlushViewRecordsTask(Context context) {
        super(context);
        setBackgroudWork(true);
    }

    @Override
    public Integer call() throws Exception {
        if (!networkHelper.isConnected()) {
            return 0;
        }
        String filename = context.getString(R.string.path_missed_record_items_filename);
        List<String> itemIds;
        synchronized (MISSED_RECORDS_LOCK) {
            // The file is read under the same lock as the code that appends missed views, so a
            // write in progress is never read.
            itemIds = fileHelper.read(filename, Constants.TYPE_REF_LIST_STRING);
        }
        if (itemIds.isEmpty()) {
            return 0;
        }
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("ids", StringUtils.join(itemIds, ','));
        // The request runs outside the lock, so views recorded during the request are not held up.
        // If it throws, the file is left as it was and every id is sent again next time.
        httpHelper.post("record/views", httpParams);
        synchronized (MISSED_RECORDS_LOCK) {
            // Ids missed while the request ran stay for the next flush.
            Set<String> remaining = new LinkedHashSet<String>(fileHelper.read(filename,
                    Constants.TYPE_REF_LIST_STRING));
            // The set also drops duplicates but keeps the order. For example, file [a, b, a, c]
            // with sent [a, b] leaves [c].
            remaining.removeAll(itemIds);
            if (remaining.isEmpty()) {
                fileHelper.delete(filename, true);
                fileHelper.delete(filename, false);
            } else {
                fileHelper.write(new ArrayList<String>(remaining), filename);
            }
        }
        // Duplicates count: sending [a, a] reports 2.
        return itemIds.size();
    }

    @Override
    protected void onSuccess(Integer count) throws Exception {
        if (count > 0) {
            logger.d("Sent " + count + " missed view records.");
        }
    }
}
