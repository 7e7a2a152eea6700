/*
 * Holds package-private constants for the web-events protocol: SOAPAction header values and
 * control paths, XML element names, numeric event IDs, action codes and bit flags. The private
 * constructor and the static finals mean the class is never instantiated. Several constants share
 * one string value, such as "svc_name", "duration", "channel", "data_type", "start_time", "upid"
 * and "event_name", so changing one of them leaves the others untouched, and a search by value is
 * needed to find every use of an element name.
 */
package com.talralin.remote.dish.webevents;

/**
 * Internal details that don't belong in the public API.
 */
final class WebEvents {

    private WebEvents() { }

    // String constants for SOAPAction.
    static final String CAPTION_SOAPACTION = "\"urn:schemas-echostar-com:service:EchoCaption:1#Connection_Request\"";
    /**
     * The double quotes are part of each value, because a SOAPAction header carries its URI as a
     * quoted string.
     */
    static final String CONTROL_SOAPACTION = "\"urn:schemas-echostar-com:service:EchoWebEvents:1#Connection_Request\"";
    static final String SYSTEM_INFORMATION_SOAPACTION = "\"urn:schemas-echostar-com:service:EchoWebEvents:1#System_Information\"";

    /**
     * Control paths that pair with the caption and web-events SOAPActions above.
     */
    static final String CAPTION_MESSAGE_DESTINATION = "/upnp/control/EchoCaption1";
    static final String CONTROL_MESSAGE_DESTINATION = "/upnp/control/EchoWebEvents1";

    /**
     * The IPv4 wildcard address, meaning any local interface.
     */
    static final String DEFAULT_ADDRESS = "0.0.0.0";

    static final int XML_VERSION = 13;

    // Recording/playback
    static final String DVR_LIST = "1";
    static final String ALL_RECORDINGS = "0";

    // Channel/Program list
    static final String CHANNEL_LIST = "3";
    /**
     * 3 is the bitwise OR of OFF_AIR_ONLY (2) and SATELLITE_ONLY (1), so the three values form a
     * two-bit set where ALL_CHANNELS has both bits.
     */
    static final int ALL_CHANNELS = 3;

    static final int OFF_AIR_ONLY = 2;
    static final int SATELLITE_ONLY = 1;

    /**
     * All four share length and prefix, so String.compareTo orders them by their number, with GL06
     * lowest and GL09 highest.
     */
    static final String VERSION_GL06 = "GL06";
    static final String VERSION_GL07 = "GL07";
    static final String VERSION_GL08 = "GL08";
    static final String VERSION_GL09 = "GL09";

    /**
     * TV1 and TV2 are zero-based, and FRONT_PANEL (255) lies outside that range.
     */
    static final int TV1 = 0;
    static final int TV2 = 1;
    static final int FRONT_PANEL = 0xff;

    // AV information.
    static final String AV_INFO = "av_info";
    static final String AV_MODE = "av_mode";
    static final String AV_TYPE = "av_type";

    /**
     * Mode values start at 1 with NONE first, unlike the AV_TYPE values further down.
     */
    static final int AV_MODE_NONE = 1;
    static final int AV_MODE_FULLSCREEN = 2;
    static final int AV_MODE_PARTIAL = 3;


    static final int CASE_ID_GENERIC_UI_STATE_CHANGE = 0; // Generic user action initiated UI transition.
    static final int CASE_ID_CHANNEL_CHANGED = 1; //  Channel change notifications only.

    static final int COMMAND_ADD = 8;

    /**
     * Timer element names; TIMER_PROGRAM_ID equals UPID, TIMER_CHANNEL_NAME equals SERVICE_NAME,
     * and TIMER_CHANNEL equals CHANNEL.
     */
    static final String TIMER_TYPE = "tm_type";
    static final String TIMER_DURATION = "duration";
    static final String TIMER_FREQUENCY = "frequency";
    static final String TIMER_START = "start_time";
    static final String TIMER_PROGRAM_ID = "upid";
    static final String TIMER_EVENT_NAME = "event_name";
    static final String TIMER_EVENT_COUNT = "event_cnt";
    static final String TIMER_PRIORITY = "priority";
    static final String TIMER_PERIOD = "tm_period";
    static final String TIMER_ATTRIBUTES = "tm_attr";
    static final String TIMER_MIN_EARLY = "min_early";
    static final String TIMER_MIN_LATE = "min_late";
    static final String TIMER_CHANNEL = "channel";
    static final String TIMER_CHANNEL_NAME = "svc_name";
    static final String TIMER_ETIMER = "etimer";
    static final String TIMER_DAILY_TIMER = "d_timer";
    static final String TIMER_DAILY_TIMER_ID = "dtimer_id";
    static final String TIMER_GLOBAL_TIMER = "g_timer";
    static final String TIMER_DATA_TYPE = "data_type";
    static final String TIMER_GLOBAL_TIMER_ID = "gtimer_id";
    /**
     * The value written under TIMER_DATA_TYPE for a global timer; PPV and lock records use the
     * same "data_type" element with their own value sets.
     */
    static final int TIMER_GLOBAL_TIMER_DATA_TYPE = 0;
    static final String TIMER_CREATOR = "creator";


    static final int TIMER_DEFAULT_ATTRIBUTES = 24;
    static final int TIMER_DVR = 3;

    static final String VOD_TITLE = "title";
    static final String VOD_ASYNC_UPDATE_TYPE = "async_update_type";

    static final String RESPONSE_TV_INFO = "re_tv_info";

    static final String CHAN_NUM = "chan_num";

    // Program/Recording information.
    static final String PROGRAM_ID = "pgm_id";
    static final String UPID = "upid";
    static final String EVENT_LIST = "re_event_info_list";
    static final String PVR_LIST = "pvr_list";
    static final String PVR_ATTRIBUTES = "pvr_attrib";
    /**
     * SERVICE_NAME and RECORDING_CALLSIGN hold the same string, and RECORDING_CHANNEL equals
     * CHANNEL, so each pair names one element.
     */
    static final String SERVICE_NAME = "svc_name";
    static final String RECORDING_CHANNEL = "channel";
    static final String RECORDING_CALLSIGN = "svc_name";
    static final String DURATION = "duration";

    // PPV purchase.
    static final String PPV_PURCHASE_INFO = "epurch_info";
    static final String PPV_PASSWORD = "passwd";
    static final String PPV_EVENT_ID = "event_id";
    /**
     * PPV_START_TIME and PPV_DURATION reuse the strings of TIMER_START and TIMER_DURATION.
     */
    static final String PPV_START_TIME = "start_time";
    static final String PPV_DURATION = "duration";

    static final String PVR_RECORD = "pvr_record";
    static final String RECORDING_TIME = "rec_time";

    static final String SERVICE_ATTRIBUTES = "attrib";

    static final String ASYNC_UPDATE = "re_stb_async_update";
    static final String EVENT_NAME = "event_name";
    static final String SERVICE = "svc";
    static final String PERCENT = "percent";
    
    // Playback start/resume actions.
    static final String ACTION_PLAYBACK_RESUME = "6";
    static final String ACTION_PLAYBACK_START = "5";

    static final String FILE_TYPE = "file_type";
    static final String MAJOR = "major";
    static final String MINOR = "minor";

    static final String REQUEST_PACKET = "req_pack";
    static final String READY_VIEW = "ready_view";
    static final String SOFTWARE_VERSION = "Software_Version";
    static final String RECEIVER_ID = "Receiver_ID";
    static final String CASE_ID = "case_id";

    // State change information.
    static final String STATE_CHANGE = "ui_state_change_auto";
    static final String CHANNEL = "channel";

    // For download service.
    static final String DOWNLOAD_EVENT_STATUS = "dwnld_event_status";
    static final String DOWNLOAD_ID = "dwnld_id";

    static final String DESCRIPTION = "ext_info";

    // Actions
    static final String ACTION_READ_ONLY = "0"; // Read only.
    /**
     * Action codes are kept as strings, "0" to "4", unlike the int event IDs below.
     */
    static final String ACTION_CREATE = "1";
    static final String ACTION_MODIFY = "2";
    static final String ACTION_REMOVE = "3";
    static final String ACTION_QUERY = "4";

    // Event IDs
    static final int ESTATUS = 0; // Status event.
    /**
     * The int IDs fill 64 to 74 without gaps but are listed out of order: ETIMER 64, ESERVICE 65,
     * DVR_EITEM 66 and so on up to PPV_QUERY 74, so check the whole class before adding a value.
     */
    static final int ESERVICE = 65; // Service event.
    static final int ETIMER = 64; // Timer event.
    static final int EFAVORITES = 67; // Favorites event.
    static final int ERCVR_INFO = 71; // Receiver info event.
    static final int ERCVR_LOCK = 72; // Receiver lock event.
    static final int ETV_INFO = 73; // TV info event.
    static final int EREMOTE = 68; // Remote event.
    static final int EVIEWER_HISTORY = 70; // Viewer history event.
    static final int DVR_EITEM = 66; // DVR Recording Event
    static final int LOCK_COMMAND = 14;
    /**
     * ETYPE has the same numeric value as SVC_DIGITAL_OFFAIR (1048576); the two sit in different
     * groups, so compare a value only against its own group.
     */
    static final int ETYPE = 0x100000; // Type event.

    static final int CMDCAT = 0x4; // Command category.
    static final String COMMAND = "cmd";
    static final int ECHANNEL = 69; // Channel event.

    static final String STATUS_LIST = "estatus_list";
    static final String STATUS_ESTATUS = "estatus";
    static final String STATUS_EVENT_ID = "event_id";
    static final String STATUS_EVENT_STATUS = "event_status";
    /**
     * STATUS_GTIMER_ID holds the same string as TIMER_GLOBAL_TIMER_ID.
     */
    static final String STATUS_GTIMER_ID = "gtimer_id";
    static final String STATUS_CA_RESPONSE = "ca_response";
    static final int STATUS_OK = 1;
    static final int PPV_QUERY = 74; // TV info ppv query.


    static final String PPV_DATA_TYPE = "data_type";
    /**
     * Values for PPV_DATA_TYPE: 0 is PPV, 1 is FVOD and 2 is IPVOD, a different set from the 0
     * used for lock and timer records.
     */
    static final int PPV_DATA_TYPE_FVOD = 1;
    static final int PPV_DATA_TYPE_PPV = 0;
    static final int PPV_DATA_TYPE_IPVOD = 2;

    static final String LOCK_DATA_TYPE = "data_type";

    // Service attribute flags.
    static final int SVC_NOT_AUTHORIZED = 32;
    /**
     * Each flag is one power of two, from 32 (bit 5) to 1048576 (bit 20), so the flags combine
     * with | and are tested with &; a service both locked and HD has 128 | 1024 = 1152.
     */
    static final int SVC_HIDDEN = 64;
    static final int SVC_LOCKED = 128;
    static final int SVC_ADULT = 512;
    static final int SVC_PPV = 256;
    static final int SVC_HD = 1024;
    static final int SVC_UPGRADABLE = 16384;
    static final int SVC_MAPPED_DOWN = 32768;
    static final int SVC_DIGITAL_OFFAIR = 1048576;

    static final String PPV_EVENT_NAME = "event_name";
    static final String PPV_EVENT_INFO = "event_info";
    static final String PPV_EXTENDED_INFO = "ext_info";
    /**
     * AV_TYPE_NONE is 4 while live is 0, so a zero AV type means live video, not none.
     */
    static final int AV_TYPE_NONE = 4;
    static final int AV_TYPE_LIVE = 0;
    static final int AV_TYPE_PLAYBACK = 1;
    static final int AV_TYPE_RECORDING_CURRENT = 2;
    static final int AV_TYPE_DELAY_CURRENT = 3;
    static final String PPV_EVENT_ATTRIBUTES = "event_attribs";
    static final String PPV_SVC_AUTHORIZED = "svc_authorized";
    static final String PPV_COST = "ppv_cost";
    static final String PPV_EVENT_START = "event_start";
    static final String PPV_EVENT_END = "event_end";
    static final String PPV_TM_PERIOD = "tm_period";
    /**
     * Aliases PROGRAM_ID, so FVOD data uses the same "pgm_id" element as programs.
     */
    static final String PPV_FVOD_PROGRAM_ID = PROGRAM_ID;
    static final String PPV_FVOD_DATA = "fvod_data";

    // Lock xml element names.
    static final String PPV_LOCK = "ppv_lock";
    static final String HIDE_ADULT_LOCK = "hide_adult_lock";
    static final String MPAA_LOCK = "mpaa_lock";
    static final String EXTENDED_RATINGS_LOCK = "ext_lock";
    static final String FRONT_PANEL_LOCK = "fp_lock";
    static final String RECEIVER_LOCK = "re_rcvr_lock";
    static final String SYSTEM_LOCK = "sys_lock";
    static final String LOCK_ELOCK = "elock";
    static final String LOCK_GENERAL = "general_lock";
    static final String HIDE_LOCKED_CHANNELS = "hide_locked_channels";

    /**
     * Value paired with LOCK_DATA_TYPE for a general lock record.
     */
    static final int LOCK_TYPE_GENERAL = 0;

    static final String PPV_IPVOD_DATA = "ipvod_data";
    static final String IPVOD_ASYNC_UPDATE = "ipvod_async_update";
    static final String RECORD_GROUP_ADDED = "re_pvr_rec_grp";
    static final String RECORD_GROUP_REMOVED = "re_pvr_id_grp";

    // State change sources.
    static final int STATE_CHANGE_USER = 0;
    static final int STATE_CHANGE_TIMER = 1;

    static final String FORCE_UI = "force_ui";
}
