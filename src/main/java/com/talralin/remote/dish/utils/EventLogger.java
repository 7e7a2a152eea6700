/*
 * Holds a context, its content resolver and a single-thread executor for reporting events about
 * the connected device. logRecurringEvent sends a broadcast intent that carries the tag's toString
 * and a value as extras. logEvent queues work on the executor, so queued tasks run one at a time
 * in submission order. teardown drops both context references. After it, each logging helper finds
 * its reference null and does nothing.
 */
package com.talralin.remote.dish.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * EventLogger is used to log events related to the connected device.
 */
public class EventLogger {
    private static final String GTV_STATS_LOG_EVENT_ACTION =
            "com.google.tv.stats.LOG_EVENT";
    private static final String EVENT_TAG_EXTRA = "event_tag";
    private static final String EVENT_VALUE_EXTRA = "event_value";

    private Executor mExecutor;
    private Context mContext;
    private ContentResolver mContentResolver;

    /**
     * Constructor.
     * @param context {@link Context}
     */
    public EventLogger(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Releases the context references.
     */
    public void teardown() {
        mContext = null;
        mContentResolver = null;
    }

    /**
     * Called when the connection status changes.
     * @param connected true if this device is connected to a backend service.
     */
    public void onConnectionStatusChange(boolean connected) {

    }

    /**
     * Called when a command sent to the server times out.
     */
    public void onProtocolCommandTimeout() {

    }

    /**
     * Called when an action has been performed that should be logged.
     */
    public void onActionPerformed(String s) {

    }

    /**
     * Log server software version for metric collection.
     * @param serverSoftwareVersion String returned by the server software.
     */
    public void onSoftwareVersion(String serverSoftwareVersion) {

    }

    private void logEvent(final Object tag, final String value) {
        // Nothing is queued once teardown has cleared the resolver.
        if (mContentResolver != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    private void logEvent(final Object tag) {
        logEvent(tag, "");
    }

    private void logRecurringEvent(Object tag, String value) {
        // The broadcast is skipped once teardown has cleared the context.
        if (mContext != null) {
            Intent eventIntent = new Intent(GTV_STATS_LOG_EVENT_ACTION);

            // Any object may serve as the tag because only its toString is sent, so a null tag
            // throws NullPointerException.
            eventIntent.putExtra(EVENT_TAG_EXTRA, tag.toString());
            eventIntent.putExtra(EVENT_VALUE_EXTRA, value);

            mContext.sendBroadcast(eventIntent);
        }
    }
}
