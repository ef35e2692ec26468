package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

/**
 * Records on the server that the login user has seen a prompt, so it is not shown again. The same
 * task can be executed again from its own onSuccess to record several prompts one after another;
 * the default onSuccess reloads the login user's detail info, so the cached prompts include the
 * recorded ones.
 */
public class AddPromptTask extends QualetoAsyncTask<Void> {
    @Inject
    private HttpHelper httpHelper;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    /**
     * Set by execute(MobilePrompt) just before each run; call() posts whatever is set at that
     * time.
     */
    private MobilePrompt prompt;

    public AddPromptTask(Context context) {
        super(context);
        // Nothing waits for this record, so a network failure shows no toast.
        setBackgroudWork(true);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("prompt", prompt);
        // Nothing from the answer is used; a failure only skips the reload in onSuccess.
        httpHelper.post("user/prompt/add", httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // Reloaded from the server rather than patched, so the copy on disk is refreshed too.
        loadUserDetailInfoTask.execute(context, true, null, false);
    }

    public void execute(MobilePrompt prompt) {
        // Stored before execute, since call() reads the field when the task runs.
        this.prompt = prompt;
        execute();
    }
}
