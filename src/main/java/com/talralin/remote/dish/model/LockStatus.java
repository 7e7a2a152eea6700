package com.talralin.remote.dish.model;

/**
 * Model that represents the lock status of a receiver.
 *
 */
public final class LockStatus {

    /**
     * Every flag defaults to false, so a new LockStatus reports nothing locked or hidden until its
     * setters are called.
     */
    private boolean mIsSystemLocked;
    private boolean mIsFrontPanelLocked;
    private boolean mIsMpaaLocked;
    private boolean mIsExtendedRatingLocked;
    private boolean mIsPayPerViewLocked;
    /**
     * Adult hiding is a separate flag from hiding locked channels. One does not imply the other.
     */
    private boolean mIsAdultHidden;
    private boolean mIsLockedChannelHidden;

    /**
     * @param isSystemLocked set this to true to indicate that the system is locked.
     */
    public void setSystemLocked(final boolean isSystemLocked) {
        // Each setter only stores its flag. No flag changes or depends on another, so each one
        // must be set on its own.
        this.mIsSystemLocked = isSystemLocked;
    }

    public boolean isSystemLocked() {
        return mIsSystemLocked;
    }

    /**
     * @param isFrontPanelLocked set this to true to indicate that the front panel is locked.
     */
    public void setFrontPanelLocked(final boolean isFrontPanelLocked) {
        this.mIsFrontPanelLocked = isFrontPanelLocked;
    }

    public boolean isFrontPanelLocked() {
        return mIsFrontPanelLocked;
    }

    /**
     * @param isMpaaLocked set this to true if the MPAA lock is set on the device.
     */
    public void setMpaaLocked(final boolean isMpaaLocked) {
        this.mIsMpaaLocked = isMpaaLocked;
    }

    public boolean isMpaaLocked() {
        return mIsMpaaLocked;
    }

    /**
     * @param isExtendedRatingLocked set this to true if an extended rating is in effect.
     */
    public void setExtendedRatingLocked(final boolean isExtendedRatingLocked) {
        this.mIsExtendedRatingLocked = isExtendedRatingLocked;
    }

    public boolean isExtendedRatingLocked() {
        return mIsExtendedRatingLocked;
    }

    /**
     * @param isPayPerViewLocked set this to true if the PPV lock is on the device.
     */
    public void setPayPerViewLocked(final boolean isPayPerViewLocked) {
        this.mIsPayPerViewLocked = isPayPerViewLocked;
    }

    public boolean isPayPerViewLocked() {
        return mIsPayPerViewLocked;
    }

    /**
     * @param isAdultHidden set this to true to indicate if there are hidden Adult
     * channels on the device.
     */
    public void setAdultHidden(final boolean isAdultHidden) {
        this.mIsAdultHidden = isAdultHidden;
    }

    public boolean isAdultHidden() {
        return mIsAdultHidden;
    }

    /**
     * @param isLockedChannelHidden set this to true if locked channels are hidden on the device.
     */
    public void setLockedChannelHidden(final boolean isLockedChannelHidden) {
        this.mIsLockedChannelHidden = isLockedChannelHidden;
    }

    public boolean isLockedChannelHidden() {
        return mIsLockedChannelHidden;
    }

}
