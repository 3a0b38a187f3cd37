/*
 * An AsyncTask that adds itself to a caller-owned set when started and removes itself when it
 * completes or is cancelled, so the set holds only tasks still in progress. The owner can pass
 * that set to TasksUtils.closeTasksList to cancel them. Subclasses put their result handling in
 * postExecute, because onPostExecute is final so that removal always happens.
 */
package ru.melsatix.android.model.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Set;

@SuppressLint("NewApi")
public abstract class RecordedTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    //Методы

    public void start(final Set<AsyncTask> tasks, Params... args) {
        // The set must be non-null and stored before execution starts, because removeTask reads it
        // on completion.
        this.tasks = tasks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // executeOnExecutor returns this task, so the set receives the task itself;
            // THREAD_POOL_EXECUTOR lets it run in parallel with other tasks.
            tasks.add(executeOnExecutor(THREAD_POOL_EXECUTOR, args));
        } else {
            tasks.add(execute(args));
        }
    }

    public void startSerial(final Set<AsyncTask> tasks, Params... args) {
        this.tasks = tasks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // SERIAL_EXECUTOR runs this task only after earlier serially queued tasks finish.
            tasks.add(executeOnExecutor(SERIAL_EXECUTOR, args));
        } else {
            tasks.add(execute(args));
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        postExecute(result);
        // Removal happens after the subclass hook, so the task is still in the set while
        // postExecute runs.
        removeTask();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        removeTask();
    }

    private void removeTask() {
        if (tasks != null && tasks.size() > 0) {
            tasks.remove(this);
        }
    }

    protected void postExecute(Result result) {

    }


    //Поля

    /** Список выполняющихся будет содержать этот таск, как только это предоставится */
    private Set<AsyncTask> tasks = null;
}
