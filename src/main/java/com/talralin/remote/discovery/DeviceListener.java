package com.talralin.remote.discovery;

import java.util.Observable;

/**
 * The base device listener
 * Each discovered device is delivered to the observers.
 * A null notification indicates the end of the list
 */

public abstract class DeviceListener extends Observable
{
    private boolean _inDiscoveryMode;
    protected int _repeatCount;
    public int repeatCount() { return _repeatCount; }

    public DeviceListener()
    {
        _inDiscoveryMode = false;
        _repeatCount = 1;
    }

    public void setInDiscoveryMode(boolean discoveryMode)
    {
        synchronized(this)
        {
            _inDiscoveryMode = discoveryMode;
        }
    }

    public boolean inDiscoveryMode()
    {
        synchronized(this)
        {
            return _inDiscoveryMode;
        }
    }

    public abstract DeviceType getType();

    public abstract void start();

    public abstract void stop();

    /**
     * The count is stored before start() so the worker threads read the new value.
     */
    public boolean startFindingDevices(int repeatCount)
    {
        _repeatCount = repeatCount;
        start();
        return true;
    }

    public boolean stopFindingDevices()
    {
        stop();
        return true;
    }
}
