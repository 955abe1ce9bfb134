/*
 * Wraps Android's AsyncTask: start stores a parameter and an ITask, runs the task on a background
 * thread, and delivers the result to the complete listener on the main thread. An optional
 * progress dialog opens before the work, shows percents sent through setProgress, and closes when
 * the task completes or is cancelled. Listeners and the dialog must be set before start, because
 * the pre-execute step reads them.
 */
package com.synerex.mdplayer.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Runs an ITask in the background and hands its result to the listeners on the main thread.
 */
public class AsyncTask extends android.os.AsyncTask<Object, Integer, Object> {

    public interface setOnCompeteTask {
        void onComplete(int id, Activity activity, Object result);
    }

    public interface ITask {
        Object executeTask(Object param);
    }

    public interface setOnPreExecute {
        void onPreExucute(Object param);
    }

    public interface setOnCancelListener {
        void onCancelListener(Object param);
    }

    private Context context;
    /**
     * True runs on the shared thread pool; false uses execute, which Android runs on its serial
     * queue.
     */
    private boolean bRunImmediately;
    /**
     * Set only after the complete listener returns; a cancelled task never sets it.
     */
    private boolean bComplete;
    private Object param;
    private ITask task;
    private setOnCompeteTask onCompleteTask;
    private setOnPreExecute onPreExecute;
    private setOnCancelListener onCancelListener;
    private ProgressDialog dialog;

    public AsyncTask(Context context) {
        this.context = context;
    }

    public void setRunImmediately(boolean bRunImmediately) {
        this.bRunImmediately = bRunImmediately;
    }

    public void setOnCompleteTaskListener(setOnCompeteTask listener) {
        this.onCompleteTask = listener;
    }

    public void setOnPreExcute(setOnPreExecute listener) {
        this.onPreExecute = listener;
    }

    public void setOnCancelListener(setOnCancelListener listener) {
        this.onCancelListener = listener;
    }

    /**
     * A progress dialog (style 0 spinner, 1 bar) shows while the task runs; only a task built with
     * an Activity can show it.
     */
    public void configProcessDialog(int style, boolean cancelable, boolean show, boolean cancelOnTouchOutside, String message) {
        // Without show, or with a context that is not an Activity, no dialog is made and the later
        // dialog steps do nothing.
        if (show && context instanceof Activity) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(style == 1 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            dialog.setMessage(message);
            // The maximum of 100 matches the percent sent through setProgress.
            dialog.setMax(100);
        }
    }

    public void start(Object param, ITask task) {
        this.param = param;
        this.task = task;
        if (bRunImmediately) {
            // An AsyncTask can be started only once; Android rejects a second start of the same
            // object.
            executeOnExecutor(THREAD_POOL_EXECUTOR, param);
        } else {
            execute(param);
        }
    }

    public boolean isComplete() {
        return bComplete;
    }

    /**
     * Percent done, shown on the progress dialog.
     */
    public void setProgress(int percent) {
        // Meant for the background thread; Android delivers the value to onProgressUpdate on the
        // main thread.
        publishProgress(percent);
    }

    @Override
    protected void onPreExecute() {
        if (dialog != null) {
            dialog.show();
        }
        if (onPreExecute != null) {
            onPreExecute.onPreExucute(param);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Runs on the background thread, so the task must not touch views.
        return task.executeTask(params[0]);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (dialog != null) {
            dialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        dismissDialog();
        if (onCompleteTask != null) {
            // The id is always 0, and the activity is null when the context is not an Activity.
            onCompleteTask.onComplete(0, context instanceof Activity ? (Activity) context : null, result);
        }
        bComplete = true;
    }

    @Override
    protected void onCancelled() {
        // On cancel the complete listener is never called; only the cancel listener runs, with the
        // parameter given to start.
        dismissDialog();
        if (onCancelListener != null) {
            onCancelListener.onCancelListener(param);
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
