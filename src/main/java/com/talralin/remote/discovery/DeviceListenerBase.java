/*
 * Discovers devices by UDP broadcast. start opens a broadcast socket on an ephemeral port, then
 * runs two threads on it: a writer that repeatedly sends a "discover" datagram to the subnet
 * broadcast address on port 9101, and a reader that receives replies. Subclasses turn each reply
 * into a NetworkDevice through ProcessResponse, and each newly seen address is passed to
 * observers, followed by a final null notification. Both threads honour the inherited repeat
 * count, where -1 means run until stop. stop flags and interrupts both threads, closes the shared
 * socket and waits for them to end.
 */
package com.talralin.remote.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class DeviceListenerBase extends DeviceListener
{
    public static String LOG_TAG() {
        return DeviceListenerBase.class.getName();
    }

    /**
     * This name goes into the discovery message. With the empty default and local port 51234, the
     * payload reads "discover  51234\n".
     */
    public String deviceName() {
        return "";
    }

    private static final int BROADCAST_PORT = 9101;
    private static final int MILLISECONDS_BETWEEN_BROADCAST_PACKETS = 10000;

    private DatagramSocket socket;

    private NetworkReader networkReader;
    private NetworkWriter networkWriter;

    protected Context _context;

    public DeviceListenerBase(Context context)
    {
        super();
        _context = context;
    }

    /**
     * Start listening for devices
     */
    @Override
    public void start()
    {
        try
        {
            // The socket must exist before the packet is built, because the packet text carries
            // the socket's local port.
            socket = getBroadcastSocket();
            DatagramPacket packet = getBroadcastPacket();

            networkReader = new NetworkReader(socket, this);
            networkReader.start();
            networkWriter = new NetworkWriter(socket, packet, this);
            networkWriter.start();
        }
        catch (Exception ex)
        {
            // Failures are only logged; any thread already started keeps running until stop.
            Logger.Log.e(LOG_TAG(), "Failed to start " + this.getClass() + " device listener " + ex.getMessage());
        }
    }

    /**
     * Stop listening for devices
     */
    @Override
    public void stop()
    {
        if (null != networkWriter)
        {
            networkWriter.stopWriter();
            networkWriter.interrupt();
        }
        if (null != networkReader)
        {
            networkReader.stopReader();
            networkReader.interrupt();
        }
        if (null != socket)
        {
            // Closing the socket makes a receive blocked in the reader throw, which ends the
            // reader loop.
            socket.close();
        }

        try
        {
            // Polls every 100 ms, so stop returns only after both threads have ended, including
            // the reader's final null notification.
            while (networkReader.isAlive() || networkWriter.isAlive())
            {
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (Exception ex)
        {

        }
    }

    private DatagramPacket getBroadcastPacket() throws SocketException, IOException
    {
        DatagramPacket packet = null;
        // The trailing port tells a responding device which local port to answer on.
        String message = String.format("discover %s %d\n", deviceName(), socket.getLocalPort());
        byte[] bytes = message.getBytes();
        packet = new DatagramPacket(bytes, bytes.length, getBroadcastAddress(), BROADCAST_PORT);

        return packet;
    }

    private DatagramSocket getBroadcastSocket() throws SocketException
    {
        DatagramSocket socket = new DatagramSocket();
        // Sending to a broadcast address may be rejected unless this option is set.
        socket.setBroadcast(true);
        return socket;
    }

    /**
     * Walks every interface and returns the first non-loopback IPv4 address. It returns null, with
     * an error log, when none exists or enumeration fails.
     */
    private InetAddress getLocalAddress()
    {
        InetAddress address = null;
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        address = inetAddress;
                        return address;
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            Logger.Log.e(LOG_TAG(), "Failed to getLocalAddress: %s", ex);
        }

        if (null == address)
        {
            Logger.Log.e(LOG_TAG(), "No local address found for discovery - device is not on the network");
        }

        return address;
    }

    private InetAddress getBroadcastAddress() throws IOException
    {
        WifiManager wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo keeps the first octet in the lowest byte, so byte k is taken from shift k*8 to
        // build the address in network order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    private class NetworkReader extends Thread
    {
        private boolean keepRunning = true;
        private DatagramSocket socket;
        /**
         * Keyed by the address ProcessResponse reports, so repeated replies from one device are
         * announced only once per reader run.
         */
        private Hashtable<String, NetworkDevice> discoveredDevices;

        public NetworkReader(final DatagramSocket socket, DeviceListenerBase deviceListener)
        {
            super();
            this.socket = socket;
            discoveredDevices = new Hashtable<String, NetworkDevice>();
        }

        public void stopReader()
        {
            keepRunning = false;
        }

        @Override
        public void run()
        {
            int iterations = 0;
            while (keepRunning)
            {
                try
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new InterruptedException();
                    }

                    // a repeatCount value of -1 means 'forever'
                    if (-1 != _repeatCount)
                    {
                        if (iterations >= _repeatCount)
                        {
                            break;
                        }
                        iterations++;
                    }

                    // DatagramSocket.receive truncates replies longer than 256 bytes.
                    byte[] responseBytes = new byte[256];
                    DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length);

                    NetworkDevice device = null;
                    // In simulator mode nothing is read from the network. ProcessResponse receives
                    // null and must produce any device itself, and the loop ends after this single
                    // pass.
                    if( BtvUtils.useRemoteSimulators() )
                    {
                        responsePacket = null;
                        device = ProcessResponse(responsePacket);
                    }
                    else
                    {
                        this.socket.receive(responsePacket);
                        Logger.Log.v(LOG_TAG(), "response packet received");
                        device = ProcessResponse(responsePacket);
                    }

                    if (null != device && !discoveredDevices.containsKey(device.address()))
                    {
                        discoveredDevices.put(device.address(), device);
                        // Observable delivers only after setChanged, and observers run
                        // synchronously on this reader thread.
                        setChanged();
                        notifyObservers(device);
                    }
                }
                catch (InterruptedException interruptEx)
                {
                    // keep looping until stopReader() clears keepRunning
                }
                catch (Exception ex)
                {
                    // Any other failure ends the loop, including the exception raised when stop
                    // closes the socket.
                    break;
                }

                if( BtvUtils.useRemoteSimulators() )
                {
                    break;
                }
            }

            // The null notification follows the last device whether the loop ended by count, stop,
            // error or simulator mode.
            setChanged();
            notifyObservers(null);
        }
    }

    private class NetworkWriter extends Thread
    {
        private final String LOG_TAG = NetworkWriter.class.getName();

        private boolean keepRunning = true;
        private DatagramSocket socket;
        private DatagramPacket packet;

        public NetworkWriter(final DatagramSocket socket, final DatagramPacket packet, DeviceListenerBase deviceListener)
        {
            super();
            this.socket = socket;
            this.packet = packet;
        }

        public void stopWriter()
        {
            keepRunning = false;
        }

        @Override
        public void run()
        {
            int iterations = 0;
            // Starting at zero makes the first pass send at once.
            long lastSendTime = 0;
            while (keepRunning)
            {
                try
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new InterruptedException();
                    }

                    // a repeatCount value of -1 means 'forever'
                    if (-1 != _repeatCount)
                    {
                        if (iterations >= _repeatCount)
                        {
                            break;
                        }
                        iterations++;
                    }

                    // The loop wakes every 500 ms but sends at most once per 10 seconds. With a
                    // repeat count of 30 (about 15 seconds), the packet goes out at the start and
                    // again after roughly 10 seconds.
                    if ((System.currentTimeMillis() - lastSendTime) > MILLISECONDS_BETWEEN_BROADCAST_PACKETS)
                    {
                        this.socket.send(this.packet);
                        lastSendTime = System.currentTimeMillis();
                    }

                    Thread.sleep(500);
                }
                catch (InterruptedException interruptEx)
                {
                    // An interrupt from stop, usually arriving during the sleep, ends the writer.
                    break;
                }
                catch (Exception ex)
                {
                    // A send failure, such as on a closed socket, ends the thread without the stop
                    // log.
                    return;
                }
            }

            Logger.Log.v(LOG_TAG, "stopping NetworkWriter");
        }
    }

    /**
     * Subclasses turn one reply datagram, or null in simulator mode, into a NetworkDevice, or
     * return null to ignore it.
     */
    protected abstract NetworkDevice ProcessResponse(DatagramPacket responsePacket) throws UnknownHostException;

    @Override
    public DeviceType getType()
    {
        return DeviceType.GoogleTV;
    }
}
