/*
 * Models a discovered device (name, IP address, port, type) that can be passed between Android
 * components as a Parcelable. Instances come from the public constructor, from fromUPNPDevice
 * (which turns a UPnP description into a Dish device), or from CREATOR when a Parcel is read back.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.talralin.remote.discovery;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talralin.remote.Logger;
import com.talralin.remote.discovery.upnp.UPnPDevice;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Device implements Parcelable
{
    private static String LOG_TAG = Device.class.getName();

    private String name;
    private InetAddress address;
    private int port;
    private DeviceType type;

    public DeviceType getType() { return type; }
    public void setType(final DeviceType type) { this.type = type; }

    private Device() {}

    public Device(final String name, final InetAddress address, final int port, final DeviceType type)
    {
        this.name = name;
        this.address = address;
        this.port = port;
        this.type = type;
    }

    public int getPort() { return port; }
    public void setPort(final int port){ this.port = port; }
    public InetAddress getAddress() { return address; }
    public void setAddress(final InetAddress address) { this.address = address; }
    public String getName() { return name; }
    public void setName(final String name) { this.name = name; }

    /**
     * Hashes "<name>_keystore" with MD5 and returns the digest as uppercase hex. It returns null
     * if the platform has no MD5, and the name must be non-null.
     */
    public String getKeyStoreName()
    {
        String keystoreName = null;
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            return keystoreName;
        }

        String clearText = String.format("%s_keystore", getName().toString());

        // Signum 1 keeps the number positive, so no minus sign appears. Leading zero nibbles are
        // dropped, so a digest whose first byte is 0x0A gives 31 hex characters rather than 32.
        keystoreName = new BigInteger(1, digest.digest(clearText.getBytes())).toString(16).toUpperCase();
        Logger.Log.v(LOG_TAG, "Generated KeyStoreName=%s from Name=%s", keystoreName, getName());

        return keystoreName;
    }

    /**
     * Always reports false; the context argument is not read.
     */
    public Boolean getHasBeenPaired(final Context context)
    {
        return false;
    }

    public static Device fromUPNPDevice(UPnPDevice d)
    {
        Device device = new Device();
        Uri uri = Uri.parse(d._url);
        try
        {
            device.setAddress(InetAddress.getByName(uri.getHost()));
        }
        catch(UnknownHostException uhe)
        {
            Logger.Log.e(LOG_TAG, "Failed to get UPNP host name: %s", uhe);
            // Callers receive null when the URL host cannot be resolved and must check for it.
            return null;
        }
        // Uri.getPort returns -1 when the URL has no explicit port.
        device.setPort(uri.getPort());
        device.setName(d._friendlyName);
        device.setType(DeviceType.Dish);

        return device;
    }

    @Override
    public String toString()
    {
        return String.format("[Device: name=%s, address=%s, port=%s]", this.getName(), this.getAddress(), this.getPort());
    }

    public String getUrl() { return String.format("http:/%s:%d", this.getAddress(), this.getPort()); }

    @Override
    public int describeContents() {
        return 0;
    }

    /** save object in parcel */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // The address is written as a literal IP string, so getByName can read it back without a
        // name lookup.
        out.writeString(address.getHostAddress());
        // For this enum this is the constant name, which DeviceType.valueOf parses back in the
        // Parcel constructor.
        out.writeString(type.toString());
        out.writeInt(port);
    }

    public static final Parcelable.Creator<Device> CREATOR
            = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. If the address string fails to
     * parse, the address stays null but the remaining fields are still read.
     */
    private Device(Parcel in) {
        name = in.readString();
        try {
            address = InetAddress.getByName(in.readString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        type = DeviceType.valueOf(in.readString());
        port = in.readInt();
    }
}
