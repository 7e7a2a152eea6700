package com.talralin.remote.dish.model;

/**
 * Result of an event request. The timer id and CA response start at -1 (NO_TIMER and NO_CA) until
 * set.
 */
public final class EventStatus {

    private static final int SUCCESS = 1;

    private int mEventId;
    /**
     * Compile-time constants, so they are already set here even though they are declared further
     * down.
     */
    private int mGTimerId = NO_TIMER;
    private int mStatusCode;
    private int mCaResponse = NO_CA;

    public static final int NO_TIMER = -1;
    public static final int NO_CA = -1;

    public int getEventId() {
        return mEventId;
    }

    public int getGTimerId() {
        return mGTimerId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getCaResponse() {
        return mCaResponse;
    }

    /**
     * @param eventId the event's ID
     */
    public void setEventId(final int eventId) {
        this.mEventId = eventId;
    }

    /**
     * @param groupTimerId the event's group timer ID
     */
    public void setGTimerId(final int groupTimerId) {
        this.mGTimerId = groupTimerId;
    }

    /** @param statusCode the status code */
    public void setStatusCode(final int statusCode) {
        this.mStatusCode = statusCode;
    }

    /**
     * @param caResponse the CA response value
     */
    public void setCaResponse(final int caResponse) {
        this.mCaResponse = caResponse;
    }

    /**
     * @return true if {@code mStatusCode == 1} for the current state, false otherwise
     */
    public boolean wasSuccess() {
        // Only status code 1 counts as success. Every other code, including the default 0, is a
        // failure.
        return mStatusCode == SUCCESS;
    }

}
