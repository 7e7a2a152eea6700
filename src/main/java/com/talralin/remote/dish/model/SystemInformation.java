/*
 * Mutable holder for a receiver's id and software version, both null until set. Callers fill it
 * through the setters and read the same values back unchanged.
 */
package com.talralin.remote.dish.model;

/**
 * A mutable model that represents the system information.
 *
 */
public final class SystemInformation {

    private String mReceiverId;
    private String mSoftwareVersion;

    public void setReceiverId(final String receiverId) {
        this.mReceiverId = receiverId;
    }

    public String getReceiverId() {
        return mReceiverId;
    }

    public void setSoftwareVersion(final String softwareVersion) {
        this.mSoftwareVersion = softwareVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

}
