/*
 * Holds the attributes read from a UPnP device description, together with the device's address and
 * description URL, and decides whether enough of them were found. The listener fills the public
 * fields directly while parsing and then calls validate(). UPnPDeviceFromDevice instead copies
 * only name, address, URL and type from a Device.
 */
package com.talralin.remote.discovery.upnp;

import com.talralin.remote.discovery.Device;
import com.talralin.remote.discovery.DeviceType;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Simple tuple class to hold all of the UPnP device attributes we discover and deserialize from the
 * UPnP M-SEARCH Response device description XML
 */
public class UPnPDevice {
    public String _friendlyName = null;
    public String _manufacturer = null;
    public String _manufacturerUrl = null;
    public String _ipAddress = null;
    public String _url = null;
    public String _deviceType = null;
    public String _serviceType = null;
    public String _direcTVHMC = null;
    public String _modelName = null;
    public String _uuid;
    public String _modelDescription = null;
    public boolean _manualDevice = false;

    /**
     * Package-private and defaulting to Unknown; only UPnPDeviceFromDevice sets it, and the XML
     * parser leaves it as is.
     */
    DeviceType _talraLinDeviceType = DeviceType.Unknown;

    /**
     * Sets only four fields, so manufacturer, manufacturerUrl, deviceType and serviceType stay
     * null and validate() returns false for the result.
     */
    public static UPnPDevice UPnPDeviceFromDevice(Device device) {
        UPnPDevice upnpDevice = new UPnPDevice();
        upnpDevice._friendlyName = device.getName();
        upnpDevice._ipAddress = device.getAddress().getHostAddress();
        upnpDevice._url = device.getUrl();
        upnpDevice._talraLinDeviceType = device.getType();
        return upnpDevice;
    }

    /**
     * The seven fields checked are required; modelName, uuid, modelDescription and direcTVHMC are
     * optional.
     */
    public boolean validate() {
        return _friendlyName != null && _manufacturer != null && _manufacturerUrl != null
                && _ipAddress != null && _deviceType != null && _serviceType != null && _url != null;
    }

    @Override
    public String toString() {
        return "UPnPDevice: " + _friendlyName + "\n\tipAddress: " + _ipAddress + "\n\tdeviceType: "
                + _deviceType;
    }

    public String getAddress() {
        return _ipAddress;
    }

    public String getName() {
        return _friendlyName;
    }

    public int getPort() {
        int port;
        try {
            URL url = new URL(_url);
            port = url.getPort();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            port = -1;
        }
        return port;
    }

    public DeviceType getType() {
        return _talraLinDeviceType;
    }

    /**
     * Return the device's XML description file URL _url. Not to be confused with the RTSP or HTTP
     * stream URLs which are different.
     * 
     * @return the description file URL
     */
    public String getUrl() {
        return _url;
    }
}
