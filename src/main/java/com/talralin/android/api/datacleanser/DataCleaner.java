/*
 * Callback that DataCleanserFactory calls, passing the message the cleaner was registered for,
 * when that message is broadcast.
 */
package com.talralin.android.api.datacleanser;

public interface DataCleaner {

    void cleanData(DataCleanserFactory.DataMessage dataMessage);
}
