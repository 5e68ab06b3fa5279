package com.syverex.shop;

import timber.log.Timber;

/**
 * Logs an uncaught exception through Timber, so that it is kept in WebApplication.logList, then hands
 * it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Timber.e(e, "crash in %s", thread.getName());
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
