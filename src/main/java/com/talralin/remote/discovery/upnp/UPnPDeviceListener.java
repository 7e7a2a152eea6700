/*
 * Finds UPnP devices with SSDP and hands each valid one to this object's observers. A worker
 * thread sends an M-SEARCH to the ssdp_address setting, listens for replies, and submits each
 * reply to a one-thread executor that runs ProcessResponse. That method fetches the description
 * XML named by the reply's location header, parses it into a UPnPDevice, records it by friendly
 * name and notifies observers with it. Observers also receive null in simulator mode and whenever
 * a search worker ends. Begin with startFindingDevices or start; stopFindingDevices ends the
 * search and clears the flag that lets a new one begin.
 */
package com.talralin.remote.discovery.upnp;

import android.content.Context;

import com.talralin.android.mobile.R;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.InsecureSocketFactory;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.discovery.DeviceListenerBase;
import com.talralin.remote.discovery.DeviceType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UPnPDeviceListener extends DeviceListenerBase implements Observer {
    /**
     * Milliseconds spent listening for replies after each M-SEARCH, before the next one is sent or
     * the worker ends.
     */
    private static final long LISTEN_TIMEOUT = 5000;
    private static final String LOG_TAG = "UPnPDeviceListener";
    private Dictionary<String, NetworkDevice> _allocatedDevices;
    private UPnPDiscoveryWorker _discoveryThread;
    private DatagramSocket _notificationSocket;
    /**
     * The local IPv4 address chosen by isSearchAddress; ProcessResponse takes the prefix length
     * for its same-subnet check from this address.
     */
    private InetAddress _myIpAddress;
    /**
     * True from the first startFindingDevices until stopFindingDevices; while it is set, further
     * start calls create no second worker.
     */
    private boolean _searching = false;
    /**
     * Set by stop(); the worker checks it before each M-SEARCH.
     */
    private boolean _stopped = false;
    /**
     * One thread, so replies are processed one at a time in arrival order, and the HTTP fetch in
     * ProcessResponse never holds up the receive loop.
     */
    private ExecutorService _responseHandlerService = Executors.newFixedThreadPool(1);
    /**
     * Created, used and closed by the worker thread; null when no search is running.
     */
    private DatagramSocket _broadcastSocket;

    /**
     * Map friendly name to UPnP device object.
     */
    private Hashtable<String, UPnPDevice> _discoveredDevices = new Hashtable<String, UPnPDevice>();

    /**
     * Takes the first address that isSearchAddress accepts; _myIpAddress stays null when there is
     * none.
     */
    public UPnPDeviceListener(Context context) {
        super(context);

        InetAddress localAddress = getLocalAddress();
        if (localAddress != null) {
            _myIpAddress = localAddress;
        } else {
            Logger.Log.v(LOG_TAG, "Failed to acquire local IP address");
            _myIpAddress = null;
        }
    }

    /**
     * Used by deviceListeners to bind a listener to one given address without scanning the
     * interfaces again.
     */
    private UPnPDeviceListener(Context context, InetAddress inetAddress) {
        super(context);
        _myIpAddress = inetAddress;
    }

    public Dictionary<String, NetworkDevice> allocatedDevices() {
        return _allocatedDevices;
    }

    /**
     * Returns one listener per local IPv4 address that isSearchAddress accepts, in interface
     * order. The list is empty when nothing matches, and a SocketException leaves it holding
     * whatever was added before the failure.
     */
    public static ArrayList<UPnPDeviceListener> deviceListeners(Context context) {
        ArrayList<UPnPDeviceListener> listeners = new ArrayList<UPnPDeviceListener>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (isSearchAddress(context, inetAddress)) {
                        Logger.Log.v(LOG_TAG(),
                                "Creating listener for local address %s for Anymote discovery",
                                inetAddress.toString());
                        UPnPDeviceListener listener = new UPnPDeviceListener(context, inetAddress);
                        listeners.add(listener);
                    }
                }
            }
        } catch (SocketException se) {
            Logger.Log.e(LOG_TAG(), "Failed to getLocalAddress: %s", se);
        }
        return listeners;
    }

    @Override
    public boolean startFindingDevices(int repeatCount) {
        Logger.Log.v(LOG_TAG, "startFindingDevices");
        // In simulator mode observers are told with null first; the real search still runs
        // afterwards.
        if (BtvUtils.useRemoteSimulators()) {
            Logger.Log.v(LOG_TAG, "simulating discovery");
            setChanged();
            notifyObservers(null);
        }
        // The search goes to the ssdp_address setting, so in simulator mode it finds the devices
        // simulated on this machine.
        _repeatCount = repeatCount;
        // Call stopFindingDevices, not only stop, before searching again: only stopFindingDevices
        // clears _searching, which guards against a second worker.
        if (!_searching) {
            _searching = true;
            _stopped = false;
            setInDiscoveryMode(true);
            _discoveryThread = new UPnPDiscoveryWorker();
            _discoveryThread.start();
        }
        return true;
    }

    @Override
    public boolean stopFindingDevices() {
        stop();
        _searching = false;
        return true;
    }

    @Override
    public void stop() {
        setInDiscoveryMode(false);
        Logger.Log.v(LOG_TAG, "stop %s", _discoveryThread);
        _stopped = true;
        if (_discoveryThread != null) {
            // The worker notices within about one 100 ms receive timeout, then closes its socket
            // and notifies observers with null.
            _discoveryThread.stopRunning();
        }
    }

    /**
     * The local addresses discovery listens on: the loopback ones when the search goes to this
     * machine (the ssdp_address setting), else the LAN ones.
     */
    private static boolean isSearchAddress(Context context, InetAddress address) {
        boolean searchesThisMachine;
        try {
            searchesThisMachine = InetAddress.getByName(context.getResources().getString(R.string.ssdp_address)).isLoopbackAddress();
        } catch (UnknownHostException e) {
            searchesThisMachine = false;
        }
        return address instanceof Inet4Address && address.isLoopbackAddress() == searchesThisMachine;
    }

    /**
     * Sent as the ST header of the M-SEARCH; upnp:rootdevice asks only root devices to answer.
     */
    public String discoveryQuery() {
        return "upnp:rootdevice";
    }

    private boolean hasSameSubnetAsLocalAddress(String targetAddress, int dotIndex) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (isSearchAddress(_context, inetAddress)) {
                        Logger.Log.v(LOG_TAG(),
                                "Using local address %s for same subnet test",
                                inetAddress.getHostAddress());
                        if (targetAddress.startsWith(inetAddress.getHostAddress().substring(0,
                                dotIndex))) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException se) {
            Logger.Log.e(LOG_TAG(), "Failed hasSameSubnetAsLocalAddress: %s", se);
        }
        Logger.Log.e(LOG_TAG(), "Target address is not on any subnet this device is on");
        return false;
    }

    /**
     * Returns the first accepted address in interface enumeration order, or null when there is
     * none or the enumeration fails.
     */
    private InetAddress getLocalAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (isSearchAddress(_context, inetAddress)) {
                        Logger.Log.v(LOG_TAG(), "Found local address %s",
                                inetAddress.toString());

                        return inetAddress;
                    }
                }
            }
        } catch (SocketException se) {
            Logger.Log.e(LOG_TAG(), "Failed to getLocalAddress: %s", se);
        }
        Logger.Log.e(LOG_TAG(), "No local address found for discovery - device is not on the network");

        return null;
    }

    /**
     * Process the discovery response from a UPnP device: fetch the device description XML from the
     * location header and, if the resulting {@link UPnPDevice} validates, notify observers with it.
     * 
     * @param responsePacket
     *            incoming discovery packet from the device
     * @return always null; discovered devices are delivered to observers
     */
    @Override
    protected NetworkDevice ProcessResponse(DatagramPacket responsePacket) {
        // Decodes the whole receive buffer, so the text may end in zero characters past the real
        // payload.
        String responseString = new String(responsePacket.getData());

        int dotIndex = _myIpAddress.getHostAddress().indexOf(".");
        dotIndex = _myIpAddress.getHostAddress().indexOf(".", dotIndex + 1);

        // Splitting on \n keeps any \r at the end of each line. Every line containing "location"
        // in any letter case is tried in turn, and the method stops at the first line that yields
        // a device or fails the subnet test.
        String[] responseLines = responseString.split("\n");
        for (String line : responseLines) {
            if (line.toLowerCase().contains("location")) {
                String[] pieces = line.split(" ");
                if (1 < pieces.length) {
                    // set up our http connection and get our description xml resource
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
                    schemeRegistry.register(new Scheme("https", new InsecureSocketFactory(), 443));
                    HttpParams httpparams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpparams, 30000);
                    HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(httpparams, "utf-8");
                    HttpConnectionParams.setSoTimeout(httpparams, 30000);
                    httpparams.setBooleanParameter("http.protocol.expect-continue", false);
                    ThreadSafeClientConnManager connMgr =
                            new ThreadSafeClientConnManager(httpparams, schemeRegistry);
                    DefaultHttpClient httpclient = new DefaultHttpClient(connMgr, httpparams);
                    HttpResponse httpResponse;
                    HttpGet httpget;
                    try {
                        URL sourceUrl = new URL(pieces[1]);
                        if (-1 != dotIndex) {
                            // if we can't determine our local IP address we still attempt to obtain
                            // device descriptions.
                            String targetIp = sourceUrl.getHost();
                            // A description host outside every accepted local subnet ends
                            // processing of the whole packet, not just this line.
                            if (!hasSameSubnetAsLocalAddress(targetIp, dotIndex)) {
                                Logger.Log.v(LOG_TAG,
                                        "subnets not the same! %s and %s. Ignoring response",
                                        _myIpAddress, targetIp);
                                return null;
                            }
                        }
                        httpget = new HttpGet(sourceUrl.toURI());
                        httpResponse = httpclient.execute(httpget);
                        try {
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            if (null == factory) {
                                return null;
                            }
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();
                            if (null == xpp) {
                                return null;
                            }
                            xpp.setInput(httpResponse.getEntity().getContent(), "utf-8");

                            int eventType = xpp.getEventType();
                            String currentTagName = "";
                            String currentText;
                            // Starts from the reply's sender address and the location URL; a
                            // URLBase element later replaces both.
                            UPnPDevice device = new UPnPDevice();
                            device._ipAddress = responsePacket.getAddress().getHostAddress();
                            device._url = sourceUrl.toString();
                            // currentTagName keeps the last opened tag until the next start tag,
                            // so text after a closing tag is still credited to it. The length
                            // check below keeps the indentation between tags, which trims to
                            // empty, from overwriting values.
                            while (XmlPullParser.END_DOCUMENT != eventType) {
                                switch (eventType) {
                                    case XmlPullParser.START_DOCUMENT:
                                        break;
                                    case XmlPullParser.START_TAG:
                                        currentTagName = xpp.getName();
                                        break;
                                    case XmlPullParser.END_TAG:
                                        break;
                                    case XmlPullParser.TEXT:
                                        currentText = xpp.getText().trim();
                                        // Values shorter than two characters after trimming are
                                        // also dropped. When a tag repeats, as serviceType does in
                                        // a description listing several services, the last value
                                        // read wins.
                                        if (2 <= currentText.length()) {
                                            // The first six names must match exactly; modelName,
                                            // UDN and modelDescription match in any letter case.
                                            if (currentTagName.equals("friendlyName")) {
                                                device._friendlyName = currentText;
                                            } else if (currentTagName.equals("manufacturer")) {
                                                device._manufacturer = currentText;
                                            } else if (currentTagName.equals("manufacturerURL")) {
                                                device._manufacturerUrl = currentText;
                                            } else if (currentTagName.equals("deviceType")) {
                                                device._deviceType = currentText;
                                            } else if (currentTagName.equals("URLBase")) {
                                                device._url = currentText;
                                                // Always true here, since text reaching this point
                                                // has at least two characters. A URLBase that is not
                                                // a valid URL throws MalformedURLException, which is
                                                // caught below, and the device is dropped.
                                                if (device._url.length() > 0) {
                                                    // the description's URLBase overrides the
                                                    // address taken from the location header
                                                    device._ipAddress = new URL(device._url)
                                                            .getHost();
                                                }
                                            } else if (currentTagName.equals("serviceType")) {
                                                device._serviceType = currentText;
                                            } else if (currentTagName.equals("directv-hmc")) {
                                                device._direcTVHMC = currentText;
                                            } else if (currentTagName.equalsIgnoreCase("modelName")) {
                                                device._modelName = currentText;
                                            } else if (currentTagName.equalsIgnoreCase("UDN")) {
                                                device._uuid = currentText;
                                            } else if (currentTagName
                                                    .equalsIgnoreCase("modelDescription")) {
                                                device._modelDescription = currentText;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                eventType = xpp.next();
                            }
                            Logger.Log.v(LOG_TAG, "Found device %s", device.toString());
                            // Only a device with all seven required fields is recorded and passed
                            // on.
                            if (device.validate()) {
                                // Recording and notifying both happen under the map's lock, so
                                // observers run while it is held and any other thread touching
                                // _discoveredDevices waits for them.
                                synchronized (_discoveredDevices) {
                                    _discoveredDevices.put(device._friendlyName, device);
                                    // setChanged must come before notifyObservers, or Observable
                                    // skips the notification.
                                    setChanged();
                                    Logger.Log.v(LOG_TAG,
                                            "Found device %s, Notifying %d Observers %s",
                                            device.toString(), countObservers(),
                                            hasChanged() ? "TRUE" : "FALSE");
                                    notifyObservers(device);
                                    return null;
                                }
                            }
                            // Reached only for a device that fails validate(); it is logged, and
                            // the next location line, if any, is tried.
                            Logger.Log.v(LOG_TAG,
                                    "discovered device invalid or name %s in found device list",
                                    device._friendlyName);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            Logger.Log.v(LOG_TAG, "caught exception processing %s",
                                    sourceUrl);
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every path returns null; results reach observers only.
        return null;
    }

    @Override
    public void start() {
        // Runs one search round: one M-SEARCH followed by LISTEN_TIMEOUT ms of listening.
        startFindingDevices(1);
    }

    @Override
    public DeviceType getType() {
        return null;
    }

    /**
     * Owns _broadcastSocket for its whole run, and ends each run by notifying observers with null,
     * including after an IOException.
     */
    private class UPnPDiscoveryWorker extends Thread {
        private boolean _keepRunning = true;

        public void stopRunning() {
            Logger.Log.v(LOG_TAG, "%s stopRunning", getClass().getName());
            // Checked before every receive attempt, so the worker stops within one 100 ms receive
            // timeout.
            _keepRunning = false;
        }

        @Override
        public void run() {
            Logger.Log.v(LOG_TAG, "%s %d", getClass().getName(),
                    Thread.currentThread().getId());
            try {
                // 1900 is the SSDP port, used both as the destination and in the Host header.
                int targetPort = 1900;
                _broadcastSocket = new DatagramSocket();
                _broadcastSocket.setBroadcast(true);

                // The SSDP group address is a setting (ssdp_address), so a run stays on this machine.
                String ssdpAddress = _context.getResources().getString(R.string.ssdp_address);
                InetAddress target = InetAddress.getByName(ssdpAddress);
                String stString = discoveryQuery();
                // MX:3 lets responders delay their reply by up to 3 seconds, which falls inside
                // the 5 second listening window.
                String searchString = String.format("M-SEARCH * HTTP/1.1\r\n" +
                        "Host:%s:1900\r\n" +
                        "ST:%s\r\n" +
                        "Man:\"ssdp:discover\"\r\n" +
                        "MX:3\r\n" +
                        "\r\n", ssdpAddress, stString);
                byte[] message = searchString.getBytes();
                DatagramPacket packet = new DatagramPacket(
                        message, message.length, target, targetPort);
                int localIterations = 0;
                // The short timeout makes receive return often enough for the loop to see
                // _keepRunning and the end of the window.
                _broadcastSocket.setSoTimeout(100);
                while (true) {
                    if (!_keepRunning || _stopped) {
                        Logger.Log.v(LOG_TAG, "_keepRunning is false");
                        break;
                    }
                    // Example: repeatCount 1 sends one M-SEARCH and listens for 5 seconds; 3 gives
                    // three rounds, about 15 seconds in all; -1 never stops on count.
                    if (-1 != _repeatCount && localIterations >= _repeatCount) {
                        Logger.Log.v(LOG_TAG, "iteration count exceeded, exiting");
                        break;
                    }
                    localIterations++;
                    Logger.Log.v(getClass().getName(), "sending %s, on thread %d",
                            searchString, Thread.currentThread().getId());
                    _broadcastSocket.send(packet);
                    long currentTimeMillis = System.currentTimeMillis();
                    long stopTimeMillis = currentTimeMillis + LISTEN_TIMEOUT;
                    while (currentTimeMillis < stopTimeMillis) {
                        if (!_keepRunning) {
                            Logger.Log.v(LOG_TAG, "_keepRunning is false");
                            break;
                        }
                        // A fresh buffer and packet are needed for each receive, because the
                        // handler runs later on another thread and a shared buffer would be
                        // overwritten by the next reply before it is parsed. Replies longer than
                        // 1500 bytes are truncated.
                        byte[] buffer = new byte[1500];
                        final DatagramPacket readPacket = new DatagramPacket(buffer, buffer.length);

                        try {
                            if (!_keepRunning) {
                                Logger.Log.v(LOG_TAG, "_keepRunning is false");
                                break;
                            }
                            _broadcastSocket.receive(readPacket);

                            _responseHandlerService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    UPnPDeviceListener.this.ProcessResponse(readPacket);
                                }
                            });
                        } catch (SocketException innerse) {
                            innerse.printStackTrace();
                            break;
                        } catch (SocketTimeoutException ste) {
                            // no response yet, keep listening until the timeout
                        } catch (NullPointerException npe) {
                            com.talralin.android.logging.Logger.Log.logException(LOG_TAG, npe);
                        }
                        currentTimeMillis = System.currentTimeMillis();
                    }
                }
                Logger.Log.v(LOG_TAG, "%s exiting %d", UPnPDeviceListener.this.getClass().getName(),
                        Thread.currentThread().getId());
                _broadcastSocket.close();
                _broadcastSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells observers that this search run has finished.
            setChanged();
            notifyObservers(null);
        }

    }

    /**
     * Binds its own socket on _myIpAddress and waits for packets with a one-second timeout,
     * stopping after _repeatCount waits or on stopRunning.
     */
    private class UPnPListenerWorker extends Thread {
        private boolean _keepRunning = true;

        public void stopRunning() {
            Logger.Log.v(LOG_TAG, "UPnPListenerWorker stopRunning");
            _keepRunning = false;
        }

        @Override
        public void run() {
            Logger.Log.v(LOG_TAG, "UPnPListenerWorker %d", Thread.currentThread().getId());
            try {
                // Port 0 lets the system pick a free port; if binding fails, the worker returns
                // before the loop.
                _notificationSocket = new DatagramSocket(0, _myIpAddress);
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            }
            int localIterations = 0;
            byte[] buffer = new byte[1500];
            Arrays.fill(buffer, (byte) 0);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (_keepRunning) {
                if (-1 != _repeatCount) {
                    // Each wait counts toward _repeatCount whether or not a packet arrived. An
                    // IOException other than a timeout or a SocketException ends the loop.
                    if (localIterations++ >= _repeatCount) {
                        break;
                    }
                }
                try {
                    _notificationSocket.setSoTimeout(1000);
                    _notificationSocket.receive(packet);
                } catch (SocketException se) {
                    se.printStackTrace();
                } catch (SocketTimeoutException ste) {
                    // no notification yet, keep waiting
                } catch (IOException e) {
                    break;
                }
            }
            Logger.Log.v(LOG_TAG, "UPnPListenerWorker exiting %d", Thread.currentThread().getId());
            _notificationSocket.close();
            _notificationSocket = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only logs; data must be a NetworkDevice or null, otherwise the cast throws
        // ClassCastException.
        NetworkDevice device = (NetworkDevice) data;
        Logger.Log.v(LOG_TAG, "update: " + device);
    }

}
