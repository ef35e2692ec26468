/*
 * Shows a cover screen that starts authentication unless the extras mark the user as already
 * authenticated, and meanwhile asks the server whether this app version needs an update.
 * CheckAppUpdateTask runs the request on a one-thread executor, waits at most two seconds for it,
 * and, unless interrupted, keeps the cover up for at least two seconds from the start. No info, or
 * the newest version, forwards on. An older version shows a dialog whose buttons may forward,
 * start AppDownloadService, or both. A failure or the back key ends through dismiss, which logs
 * out an unauthenticated user before finishing.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.util.RoboAsyncTask;

/**
 * 封面Activity，进行认证并检查应用更新
 */
@ContentView(R.layout.activity_cover)
public class CoverActivity extends TrackedRoboActivity {

    /**
     * Used both as the request timeout and as the minimum time the cover stays up.
     */
    private static final int AWAIT_IN_MILLISECOND = 2 * 1000;

    private static final String EXTRA_AUTHENTICATED = "authenticated";

    @Inject
    private UserService userService;

    @Inject
    private AuthenticateTask authenticateTask;

    private CheckAppUpdateTask checkAppUpdateTask;

    private boolean authenticated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authenticated = getExtras(savedInstanceState).getBoolean(EXTRA_AUTHENTICATED);

        // Authentication only runs when not already authenticated, but the update check always
        // runs.
        if (!authenticated) {
            authenticateTask.execute(this, null);
        }
        checkAppUpdateTask = new CheckAppUpdateTask(this);
        checkAppUpdateTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The literal key equals EXTRA_AUTHENTICATED, so onCreate reads the flag back after
        // recreation.
        outState.putBoolean("authenticated", authenticated);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt ends a pending wait or sleep early.
        checkAppUpdateTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Used on back and on task failure. An unauthenticated session is cleaned up before the screen
     * closes.
     */
    private void dismiss() {
        if (!authenticated) {
            userService.logoutAndClean();
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up, so super never sees it. Only the key-up closes the
        // screen with RESULT_OK.
        boolean forward = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setResult(Activity.RESULT_OK);
                dismiss();
            }
        } else {
            forward = super.dispatchKeyEvent(event);
        }
        return forward;
    }

    private class CheckAppUpdateTask extends RoboAsyncTask<MobileAppUpdateInfo> {
        private final Logger logger = new Logger(CheckAppUpdateTask.class);

        @Inject
        private PackageInfo packageInfo;

        @Inject
        private HttpHelper httpHelper;

        @Inject
        private NetworkHelper networkHelper;

        private MessageDialog messageDialog;

        /**
         * A one-thread pool for the single request this task makes. It is shut down right after
         * submitting.
         */
        private ExecutorService executor = Executors.newFixedThreadPool(1);

        protected CheckAppUpdateTask(Context context) {
            super(context);
        }

        @Override
        public MobileAppUpdateInfo call() throws Exception {
            long start = System.currentTimeMillis();
            MobileAppUpdateInfo info = null;
            // Offline fails fast but still waits out the minimum time. The NetworkErrorException
            // then reaches onException, which skips logging it and calls dismiss.
            if (!networkHelper.isConnected()) {
                threadSleep(start);
                throw HttpHelper.NetworkErrorException.OFFLINE;
            }
            Future<MobileAppUpdateInfo> future = executor.submit(new Callable<MobileAppUpdateInfo>() {
                @Override
                public MobileAppUpdateInfo call() throws Exception {
                    MobileAppUpdateInfo info = null;
                    // Errors in the request are logged and turned into a null result, so they
                    // forward like a missing update.
                    try {
                        Map<String, Object> httpParams = new HashMap<String, Object>();
                        httpParams.put("v", String.valueOf(packageInfo.versionName));
                        info = httpHelper.get("android/update", httpParams,
                                new TypeReference<MobileAppUpdateInfo>() {
                                }, "mobileAppUpdateInfo");
                    } catch (Exception e) {
                        logger.e(e);
                    }
                    return info;
                }
            });
            // The pool's one thread ends once this request is done.
            executor.shutdown();
            try {
                // Waits up to two seconds. A timeout or execution failure leaves info null, which
                // onSuccess treats as nothing to update.
                info = future.get(AWAIT_IN_MILLISECOND, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Cancelled on destroy: the task ends here and forwards nothing.
                logger.w(e);
                throw e;
            } catch (TimeoutException e) {
                logger.w("Timeout to wait fetch AppUpdateInfo");
            } catch (ExecutionException e) {
                logger.e(e);
            }
            threadSleep(start);

            return info;
        }

        private void threadSleep(long start) throws InterruptedException {
            // Sleeps only the rest of the two seconds. For example, a reply after 500 ms sleeps
            // 1500 ms, while a wait already past 2000 ms gives a negative value and no sleep.
            long sleepMillis = AWAIT_IN_MILLISECOND - (System.currentTimeMillis() - start);
            if (sleepMillis >= 0) {
                // 使得程序等待保持至少一定时间
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    throw e;
                }
            }
        }

        @Override
        protected void onSuccess(final MobileAppUpdateInfo info) throws Exception {
            if (info == null) {
                forward();
            } else {
                final MobileVersionState versionState = info.getVersionState();
                if (versionState == MobileVersionState.NEWEST) {
                    forward();
                } else {
                    // MUST_UPDATE passes no cancel label, so only the update button is offered.
                    messageDialog = new MessageDialog(context, info.getReleaseNote(), R.string.app_update,
                            info.getVersionState() == MobileVersionState.MUST_UPDATE ? null : R.string.cancel, false) {
                        @Override
                        protected void onClick(int id) {
                            // SUPPORT forwards on either button, and cancel forwards in any state.
                            // OK also starts the download service, so under MUST_UPDATE the update
                            // button does not forward and the cover stays.
                            if (versionState == MobileVersionState.SUPPORT || id == CANCEL_BUTTON_ID) {
                                forward();
                            }
                            if (id == OK_BUTTON_ID) {
                                Intent intent = new Intent(CheckAppUpdateTask.this.context, AppDownloadService.class);
                                intent.putExtra("logoResId", R.drawable.ic_notification);
                                intent.putExtra("newestVersion", info.getNewestVersion());
                                intent.putExtra("url", info.getDownloadUrl());
                                intent.putExtra("versionState", versionState);
                                intent.putExtra("authenticated", authenticated);
                                CheckAppUpdateTask.this.context.startService(intent);
                            }
                        }

                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event) {
                            // Back is swallowed, so the dialog only closes through a button.
                            return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super.dispatchKeyEvent(event);
                        }
                    };
                    messageDialog.show();
                }
            }
        }

        /**
         * Runs on the activity's destroy event. It closes any open update dialog and cancels the
         * task, alongside onDestroy's own cancel.
         */
        protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
            logger.d("Killing background thread " + this);
            if (messageDialog != null) {
                messageDialog.dismiss();
            }
            cancel(true);
        }

        /**
         * Cancelled when the activity is destroyed: nothing is dismissed, so the session is kept.
         */
        @Override
        protected void onInterrupted(Exception e) {
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Network errors are expected when offline, so only other exceptions are logged. Every
            // failure closes the screen through dismiss.
            if (!(e instanceof HttpHelper.NetworkErrorException)) {
                logger.e(e);
            }
            dismiss();
        }

        private void forward() {
            // MainActivity is started only when the user was not authenticated on entry; either
            // way the cover finishes.
            if (!authenticated) {
                MainActivity.startFrom(context);
            }
            finish();
        }
    }
}
