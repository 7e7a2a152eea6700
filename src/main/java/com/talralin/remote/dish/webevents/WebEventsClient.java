package com.talralin.remote.dish.webevents;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talralin.remote.NetworkDevice;
import com.talralin.remote.dish.control.RemoteControlCode;
import com.talralin.remote.dish.model.Channel;
import com.talralin.remote.dish.model.EventStatus;
import com.talralin.remote.dish.model.FvodItem;
import com.talralin.remote.dish.model.IpVodUpdate;
import com.talralin.remote.dish.model.LockStatus;
import com.talralin.remote.dish.model.Recording;
import com.talralin.remote.dish.model.SystemInformation;
import com.talralin.remote.dish.model.TvInfo;
import com.talralin.remote.dish.utils.CaptionParser;
import com.talralin.remote.dish.utils.ErrorCode;
import com.talralin.remote.dish.utils.EventLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class that handles interaction with the local EchoStar web events service.
 */
public final class WebEventsClient {
    private static final long HEARTBEAT_INTERVAL = 60 * 1000;
    private static final long WAKEUP_INTERVAL = 60 * 1000; // send wakeup every minute
    private static final long DEFAULT_SHORT_TIMEOUT_MS = 10 * 1000;
    private static final long DEFAULT_LONG_TIMEOUT_MS = 60 * 1000;
    private static final String SHORT_TIMEOUT_MS_KEY =
            "gtv_web_events_short_timeout_ms";
    private static final String LONG_TIMEOUT_MS_KEY =
            "gtv_web_events_long_timeout_ms";
    private static final int MAX_CAPTION_RECONNECT_DELAY =
            180 * 1000; // 3 minutes
    private static final String DEFAULT_RECEIVER_ID = "dish12345678";
    private static final String LOG_TAG = "WebEventsClient";

    private static final boolean LOCAL_LOGD = false;
    private static final boolean LOCAL_LOGV = false;
    private static final int CODE_NO_RESPONSE = -1;

    private static final String GSERVICES_WEBEVENTS_SSL_CONTROL =
            "gtv_webevents_control_ssl_enabled";

    private static final String GSERVICES_WEBEVENTS_SSL_CAPTION =
            "gtv_webevents_caption_ssl_enabled";

    private static final String GSERVICES_WEBEVENTS_CAPTION_ENABLED =
            "gtv_webevents_caption_enabled";

    private static final String GSERVICES_ENABLE_VERBOSE_PII_LOGGING =
            "enable_verbose_pii_logging";

    private static final byte CREATOR_ID_TV1 = 0;

    private static final int UPNP_REQUEST_TIMEOUT_MS = 10 * 1000;

    private ContentResolver mContentResolver;
    private String mReceiverId;
    private MessageFactory mMessageFactory; // Used to generate TCP messages
    private MessageParser mParser; // Used to parse control messages
    private CaptionParser mCaptionParser;
    private ExecutorService mThreadExecutor; // Executes all threads
    private ExecutorService mControlWorkQueue; // Tracks and executes work on control connection
    private Timer mTimer; // Schedules caption reconnects

    private SocketManager mControlSocketManager;
    private SocketManager mCaptionSocketManager;
    private EventLogger mEventLogger;
    private InetAddress mDeviceAddress;
    private int mDevicePort;

    private NetworkDevice remote;
    // Used for verifying heartbeat connections
    private Object mTimerLock;
    private long mNextPingMs;
    private long mLastCommandMs;
    /**
     * -1 means no command is awaiting a reply. This field and the two next to it are read by the
     * heartbeat thread, so they are accessed under mTimerLock.
     */
    private long mCommandDeadlineMs;
    private long mLastWakeupUptimeMs;

    private long mLastControlRequestMs;
    private long mLastCaptionRequestMs;

    private String mSoftwareVersion;

    private Listener mListener;

    private TimerTask mCaptionReconnectTimer;

    private int mCaptionRetryCount;

    private boolean mControlUseSsl;
    private boolean mCaptionUseSsl;

    private long mShortTimeout;
    private long mLongTimeout;

    /**
     * Constructor sets up socket managers, receiver information, thread pools.
     *
     * @param eventLogger logger for connection events, must not be null
     * @param useSsl SSL setting requested by the client
     * @param contentResolver
     * @param remote the device to connect to
     */
    public WebEventsClient(EventLogger eventLogger, boolean useSsl,
                           ContentResolver contentResolver,
                           NetworkDevice remote) {

        this.remote = remote;
        // Set up default receiver information.
        mReceiverId = DEFAULT_RECEIVER_ID;

        mMessageFactory = new MessageFactory();
        mTimer = new Timer();
        // The socket managers receive this pool, so it must exist before they are set up. The
        // Heartbeat also occupies one of its threads for the client's lifetime.
        mThreadExecutor = Executors.newCachedThreadPool();

        // NOTE: Preserve order of execution for control messages. Use a thread
        // pool of size 1 to do so.
        mControlWorkQueue = Executors.newFixedThreadPool(1);

        mTimerLock = new Object();
        mLastCommandMs = -1L;
        mCommandDeadlineMs = -1L;
        mLastControlRequestMs = -1L;
        mLastCaptionRequestMs = -1L;

        mContentResolver = contentResolver;
        mControlUseSsl = true;
        mCaptionUseSsl = true;

        // These are the reply deadlines passed to sendWebEventsMessage: 3000 ms for short commands
        // and 10000 ms for list and purchase requests. The short value is also the heartbeat's
        // idle sleep.
        mShortTimeout = 3000;
        mLongTimeout = 10000;

        Log.i(LOG_TAG, "Client requested SSL: " + useSsl);
        Log.i(LOG_TAG, "Final SSL connection settings: control="
                + mControlUseSsl + ", captions=" + mCaptionUseSsl);

        // Set up socket managers and their listeners
        this.setupControlSocketManager();
        this.setupCaptionSocketManager();

        // Logger for tracking important debugging events
        if (eventLogger == null) {
            throw new IllegalArgumentException("EventLogger must not be null");
        }
        mEventLogger = eventLogger;
        mLastWakeupUptimeMs = -1L;
        // Caption decoder
        mCaptionParser = new CaptionParser();

        setupControlParser();

        // Start a heartbeat
        mThreadExecutor.submit(new Heartbeat());
    }

    public void requestSystemInformation() {
        try {
            // Every failure is logged and swallowed, so this never throws.
            sendSystemInformationRequestMessage();
        } catch (Exception e) {
            Log.d(LOG_TAG, "Could not request system information.", e);
        }
    }

    private void setupControlSocketManager() {
        Log.d(LOG_TAG, "Setting up control socket, ssl=" + mControlUseSsl);

        mControlSocketManager = new SocketManager("control", mThreadExecutor, mContentResolver,
                mControlUseSsl, remote);

        mControlSocketManager.setListener(new ControlListener());
    }

    private void setupCaptionSocketManager() {
        Log.d(LOG_TAG, "Setting up caption socket, ssl=" + mCaptionUseSsl);

        mCaptionSocketManager = new SocketManager("captions", mThreadExecutor, mContentResolver,
                mCaptionUseSsl, remote);

        mCaptionSocketManager.setListener(new SocketManager.Listener() {
            public void onClosed() {
                Log.d(LOG_TAG, "Caption stream closed.");
            }

            public void onClosing() {

            }

            public void onConnected() {
                Log.d(LOG_TAG, "Connected to caption stream.");
                mCaptionRetryCount = 0;
                // Resetting the count makes the next failure start the backoff again at 6000 ms.
                cancelCaptionReconnect();
            }

            public void onReceiveMessage(EchoWebEventsMessage message) {
                handleCaptionMessage(message);
            }

            public void onOpened(int clientPort) {
                try {
                    // This callback is not queued on the control work queue. It runs on the thread
                    // that invokes it, and sendCaptionRequestMessage blocks that thread until the
                    // HTTP request returns.
                    if (mListener.isCaptionActive()) {
                        // Send a connection request message to the box. Throttle
                        // the message if we've already sent one recently.
                        if (mLastCaptionRequestMs != -1L
                                && SystemClock.uptimeMillis() - mLastCaptionRequestMs
                                < UPNP_REQUEST_TIMEOUT_MS) {
                            Log.d(LOG_TAG, "Not sending caption connection request message due to throttle.");
                        } else {
                            Log.d(LOG_TAG, "Sending caption request message.");
                            // The timestamp is taken before sending, so even a failed request
                            // throttles the next one. Example: a request at uptime 5000 causes an
                            // onOpened at 12000 to be skipped; one at 15000 is sent.
                            mLastCaptionRequestMs = SystemClock.uptimeMillis();

                            int ret = sendCaptionRequestMessage(mCaptionSocketManager,
                                    getDeviceUri(mDeviceAddress, mDevicePort,
                                            "/upnp/control/EchoCaption1"), clientPort);

                            // Only a 500 reply schedules a retry. sendXmlHttpMessage has already
                            // closed the caption socket for every error status, including this
                            // one.
                            if (ret == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                Log.d(LOG_TAG, "Scheduling reconnect");
                                scheduleCaptionReconnect();
                            }
                        }
                    }
                } catch (IOException e) {

                    // An IOException closes only the caption socket; no reconnect is scheduled
                    // here.
                    mCaptionSocketManager.closeBoxSocket();
                }

            }

            public void onError(Exception e) {
                if (mListener != null) {
                    mListener.onDeviceError(ErrorCode.SOCKET_ERROR);
                }
            }
        });
    }

    private void requestBoxConnection() { // open the socket if not open
        mControlSocketManager.openSocket();
    }

    public void openCaptionConnectionIfNecessary() {
        if (isCaptionSupported()) {
            requestCaptionConnection();
        }
    }

    public void closeCaptionConnection() {
        mCaptionSocketManager.closeBoxSocket();
    }

    /**
     * Used to determine if caption messages will be sent from the device.
     */
    private boolean isCaptionSupported() {
        return false;
    }

    /**
     * Opens the caption socket.
     */
    private void requestCaptionConnection() {
        mCaptionSocketManager.openSocket();
    }

    /**
     * Starts a timer that will attempt a caption reconnect after a delay.
     */
    private void scheduleCaptionReconnect() {
        // Cancelling first keeps at most one caption reconnect pending at a time.
        cancelCaptionReconnect();

        // The count is raised before the delay is computed. Only a successful caption connection
        // resets it to 0.
        mCaptionRetryCount++;

        mCaptionReconnectTimer = new TimerTask() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "Reconnecting");
                mCaptionSocketManager.openSocket();
            }
        };

        mTimer.schedule(mCaptionReconnectTimer, getCaptionReconnectDelay());
    }

    /**
     * Cancels a previously scheduled caption reconnect event.
     */
    private void cancelCaptionReconnect() {
        if (mCaptionReconnectTimer != null) {
            mCaptionReconnectTimer.cancel();
            mCaptionReconnectTimer = null;
        }
    }

    /**
     * Returns the delay, in milliseconds, to use when scheduling caption
     * reconnect attempts.
     */
    private long getCaptionReconnectDelay() {
        // The delay grows by 3 s per retry and is capped at MAX_CAPTION_RECONNECT_DELAY.
        // scheduleCaptionReconnect increments the count first, so the first reconnect waits 6000
        // ms and the second 9000 ms. From a count of 59 on, the delay stays at 180000 ms.
        int delay = 3 * 1000 * (mCaptionRetryCount + 1);
        if (delay > MAX_CAPTION_RECONNECT_DELAY) {
            delay = MAX_CAPTION_RECONNECT_DELAY;
        }
        return delay;
    }

    /**
     * Returns true if verbose logging for PII (Personally Identifiable
     * Information) cases is enabled. This includes logging of messages sent
     * over the web events system, as they contain user EPG and recording
     * information.
     *
     * @return true if verbose PII logging is enabled, false otherwise.
     */
    private boolean isVerbosePiiLoggingEnabled() {

        return true;
    }

    private void closeSockets() {
        mCaptionSocketManager.closeBoxSocket();
        mControlSocketManager.closeBoxSocket();
    }

    /**
     * Setup callbacks for message parsing
     */
    private void setupControlParser() {
        MessageParser parser = new MessageParser();
        parser.setListener(new MessageParser.Listener() {
            public void onChannelListReceived(List<Channel> channels) {
                if (mListener != null) {
                    mListener.onChannelListUpdated(channels);
                }
            }

            public void onRecordingListReceived(List<Recording> recordings) {
                if (mListener != null) {
                    mListener.onRecordingListUpdated(recordings);
                }
            }

            public void onRecordingsAdded(List<Recording> recordings) {
                if (mListener != null) {
                    mListener.onRecordingsAdded(recordings);
                }
            }

            public void onRecordingsDeleted(List<Recording> recordings) {
                if (mListener != null) {
                    mListener.onRecordingsDeleted(recordings);
                }
            }

            public void onFvodListReceived(List<FvodItem> vodList) {
                if (mListener != null) {
                    mListener.onFvodListReceived(vodList);
                }
            }

            public void onStatusListReceived(List<EventStatus> statuses) {
                // The listener is checked per status, so clearing it mid-loop drops the remaining
                // statuses.
                for (EventStatus status : statuses) {
                    if (mListener != null) {
                        mListener.onNewStatus(status);
                    }
                }
            }

            public void onTvInfoReceived(TvInfo info) {
                if (mListener != null) {
                    mListener.onTvInfoChanged(info);
                }
            }

            public void onAsyncUpdate(int caseId, int functionId,
                    TvInfo info) {
                // Log the update and notify listener
                if (isVerbosePiiLoggingEnabled()) {
                    Log.d(LOG_TAG, "Got async update " + caseId + " info: "
                            + info);
                } else {
                    Log.d(LOG_TAG, "Got async update.");
                }

                // Only case ids 0 and 1 reach the listener; other ids are only logged.
                switch (caseId) {
                    case 0:
                        // Fall-through
                    case 1: // TV info has changed
                        if (mListener != null) {
                            mListener.onTvInfoChanged(info);
                        }
                        break;
                }
            }

            public void onLockStatusReceived(LockStatus locks) {
                if (mListener != null) {
                    mListener.onLockStatusReceived(locks);
                }

            }

            public void onIpVodStatusReceived(IpVodUpdate update) {

                if (mListener != null) {
                    mListener.onIpVodStatusReceived(update);
                }

            }
        });
        mParser = parser;
    }

    /**
     * Receives control message from EchoLink, and parses results into text.
     */
    private void handleControlMessage(EchoWebEventsMessage message) {
        // The deadline is cleared before parsing, so any message from the box counts as a reply
        // even if it then fails to parse.
        resetCommandDeadline();

        try {
            // Parse message contents
            mParser.processResponse(message.getPayloadStream());
        } catch (XmlPullParserException e) {
            Log.d(LOG_TAG, "Parsing error in processing response.", e);
            // Getting a parse exception means the stream has become corrupted
            // somehow -- close the socket.
            closeSockets();
        } catch (IOException e) {
            Log.d(LOG_TAG, "IO Error in processing response.", e);
            // Getting an IO error means that the message could not be parsed.
            // Close the socket.
            closeSockets();
        }
    }

    /**
     * Call this when you are finished using the WebEventsClient. This includes
     * un-registering listeners, closing sockets and shutting down timers.
     */
    public void destroy() {
        mCaptionSocketManager.destroy();
        mControlSocketManager.destroy();
        stopTimer();
        // Stops the heartbeat, which otherwise loops for the life of the process.
        mThreadExecutor.shutdownNow();
        mListener = null; // make it release the reference immediately
    }

    /**
     * Stop the WebEventsClient's timer.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void updateCommandTimes(long commandDeadlineMs) {
        synchronized (mTimerLock) {
            mLastCommandMs = SystemClock.uptimeMillis();
            if (mCommandDeadlineMs == -1L) {
                // Only the first unanswered command sets the deadline, and later commands do not
                // push it back. A reply must therefore arrive within the timeout of the oldest
                // pending command. Example: a send at 1000 with a 3000 ms timeout gives deadline
                // 4000, and a second send at 2000 keeps 4000. Any received control message clears
                // it through resetCommandDeadline.
                mCommandDeadlineMs = mLastCommandMs + commandDeadlineMs;
            }
        }
    }

    private void resetCommandDeadline() {
        synchronized (mTimerLock) {
            mCommandDeadlineMs = -1L;
        }
    }

    /**
     * Set the IP address and port number to use for connecting to the device.
     */
    public void setConnectionAddresses(InetAddress deviceAddress,
            int devicePort) {
        boolean changed = false;
        if ((mDeviceAddress == null)
                || (mDeviceAddress.equals(deviceAddress) == false)) {
            mDeviceAddress = deviceAddress;
            changed = true;
        }

        if (mDevicePort != devicePort) {
            mDevicePort = devicePort;
            changed = true;
        }

        // A changed address triggers a reconnect only when a socket is already connected;
        // otherwise it is just stored for the next connection. mDevicePort starts at 0, so a port
        // of 0 alone is not seen as a change.
        if (changed
                && (mControlSocketManager.isConnected() || mCaptionSocketManager
                .isConnected())) {
            // Re-request control socket upnp location
            requestBoxConnection();
        }
    }

    /**
     * Sends a heartbeat to the box if the control socket is connected.
     */
    public void sendHeartbeatMessage() {
        try {
            if (mControlSocketManager.isConnected()) {
                byte[] messageData = mMessageFactory.getReceiverInfoMessage();
                sendWebEventsMessage(messageData, mShortTimeout);
            } else {
                // Disconnected somehow.
                Log.d(LOG_TAG, "No socket when sending heartbeat!");
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Closing box socket due to heartbeat send error.");
            // A failed heartbeat write closes both the control and caption sockets.
            closeSockets();
        }
    }

    /**
     * Sends a key code to the box as part of a remote control payload. Throws
     * IllegalStateException if we're unable to send a remote control payload.
     */
    public void sendKeyCode(RemoteControlCode key) throws IOException {
        ensureAwake();
        byte[] messageData = mMessageFactory.getRemoteControlMessage(key
                .getWireCommand());
        sendWebEventsMessage(messageData, mShortTimeout);
    }

    /**
     * Sends a channel change payload to the box. Throws IllegalStateException
     * if we're unable to send a channel change payload.
     */
    public void changeChannel(String channelNumber) throws IOException {
        ensureAwake();
        byte[] changeChannelMessage = mMessageFactory
                .getChannelChangeMessage(channelNumber);
        sendWebEventsMessage(changeChannelMessage, mShortTimeout);
    }

    /**
     * Sends a message to the box that instructs it to play the recording
     * associated with recordingId. Throws IllegalStateException if we're
     * unable to send a recording start payload.
     */
    public void playRecording(String recordingId) throws IOException {
        ensureAwake();
        byte[] startRecordingMessage = mMessageFactory.getPlayRecordingMessage(
                recordingId, true);
        sendWebEventsMessage(startRecordingMessage, mShortTimeout);
    }

    /**
     * Sends a message to the box that instructs it to retrieve its channel
     * list. Throws IllegalStateException if we're unable to send a channel
     * list retrieval payload.
     */
    public void getChannelList() throws IOException, IllegalStateException {
        byte[] channelListMessage = mMessageFactory.getChannelListMessage();
        sendWebEventsMessage(channelListMessage, mLongTimeout);
    }

    /**
     * Sends a message to the box that instructs it to retrieve its recording
     * list. Throws IllegalStateException if we're unable to send a recording
     * list retrieval payload.
     */
    public void getRecordingList() throws IOException, IllegalStateException {
        byte[] recordingListMessage = mMessageFactory.getListRecordingsMessage();
        sendWebEventsMessage(recordingListMessage, mLongTimeout);
    }

    /**
     * Sends a message to the box that instructs it to retrieve its list of
     * Free VOD titles. Throws IllegalStateException if we're unable to send an
     * FVOD list retrieval payload.
     */
    public void getFvodList() throws IOException, IllegalStateException {
        byte[] fvodQueryMessage = mMessageFactory.getFvodQueryMessage();
        sendWebEventsMessage(fvodQueryMessage, mLongTimeout);
    }

    /**
     * Sends a message to the TV, requesting a particular vod item be
     * purchased.
     *
     * @param programId The program ID of the vod item being purchased.
     * @param isFvod true for a Free VOD purchase, false for an IP VOD purchase.
     * @throws IllegalStateException if not connected to the device.
     * @throws IOException
     */
    public void purchaseVodItem(String programId, boolean isFvod,
            String pin) throws IOException, IllegalStateException {
        byte[] vodPurchaseMessage;
        if (isFvod) {
            vodPurchaseMessage = mMessageFactory.getFvodPurchaseMessage(
                    programId, pin);
        } else {
            vodPurchaseMessage = mMessageFactory.getIpVodPurchaseMessage(
                    programId, pin);
        }

        sendWebEventsMessage(vodPurchaseMessage, mLongTimeout);
    }

    public void queryUserLocks() throws IOException {
        byte[] lockQueryMessage = mMessageFactory.getUserLocksMessage();
        sendWebEventsMessage(lockQueryMessage, mLongTimeout);
    }

    public void createTimer(com.talralin.remote.dish.model.Timer timer) throws IOException {
        byte[] createTimerMessage = mMessageFactory
                .getCreateTimerMessage(timer);
        sendWebEventsMessage(createTimerMessage, mLongTimeout);
    }

    /**
     * Returns true if there is an open socket to the box, false otherwise.
     */
    public boolean isConnected() {
        return mControlSocketManager.isConnected();
    }

    /**
     * Returns true when connect() has been called but connect has not been
     * established
     */
    public boolean isConnecting() {
        return mControlSocketManager.isConnecting();
    }

    /**
     * Requests a box connection if the control socket is not connected.
     */
    public void ensureConnected() throws IOException {
        if (!mControlSocketManager.isConnected()) {
            // Attempt to open the socket if it was closed.
            Log.d(LOG_TAG, "Requesting box connection b/c" +
                    " socket manager  was not connected.");
            requestBoxConnection();
        }
    }

    /**
     * Returns true if the box has been sent a wakeup payload in the last
     * WAKEUP_INTERVAL milliseconds, false otherwise.
     */
    private boolean boxIsAwake() {
        // -1 means no wakeup since the last close. Example: a wakeup at uptime 100000 counts as
        // awake until 159999.
        return mLastWakeupUptimeMs >= 0
                && SystemClock.uptimeMillis() - mLastWakeupUptimeMs < WAKEUP_INTERVAL;
    }

    /**
     * Sends a wakeup payload to the box if none was sent in the last
     * WAKEUP_INTERVAL milliseconds, requesting a connection first if needed.
     */
    public void ensureAwake() throws IOException {
        if (!boxIsAwake()) {
            // The wakeup time is recorded before connecting and sending, so a failed send still
            // suppresses another wakeup for WAKEUP_INTERVAL. It is cleared to -1 only when the
            // control socket closes. If the socket is not yet connected when the wakeup is sent,
            // sendWebEventsMessage throws IllegalStateException.
            mLastWakeupUptimeMs = SystemClock.uptimeMillis();
            ensureConnected();
            byte[] messageData = mMessageFactory.getWakeupMessage();
            sendWebEventsMessage(messageData, mLongTimeout);
        }
    }

    public void requestTvInfo() throws IOException {
        byte[] tvInfoRequestData = mMessageFactory.getRequestTvInfoMessage();
        sendWebEventsMessage(tvInfoRequestData, mShortTimeout);
    }

    /**
     * Sends a WebEvents payload. Wraps it in a TCP message, and writes it to
     * the control socket on a separate thread. Throws IllegalStateException if
     * there is no open socket connection. The heartbeat closes the sockets if
     * no reply arrives before the given timeout.
     */
    private void sendWebEventsMessage(byte[] xmlData, final long timeout)
            throws IOException {
        // Update the command times. These are used by the heartbeat to detect
        // a dead socket.
        updateCommandTimes(timeout);

        // The command times were updated before this check, so a call that throws here still arms
        // the reply deadline. The heartbeat enforces it only while the control socket reports
        // connected.
        if (!mControlSocketManager.isConnected()) {
            throw new IllegalStateException("Not connected to device.");
        }

        final EchoWebEventsMessage message = new EchoWebEventsMessage(
                mReceiverId,
                13,
                CREATOR_ID_TV1, xmlData);

        // Each message is written on the single control work queue, so this method returns before
        // the bytes are sent and messages go out in call order. The writer takes the client's lock,
        // so one message's header and XML are not split by another's. Write failures never reach
        // the caller. A SocketException closes both sockets; other IOExceptions are only printed.
        Runnable t = new Runnable() {
            public void run() {
                // Send the message
                try {
                    synchronized (WebEventsClient.this) {
                        OutputStream stream = mControlSocketManager
                                .getOutputStream();
                        message.serializeToOutputStream(stream);
                        stream.flush();
                    }
                } catch (SocketException e) {
                    closeSockets();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mControlWorkQueue.submit(t);
    }

    /**
     * Returns the http Uri for the given device address, port and path.
     */
    private Uri getDeviceUri(InetAddress deviceAddress, int port,
            String deviceSubPath) {

        // mDeviceAddress must be set through setConnectionAddresses before any request builds a
        // URI from it.
        Uri uri = Uri.parse("http://"
                + deviceAddress.getHostAddress()
                + ":"
                + port
                + deviceSubPath);

        return uri;

    }

    /**
     * Sends a control channel connection request to the box as a SOAP
     * message.
     */
    private void sendConnectionRequestMessage(
            SocketManager socketManager, Uri boxUri,
            int clientPort) throws IOException {

        byte[] message = mMessageFactory.getControlRequestMessage(clientPort,
                mControlUseSsl);

        sendXmlHttpMessage(
                socketManager,
                boxUri,
                message,
                "\"urn:schemas-echostar-com:service:EchoWebEvents:1#Connection_Request\"");
    }

    /**
     * Synchronously sends a caption request message and blocks until it gets a
     * reply from the local EchoLink device.
     *
     * @param port Local port that the device should use for the caption
     *             connection.
     * @return the HTTP status code from the caption connection request.
     */
    private int sendCaptionRequestMessage(SocketManager socketManager,
            Uri boxUri, int port) throws IOException {

        byte[] message = mMessageFactory.getCaptionRequestMessage(port,
                mCaptionUseSsl);

        HttpResponse response = sendXmlHttpMessage(
                socketManager,
                boxUri,
                message,
                "\"urn:schemas-echostar-com:service:EchoCaption:1#Connection_Request\"");

        // CODE_NO_RESPONSE is -1 when no response came back, so it never equals an HTTP status
        // code.
        return response != null ? response.getStatusLine().getStatusCode()
                : CODE_NO_RESPONSE;
    }

    private void sendSystemInformationRequestMessage() throws IOException {
        byte[] message = mMessageFactory.getSystemInformationMessage();
        Uri deviceUri = getDeviceUri(mDeviceAddress, mDevicePort,
                "/upnp/control/EchoWebEvents1");
        HttpResponse response = sendXmlHttpMessage(
                null, // SOAP call -- does not open TCP sockets.
                deviceUri,
                message,
                "\"urn:schemas-echostar-com:service:EchoWebEvents:1#System_Information\"");

        // A null response means sendXmlHttpMessage has already notified the listener. No socket is
        // closed, because none was passed.
        if (response == null) {
            Log.w(LOG_TAG, "System information request failed.");
        } else {
            String content = EntityUtils.toString(response
                    .getEntity());

            try {
                SystemInformation systemInformation = SoapMessageParser
                        .parseSystemInformation(content);

                // A missing receiver id falls back to the default, so outgoing messages always
                // carry a non-null id.
                if (systemInformation.getReceiverId() != null) {
                    mReceiverId = systemInformation.getReceiverId();
                } else {
                    mReceiverId = DEFAULT_RECEIVER_ID;
                }

                mSoftwareVersion = systemInformation.getSoftwareVersion();
                mEventLogger.onSoftwareVersion(mSoftwareVersion);
            } catch (ParseException e) {
                Log.d(LOG_TAG, "Parse exception when getting system information.", e);
            } catch (XmlPullParserException e) {
                Log.d(LOG_TAG, "XML Parse exception when getting system information.", e);
            }
        }
    }

    /**
     * Posts a SOAP message to the box and returns the response, or null if the
     * request could not be sent. On any error, closes the given socket
     * manager's socket and notifies the listener.
     */
    private HttpResponse sendXmlHttpMessage(
            SocketManager socketManager, Uri boxUri, byte[] message,
            String soapAction) {
        ErrorCode errorCode = null;
        HttpResponse response = null;

        // ClientProtocolException and SocketException are both IOException subclasses, so they
        // must be caught before the general IOException clause. A non-200 response is still
        // returned, so callers can read its status. 500 maps to INTERNAL_ERROR and any other
        // status to UNKNOWN.
        try {
            // Send the message
            response = postSoapMessage(boxUri, soapAction, message,
                    UPNP_REQUEST_TIMEOUT_MS);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {

                if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {

                    errorCode = ErrorCode.INTERNAL_ERROR;
                } else {

                    errorCode = ErrorCode.UNKNOWN;
                }
            }

        } catch (ClientProtocolException e) {
            Log.d(LOG_TAG, "Error occurred when sending http message.", e);

            errorCode = ErrorCode.UNKNOWN;
        } catch (SocketException e) {
            Log.d(LOG_TAG, "Error occurred when sending http message.", e);

            errorCode = ErrorCode.NOT_FOUND;
        } catch (IOException e) {
            Log.d(LOG_TAG, "Error occurred when sending http message.", e);
            errorCode = ErrorCode.UNKNOWN;
        }

        // On any error, the given socket, if one was passed, is closed and the listener notified
        // before the body is logged. Reading the body uses the content-length header. Any failure
        // while reading, such as a missing header, is caught and only logged.
        if (errorCode != null) {

            Log.w(LOG_TAG, "Closing box socket due to error code: "
                    + errorCode);

            if (socketManager != null) {
                socketManager.closeBoxSocket();
            }
            if (mListener != null) {
                mListener.onDeviceError(errorCode);
            }

            try {
                InputStream is = response.getEntity().getContent();
                int length = Integer.parseInt(response.getFirstHeader(
                        "content-length").getValue());
                byte[] data = new byte[length];
                is.read(data);
                String body = new String(data);
                Log.w(LOG_TAG, "Error response from dish: " + body);
            } catch (Exception e) {

                Log.e(LOG_TAG, "Failed to get response content: " + e);
            }
        }

        return response;
    }

    public static HttpResponse postSoapMessage(Uri url, String soapAction,
            byte[] data, int timeoutMs) throws ClientProtocolException,
            IOException {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("SOAPACTION", soapAction));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toString());
        // A length of -1 marks the entity length as unknown to HttpClient.
        httpPost.setEntity(new InputStreamEntity(new ByteArrayInputStream(data),
                -1L));

        if (headers != null) {
            for (Header header : headers) {
                httpPost.addHeader(header);
            }
        }
        httpPost.addHeader("Content-type", "text/xml");
        // These parameters bound establishing the connection and waiting for the response.
        httpPost.getParams().setIntParameter("http.connection.timeout",
                timeoutMs);
        httpPost.getParams().setIntParameter("http.socket.timeout",
                timeoutMs);
        return httpClient.execute(httpPost);
    }

    /**
     * Decodes the content of caption messages into strings and calls the
     * onCaptionReceived() callback for each. Does nothing if the message's
     * creator id is not 0.
     */
    private void handleCaptionMessage(EchoWebEventsMessage message) {
        try {
            int creatorId = message.getCreatorId();
            // 0 is the same value as CREATOR_ID_TV1. Messages with any other creator id are
            // dropped without logging.
            if (creatorId == 0) {
                List<String> updates = mCaptionParser
                        .decodeCaption(message
                                .getPayloadStream());
                if (mListener != null) {
                    for (String caption : updates) {
                        mListener.onCaptionReceived(caption);
                    }
                }
            }
        } catch (IOException e) {

            Log.d(LOG_TAG, "Fail to decode caption", e);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    class ControlListener implements SocketManager.Listener {

        private Runnable mOnClosedRunnable = new Runnable() {
            public void run() {
                mEventLogger.onConnectionStatusChange(false);
                // Clearing the wakeup time makes the first command after a reconnect send a wakeup
                // before it.
                mLastWakeupUptimeMs = -1L;
                if (mListener != null) {
                    mListener.onDisconnected();
                }
            }
        };

        private Runnable mOnClosingRunnable = new Runnable() {
            public void run() {
                resetCommandDeadline();
            }
        };

        private Runnable mOnConnectedRunnable = new Runnable() {
            public void run() {
                mEventLogger.onConnectionStatusChange(true);
                // Clears any deadline left from the previous connection, so the heartbeat does not
                // close the new one over an old unanswered command.
                resetCommandDeadline();

                // System information is requested only while no software version is known. Once
                // one has been stored, later reconnects skip the request.
                if (TextUtils.isEmpty(mSoftwareVersion)) {
                    requestSystemInformation();
                }

                if (mListener != null) {
                    mListener.onConnected();
                }
            }
        };

        public void onClosed() {

            mControlWorkQueue.submit(mOnClosedRunnable);
        }

        public void onClosing() {

            mControlWorkQueue.submit(mOnClosingRunnable);
        }

        public void onConnected() {

            mControlWorkQueue.submit(mOnConnectedRunnable);
        }

        public void onReceiveMessage(final EchoWebEventsMessage message) {

            // Every control callback except onError is queued on the single-thread work queue.
            // Close, connect and message handling therefore run one at a time, in the order the
            // socket manager reported them.
            mControlWorkQueue.submit(new Runnable() {
                public void run() {
                    handleControlMessage(message);
                }
            });
        }

        public void onOpened(final int port) {
            mControlWorkQueue.submit(new Runnable() {
                public void run() {
                    // Send a connection request message to the box. Throttle
                    // the message if we've already sent one recently.

                    if (mLastControlRequestMs != -1L
                            && SystemClock.uptimeMillis()
                            - mLastControlRequestMs < UPNP_REQUEST_TIMEOUT_MS) {
                        Log.d(LOG_TAG, "Not sending connection request message due to "
                                + "throttle.");
                    } else {
                        // As with captions, the timestamp is set before sending, so a failed
                        // request still blocks another one for UPNP_REQUEST_TIMEOUT_MS.
                        mLastControlRequestMs = SystemClock.uptimeMillis();
                        try {

                            Log.d(LOG_TAG, "Sending connection request message.");

                            sendConnectionRequestMessage(mControlSocketManager,
                                    getDeviceUri(mDeviceAddress, mDevicePort,
                                            "/upnp/control/EchoWebEvents1"), port);
                        } catch (IOException e) {
                            // Only the control socket is closed here; the caption socket is left
                            // as it is.
                            mControlSocketManager.closeBoxSocket();
                        }

                    }
                }
            });
        }

        /**
         * Errors are not queued; the listener is called directly on the reporting thread.
         */
        public void onError(Exception e) {
            if (mListener != null) {
                mListener.onDeviceError(ErrorCode.SOCKET_ERROR);
            }
        }
    }

    /**
     * Maintains heartbeat with Echolink device. Verifies the client hears back
     * within a reasonable amount of time. If no reply within 'timeout', it
     * closes the sockets.
     */
    private class Heartbeat implements Runnable {

        public void run() {

            // The loop runs until destroy() interrupts it. Each pass either sleeps or sends one
            // heartbeat.
            while (!Thread.currentThread().isInterrupted()) {
                // Heartbeats and timeouts are tracked for each message sent
                // within the control socket; server response should be within
                // timeout period.
                loopOnce();
            }
        }

        private void loopOnce() {
            // If the local hasn't sent a heartbeat message after the time
            // threshold has elapsed, send a heartbeat message.
            //
            // If no response is received from EchoLink within the timeout
            // period, close the sockets.
            //
            // If response is received within the timeout period,
            // do not close the socket.
            boolean socketIsOpen = WebEventsClient.this.isConnected();
            if (!socketIsOpen) { // If a connection is not open
                // Wait for a timeout.
                sleepThread(mShortTimeout);
            } else {
                long now = SystemClock.uptimeMillis();
                long deadline = 0;
                long lastCommandMs = 0;
                synchronized (mTimerLock) {
                    deadline = mCommandDeadlineMs;
                    lastCommandMs = mLastCommandMs;
                }

                if (deadline != -1) { // -1 means no outstanding message
                    // The comparison is strict, so at exactly the deadline the loop sleeps 0 ms
                    // and checks again. Closing the sockets does not clear the deadline itself.
                    // The control onClosing callback does that through the work queue, and until
                    // then this branch keeps sleeping the short timeout.
                    if (now > deadline) {
                        // Deadline has expired and the client has not received
                        // a reply -- this socket is dead. Close it.
                        closeSockets();
                        sleepThread(mShortTimeout);
                    } else {
                        // Sleep until deadline time
                        long sleepAmount = deadline - now;
                        sleepThread(sleepAmount);
                    }
                } else {
                    long nextPingMs;
                    synchronized (mTimerLock) {

                        // If no command has been sent yet, the next ping is set to now plus
                        // HEARTBEAT_INTERVAL, which is always later than now, so the loop only
                        // sleeps. The first heartbeat goes out only after some command has set
                        // mLastCommandMs. Example: a last command at uptime 10000 makes a ping due
                        // at 70000.
                        if (lastCommandMs == -1) {

                            mNextPingMs = now + HEARTBEAT_INTERVAL;
                        } else {

                            mNextPingMs = lastCommandMs + HEARTBEAT_INTERVAL;
                        }
                        nextPingMs = mNextPingMs;
                    }
                    if (nextPingMs <= now) {
                        // This goes through sendWebEventsMessage, which records the command time
                        // and arms a deadline. The next pass therefore waits for the reply, and
                        // the following ping falls HEARTBEAT_INTERVAL after this one.
                        sendHeartbeatMessage();

                    } else {
                        sleepThread(mShortTimeout);
                    }
                }
            }
        }

        /**
         * Pauses for the specified number of milliseconds.
         *
         * @param timeout Number of milliseconds to sleep.
         */
        private void sleepThread(long timeout) {
            SystemClock.sleep(timeout);
        }
    }

    /**
     * Callbacks arrive on background threads. Control socket events are serialized on one
     * work-queue thread; caption events and onDeviceError come from whichever thread reports them.
     */
    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onTvInfoChanged(TvInfo currentTvInfo);

        void onNewStatus(EventStatus status);

        void onChannelListUpdated(List<Channel> channels);

        void onFvodListReceived(List<FvodItem> vodList);

        void onCaptionReceived(String text);

        void onDeviceError(ErrorCode code);

        boolean isCaptionActive();

        void onLockStatusReceived(LockStatus locks);

        void onRecordingListUpdated(List<Recording> recordingList);

        void onRecordingsAdded(List<Recording> recordings);

        void onRecordingsDeleted(List<Recording> recordings);

        void onIpVodStatusReceived(IpVodUpdate update);
    }
}
