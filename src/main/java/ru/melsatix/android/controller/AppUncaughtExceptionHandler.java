/*
 * Default uncaught-exception handler that reports each crash and then passes it to the handler it
 * replaced. The one exception is swallowed: it is raised off the UI thread, has a non-empty stack
 * trace, and its message contains "Results have already been set".
 */
package ru.melsatix.android.controller;

import ru.melsatix.android.model.Report;

public class AppUncaughtExceptionHandler
        implements Thread.UncaughtExceptionHandler {
    private final long uiThreadId;
    private final Thread.UncaughtExceptionHandler defaultUEHandler;

    public AppUncaughtExceptionHandler(long uiThreadId, Thread.UncaughtExceptionHandler defaultUEHandler) {
        this.uiThreadId = uiThreadId;
        this.defaultUEHandler = defaultUEHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Throwable e1 = e;
        final Thread t1 = t;

        try {
            // Any failure while reporting is ignored, so the crash still reaches the previous
            // handler.
            Report.sendExceptionReport(String.format("uncaughtException %s.", t.getId()), e, 2);
        } catch (Throwable ignored) {
        }

        if (!isGMSRABSException(t, e))
            if (this.defaultUEHandler != null)
                this.defaultUEHandler.uncaughtException(t1, e1);
    }

    private boolean isGMSRABSException(Thread t, Throwable e) {
        return ((e != null) && (t.getId() != uiThreadId))
                && ((e.getStackTrace() != null) && (e.getStackTrace().length > 0))
                && ((e.getMessage() != null) && (e.getMessage().contains("Results have already been set")));
    }
}
