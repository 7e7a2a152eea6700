/*
 * Process-wide registry that maps each DataMessage to a list of DataCleaner callbacks and
 * broadcasts a message to the cleaners registered for it. The static entry points forward to one
 * lazily created instance, so init() must run first; until then every add, remove and send call is
 * silently ignored. Registration, removal and dispatch are synchronized instance methods that
 * share the one map.
 */
package com.talralin.android.api.datacleanser;

import com.talralin.android.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataCleanserFactory {

    /**
     * Single shared instance; stays null until init() runs.
     */
    private static DataCleanserFactory mFactory;
    private static String LOG_TAG = DataCleanserFactory.class.getName();

    /**
     * A list is created on the first registration for a message and stays in the map even after
     * removals empty it.
     */
    private HashMap<DataMessage, List<DataCleaner>> mDataCleaners = new HashMap<DataMessage, List<DataCleaner>>();

    private DataCleanserFactory() {

    }
    
    public static void init() {
    	if(mFactory == null)
    		mFactory = new DataCleanserFactory();
    }

    /**
     * A cleaner added twice under the same message is stored twice and is called twice per send.
     */
    public static void addDataCleaner(DataMessage dataMessage, DataCleaner dataCleaner) {
        if(mFactory != null)
            mFactory.addSubscriber(dataMessage, dataCleaner);
    }

    public static void removeDataCleaner(DataCleaner dataCleaner) {
        if(mFactory != null)
            mFactory.removeSubscriber(dataCleaner);
    }

    public static void removeDataCleaner(DataMessage dataMessage, DataCleaner dataCleaner) {
        if(mFactory != null)
            mFactory.removeSubscriber(dataMessage, dataCleaner);
    }

    public static void sendCleanersMessage(DataMessage dataMessage) {
        if(mFactory != null)
            mFactory.sendMessage(dataMessage);
    }

    private synchronized void addSubscriber(DataMessage dataMessage, DataCleaner dataCleaner) {
        if(!mDataCleaners.containsKey(dataMessage))
            mDataCleaners.put(dataMessage, new ArrayList<DataCleaner>());

        mDataCleaners.get(dataMessage).add(dataCleaner);
    }

    /**
     * List.remove drops only the first matching entry, so one call undoes one registration.
     */
    private synchronized void removeSubscriber(DataMessage dataMessage, DataCleaner dataSubscriber) {
        if(mDataCleaners.containsKey(dataMessage))
            mDataCleaners.get(dataMessage).remove(dataSubscriber);
    }

    /**
     * Removes the cleaner from every message it is registered under, dropping one entry per list.
     */
    private synchronized void removeSubscriber(DataCleaner dataSubscriber) {

        for(DataMessage dataMessage : mDataCleaners.keySet()) {
            if(mDataCleaners.get(dataMessage).contains(dataSubscriber))
                mDataCleaners.get(dataMessage).remove(dataSubscriber);
        }
    }

    /**
     * Dispatch holds the factory lock for the whole loop, so cleaners run one after another and
     * other threads cannot register or remove in the meantime.
     */
    private synchronized void sendMessage(DataMessage dataMessage) {
        if(mDataCleaners.containsKey(dataMessage)) {
            // Iterating a copy lets a cleaner remove itself or others from this list during its
            // callback on the same thread, since the lock is reentrant, without breaking the loop.
            for(DataCleaner cleaner : new ArrayList<DataCleaner>(mDataCleaners.get(dataMessage))) {
                // Each cleaner is isolated: an exception is logged with the cleaner's class name
                // and the remaining cleaners still run.
                try {
                    cleaner.cleanData(dataMessage);
                } catch(Exception e) {
                	Logger.Log.e(LOG_TAG, "Failed to cleandata for: " + cleaner.getClass().getName());
                    Logger.Log.logException(LOG_TAG, e);
                }
            }
        }
    }

    /**
     * Message kinds; each constant carries an int code equal to its declaration position.
     */
    public enum DataMessage {
        AllData (0),
        ProgramFormats (1),
        Watchlist (2),
        RemoteClosed (3),
        RemotesDisabled(4);

        private int value;

        private DataMessage(int value) {
            this.value = value;
        }

        /**
         * Returns the code of the argument, not of the constant it is invoked on.
         */
        public int getValue(DataMessage db){
            return db.value;
        }
    }
}
