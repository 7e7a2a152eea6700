/*
 * Turns an Anymote discovery reply into an AnymoteDevice, or builds one at a configured local
 * address when the packet is null. ProcessResponse expects a text payload of exactly three
 * whitespace-separated tokens: service name, friendly name and port. It rejects a payload whose
 * first token differs from deviceName(), returning null after logging.
 */
package com.talralin.remote.discovery.anymote;

import android.content.Context;

import com.talralin.api.R;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.anymote.AnymoteDevice;
import com.talralin.remote.discovery.DeviceListenerBase;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class AnymoteDeviceListener extends DeviceListenerBase {
    public static final String LOG_TAG = "AnymoteDeviceListener";
    private static final String DEVICE_NAME = "_anymote._tcp";

    public AnymoteDeviceListener(Context context) {
        super(context);
    }

    /**
     * Process the discover packet from an Anymote device, joining together the name and IP into a
     * {@link NetworkDevice}-descendant object.
     *
     * @param responsePacket
     *            incoming discovery packet from the device
     * @return the discovered device or null
     */
    @Override
    protected NetworkDevice ProcessResponse(DatagramPacket responsePacket)
            throws UnknownHostException {
        InetAddress remoteAddress;
        String friendlyDeviceNameString;
        int remotePort;
        if (responsePacket != null) {
            // The string spans the whole buffer, not just getLength(), so trim() is what drops the
            // zero padding after the payload; trim removes every char at or below a space,
            // including NUL.
            String responseString = new String(responsePacket.getData(), 0,
                    responsePacket.getData().length).trim();
            // Example: "_anymote._tcp Den 9551" gives name Den and port 9551. A friendly name
            // containing a space yields four tokens and is rejected.
            String[] responseTokens = responseString.split("\\s+");
            if (responseTokens.length != 3) {
                Logger.Log.e(LOG_TAG(), "Malformed response packet: %s", responsePacket.getData());
                return null;
            } else if (!responseTokens[0].equals(deviceName())) {
                Logger.Log.e(LOG_TAG(), "Unknown device name: %s", responseTokens[0]);
                return null;
            }
            remoteAddress = responsePacket.getAddress();
            // A non-numeric port token makes parseInt throw NumberFormatException, which is
            // unchecked and leaves this method.
            remotePort = Integer.parseInt(responseTokens[2]);
            friendlyDeviceNameString = responseTokens[1];
        } else {
            // No response packet: construct a placeholder device on this machine, at the address
            // and port that the settings name
            Logger.Log.v(LOG_TAG, "ProcessResponse generating Anymote Holodeck object");
            try {
                // A failure to resolve the configured address is printed and rethrown to the
                // caller rather than producing a device.
                remoteAddress = InetAddress.getByName(_context.getString(R.string.anymote_simulator_address));
                remotePort = _context.getResources().getInteger(R.integer.anymote_simulator_port);
                friendlyDeviceNameString = "Anymote Holodeck";
            } catch (UnknownHostException e) {
                e.printStackTrace();

                throw e;
            }
        }

        Logger.Log.v(LOG_TAG(), "ProcessResponse "+friendlyDeviceNameString+" "+
                remoteAddress+":"+remotePort);
        // The device receives the numeric host address string, so an address that came from a host
        // name is passed on already resolved.
        AnymoteDevice d = new AnymoteDevice(_context, remoteAddress.getHostAddress(),
                friendlyDeviceNameString, remotePort);
        return d;
    }

    @Override
    public String deviceName() {
        return DEVICE_NAME;
    }

}
