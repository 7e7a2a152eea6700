/*
 * Holds a DiscoveryListener, a repeat count (default 1) and a discovery-mode flag whose reads and
 * writes are synchronized on the instance. startFindingDevices only records the repeat count and
 * reports true. stopFindingDevices does nothing and reports false.
 */
package com.talralin.remote.discovery;

/**
 * The base network device finder class
 */

public class NetworkDeviceDiscovery
{
    private boolean _inDiscoveryMode;
    protected int _repeatCount;
    public int repeatCount() { return _repeatCount; }

    DiscoveryManager.DiscoveryListener _listener;

    public NetworkDeviceDiscovery(DiscoveryManager.DiscoveryListener listener)
    {
        _listener = listener;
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

    public boolean startFindingDevices(int repeatCount)
    {
        _repeatCount = repeatCount;
        return true;
    }

    public boolean stopFindingDevices() { return false; }
}
