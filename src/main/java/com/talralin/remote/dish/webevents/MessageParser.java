/*
 * Parses XML messages from the receiver into model objects and passes each result to one
 * registered listener. processResponse reads start tags until it reaches a recognised message tag
 * (remembering any earlier cmd value), hands the same pull parser to one handler, and then
 * returns. Each handler keeps reading from that parser, builds its list or object, and reports it
 * through the matching Listener callback. For channel lists, a visible number is derived from
 * attribute bits, and an HD entry is kept over an SD entry with the same number. Handlers skip
 * notification when no listener is set, so setListener should be called before processResponse.
 */
package com.talralin.remote.dish.webevents;

import android.text.TextUtils;

import com.talralin.remote.dish.model.Channel;
import com.talralin.remote.dish.model.EventStatus;
import com.talralin.remote.dish.model.FvodItem;
import com.talralin.remote.dish.model.IpVodUpdate;
import com.talralin.remote.dish.model.LockStatus;
import com.talralin.remote.dish.model.Recording;
import com.talralin.remote.dish.model.TvInfo;
import com.talralin.remote.dish.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The only state is the listener reference. Every other value lives in locals of a single
 * processResponse call, so nothing carries over from one parsed message to the next.
 */
final class MessageParser {
    /**
     * Receiver channel numbers with all of these bits set are HD push
     * channels. The visible number is kept in the low 11 bits.
     */
    private static final int HD_PUSH_CHANNEL_MASK = 0xB800;
    /**
     * Receiver numbers at or above this value get an empty visible number unless the channel name
     * equals SIRIUS_CHANNEL_NAME. The empty number then makes isValidChannel drop the channel.
     */
    private static final int MAX_VISIBLE_CHANNEL_NUMBER = 1000;
    /**
     * Compared with String.equals against the svc_name text, so the match is exact and
     * case-sensitive.
     */
    private static final String SIRIUS_CHANNEL_NAME = "SIRI";
    
    /**
     * Callbacks run synchronously on the thread that calls processResponse, while the parser is
     * still open. Each processed message produces at most one callback.
     */
    public interface Listener {
        void onStatusListReceived(List<EventStatus> events);
        void onFvodListReceived(List<FvodItem> fvodItems);
        void onChannelListReceived(List<Channel> channels);

        /**
         * Called with a complete recording list. The list may be empty.
         */
        void onRecordingListReceived(List<Recording> recordings);
        /**
         * Receives the de-duplicated recordings from a re_pvr_rec_grp message, but only when a cmd
         * tag with value 8 came earlier in the same document.
         */
        void onRecordingsAdded(List<Recording> recordings);
        /**
         * Each Recording here has only its id set, taken from a pgm_id tag.
         */
        void onRecordingsDeleted(List<Recording> recordings);
        void onTvInfoReceived(TvInfo tvInfo);
        /**
         * caseId is -1 when no case_id tag was read, and tvInfo is null when no av_info node
         * appeared before the document ended.
         */
        void onAsyncUpdate(int caseId, int popupNumber, TvInfo tvInfo);
        void onLockStatusReceived(LockStatus lockStatus);
        void onIpVodStatusReceived(IpVodUpdate ipVodUpdate);
    }

    /**
     * May be null: every handler checks it before reporting, so parsing still runs when no
     * listener is set.
     */
    private Listener mListener;

    /**
     * Dispatches on the first recognised tag, and that handler usually reads on to the end of the
     * stream. A non-numeric cmd value throws NumberFormatException out of this method, as do
     * unguarded numeric fields inside the handlers.
     */
    void processResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace processing on, getName returns the local name, so tags match whether or
        // not they carry a prefix.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(in, "UTF-8");
        
        // Stays -1 until a cmd tag is read. Only the re_pvr_rec_grp branch checks it, so the cmd
        // tag must come before that message tag to have any effect.
        int cmd = -1;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("cmd".equals(tag)) {
                // The command number comes before the message tag; keep looking for that.
                cmd = Integer.parseInt(parser.nextText());
                continue;
            } else if ("file_type".equals(tag)) {
                // Channels and recordings come back in same XML tags, so if we
                // found the file_type tag then it is either a channel list or a
                // recording list.
                String fileType = parser.nextText();
                // For example, file_type "3" sends the rest of the document to getChannels and "1"
                // sends it to getRecordings as a full list. Any other value, such as "2", keeps
                // the outer scan going.
                if ("3".equals(fileType)) {
                    // file_type of 3 === channel list
                    getChannels(parser);
                } else if ("1".equals(fileType)) {
                    // file_type of 1 === recording list
                    getRecordings(parser, true);
                } else {
                    // unknown file type, keep looking
                    continue;
                }
            } else if ("estatus_list".equals(tag)) {
                getStatusList(parser);
            } else if ("re_event_info_list".equals(tag)) {
                getFvodEventList(parser);
            } else if ("re_tv_info".equals(tag)) {
                getTvInfo(parser);
            } else if ("re_stb_async_update".equals(tag)) {
                getAsyncUpdate(parser);
            } else if ("re_rcvr_lock".equals(tag)) {
                parseReceiverLock(parser);
            } else if ("ipvod_async_update".equals(tag)) {
                parseIpVodUpdate(parser);
            } else if ("re_pvr_rec_grp".equals(tag) && cmd == 8) {
                // A re_pvr_rec_grp tag seen while cmd is anything other than 8 falls through to
                // the final else, and scanning continues.
                getRecordings(parser, false);
            } else if ("re_pvr_id_grp".equals(tag)) {
                getDeletedProgramIds(parser);
            } else {
                continue;
            }
            
            // Only the first recognised message tag is handled; once it has
            // been parsed we are done.
            return;
        }
    }
    
    /**
     * Reads to the end of the document, creating a Channel at each svc start tag and filling it
     * from child tags. Derived fields are set at the svc end tag. Because results are keyed by
     * visible number in a HashMap, the list passed to the listener follows map iteration order,
     * not document order.
     */
    private void getChannels(XmlPullParser parser) throws IOException, XmlPullParserException {
        HashMap<String, Channel> map = new HashMap<String, Channel>();
        Channel currentChannel = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("svc".equals(tag)) {
                    currentChannel = new Channel();
                } else if ("channel".equals(tag)) {
                    // Integer.valueOf is unboxed into an int here; non-numeric text throws
                    // NumberFormatException.
                    int number = Integer.valueOf(parser.nextText());
                    currentChannel.setChannelNumber(number);
                } else if ("attrib".equals(tag)) {
                    int attribs = Integer.parseInt(parser.nextText());
                    currentChannel.setAttributes(attribs);
                } else if ("svc_name".equals(tag)) {
                    currentChannel.setChannelName(parser.nextText());
                } else if ("major".equals(tag)) {
                    currentChannel.setMajorString(parser.nextText().trim());
                } else if ("minor".equals(tag)) {
                    currentChannel.setMinorString(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("svc".equals(tag)) {
                    int attribs = currentChannel.getAttributes();
                    // Bit 0x400 marks HD. A channel with 0x100000 set and 0x8000 clear is marked
                    // as a manual local channel. For example, attributes 0x100400 give HD and
                    // manual local, while 0x108400 give HD only.
                    currentChannel.setHd((attribs & 0x400) != 0);
                    if ((attribs & 0x100000) != 0
                            && (attribs & 0x8000) == 0) {
                        currentChannel.setManualLocalChannel(true);
                    }
                    // Must run after the attribute flags are applied and all child tags are read,
                    // since the visible number depends on the attributes, the channel number and
                    // the major/minor strings.
                    currentChannel.setVisibleChannelNumber(getVisibleChannelNumber(currentChannel));

                    // Exclude channels that should not be visible
                    if (isValidChannel(currentChannel)) {
                        // Only channels that pass isValidChannel are added, so hidden channels
                        // never compete for a map key.
                        addChannel(map, currentChannel);
                    }
                }
            }
        }
        
        if (mListener != null) {
            mListener.onChannelListReceived(new ArrayList<Channel>(map.values()));
        }
    }
    
    /**
     * A later channel replaces an earlier one with the same visible number, except that an SD
     * channel never replaces an HD one. For example, HD 5 then SD 5 keeps HD; SD 5 then HD 5 keeps
     * HD; two SD entries for 5 keep the second.
     */
    private void addChannel(HashMap<String, Channel> map, Channel channel) {
        String key = channel.getVisibleChannelNumber();
        if (map.containsKey(key)) {
            Channel prev = map.get(key);
            if (prev.isHd() && !channel.isHd()) {
                // The channel being added is SD and there is already an HD
                // version in the map. Do not overwrite.
                return;
            }
        }
        map.put(key, channel);
    }
    
    /**
     * The first matching rule wins, in this order: HD push mask, packed major/minor (attribute
     * 0x8000), receiver-supplied strings (0x100000), the hidden high range, then the plain number.
     * An empty string marks the channel as hidden.
     */
    private String getVisibleChannelNumber(Channel channel) {
        int attributes = channel.getAttributes();
        int receiverChannelNumber = channel.getChannelNumber();
        String visibleChannelNumber;
        
        if (isHdPushChannel(receiverChannelNumber)) {
            // Example: receiver number 0xB805 (47109) has every mask bit set, and 0xB805 & 0x7FF
            // is 5, giving "5".
            visibleChannelNumber = String.valueOf(receiverChannelNumber & 0x7FF);
        } else if ((attributes & 0x8000) != 0) {
            // 7-bit major + 7-bit minor packed into the receiver channel number
            visibleChannelNumber = String.valueOf((receiverChannelNumber >> 7) & 0x7F);
            // Example: attributes 0x108000 with receiver number 1282 (0x502) give major (1282 >>
            // 7) & 0x7F = 10 and minor 1282 & 0x7F = 2, so "10-2". Without 0x100000 the result is
            // just "10".
            if ((attributes & 0x100000) != 0) {
                String minor = String.valueOf(receiverChannelNumber & 0x7F);
                visibleChannelNumber += "-" + minor;
            }
        } else if ((attributes & 0x100000) != 0) {
            // Use the major/minor strings as sent by the receiver
            if (TextUtils.isEmpty(channel.getMinorString())) {
                // TextUtils.isEmpty treats both null and "" as empty. So major "7" with minor ""
                // gives "7", while minor "1" gives "7-1".
                visibleChannelNumber = channel.getMajorString();
            } else {
                visibleChannelNumber = channel.getMajorString() + "-" + channel.getMinorString();
            }
        } else if (receiverChannelNumber >= MAX_VISIBLE_CHANNEL_NUMBER
                && !SIRIUS_CHANNEL_NAME.equals(channel.getChannelName())) {
            // Channels numbered 1000 and above are hidden, except Sirius
            visibleChannelNumber = "";
        } else {
            // Reached for numbers below 1000 and for SIRI channels at or above it. For example,
            // 1500 named SIRI yields "1500", while 1500 with any other name yields "" in the
            // branch above.
            visibleChannelNumber = String.valueOf(receiverChannelNumber);
        }
        
        return visibleChannelNumber;
    }
    
    /**
     * True only when all three bits of 0xB800 are set. For example, 0xB000 lacks 0x0800, so it is
     * not treated as an HD push channel.
     */
    private static boolean isHdPushChannel(int receiverChannelNumber) {
        return (receiverChannelNumber & HD_PUSH_CHANNEL_MASK) == HD_PUSH_CHANNEL_MASK;
    }

    /**
     * Rejects a channel whose attributes have bit 0x100 or 0x20 set (0x120 covers both), and one
     * whose visible number is null or empty. For example, attributes 0x20 exclude a channel even
     * when it has a visible number.
     */
    private boolean isValidChannel(Channel channel) {
        return channel != null
                && (channel.getAttributes() & 0x120) == 0
                && !TextUtils.isEmpty(channel.getVisibleChannelNumber());
    }

    /**
     * Reads to the end of the document, creating a Recording at each pvr_record start tag and
     * keeping only the first occurrence of each program id. entireList selects the full-list
     * callback or the added callback. An empty list is still reported.
     */
    private void getRecordings(XmlPullParser parser, boolean entireList) throws IOException, XmlPullParserException {
        ArrayList<Recording> recordings = new ArrayList<Recording>();
        HashSet<String> programIds = new HashSet<String>();
        Recording currentRecording = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("pvr_record".equals(tag)) {
                    currentRecording = new Recording();
                } else if ("pgm_id".equals(tag)) {
                    currentRecording.setId(parser.nextText());
                } else if ("event_name".equals(tag)) {
                    currentRecording.setTitle(parser.nextText());
                } else if ("svc_name".equals(tag)) {
                    currentRecording.setChannelName(parser.nextText());
                } else if ("channel".equals(tag)) {
                    currentRecording.setChannelNumber(parser.nextText());
                } else if ("ext_info".equals(tag)) {
                    currentRecording.setEpisodeTitleAndDescription(parser.nextText());
                } else if ("rec_time".equals(tag)) {
                    currentRecording.setRecordingDate(DataUtils.parseTime(parser.nextText()));
                } else if ("upid".equals(tag)) {
                    currentRecording.setUpid(DataUtils.parseUpid(parser.nextText()));
                } else if ("duration".equals(tag)) {
                    int durationSeconds = -1;
                    try {
                        durationSeconds = Integer.parseInt(parser.nextText());
                    } catch (NumberFormatException nfe) {
                        // ignore, the duration is left unset
                    }
                    // The -1 sentinel leaves the duration unset when the text cannot be parsed.
                    // Integer division truncates, so 150 seconds becomes 2 minutes and 59 seconds
                    // becomes 0.
                    if (durationSeconds != -1) {
                        // The receiver sends seconds; the recording keeps minutes.
                        currentRecording.setDuration(durationSeconds / 60);
                    }
                } else if ("dwnld_id".equals(tag)) {
                    currentRecording.setDownloadId(parser.nextText());
                } else if ("pvr_attrib".equals(tag)) {
                    // Unlike duration, this value has no try/catch, so non-numeric text throws
                    // NumberFormatException out of processResponse.
                    currentRecording.setAttributes(Integer.parseInt(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                // Ids are compared with String equality through the HashSet, so a repeated
                // pvr_record with the same id is dropped and the list keeps document order of
                // first appearances.
                if ("pvr_record".equals(tag) && !programIds.contains(currentRecording.getId())) {
                    // The same recording may be listed multiple times, so skip
                    // anything we've seen already
                    recordings.add(currentRecording);
                    programIds.add(currentRecording.getId());
                }
            }
        }
        
        if (mListener != null) {
            if (entireList) {
                mListener.onRecordingListReceived(recordings);
            } else {
                mListener.onRecordingsAdded(recordings);
            }
        }
    }
    
    /**
     * Collects every pgm_id tag from here to the end of the document, with no de-duplication,
     * wrapping each id in an otherwise empty Recording.
     */
    private void getDeletedProgramIds(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Recording> deletedRecordings = new ArrayList<Recording>();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("pgm_id".equals(tag)) {
                    Recording r = new Recording();
                    // Deleted recordings are reported by program ID only
                    r.setId(parser.nextText());
                    deletedRecordings.add(r);
                }
            }
        }
        
        if (mListener != null) {
            mListener.onRecordingsDeleted(deletedRecordings);
        }
    }
    
    /**
     * Creates one EventStatus per event_status element and parses each child field with
     * Integer.parseInt. Clearing currentStatus after it is added means a repeated end tag cannot
     * add the same object twice.
     */
    private void getStatusList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<EventStatus> eventStatuses = new ArrayList<EventStatus>();
        EventStatus currentStatus = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("event_status".equals(tag)) {
                    currentStatus = new EventStatus();
                } else if ("event_id".equals(tag)) {
                    currentStatus.setEventId(Integer.parseInt(parser.nextText()));
                } else if ("gtimer_id".equals(tag)) {
                    currentStatus.setGTimerId(Integer.parseInt(parser.nextText()));
                } else if ("estatus".equals(tag)) {
                    currentStatus.setStatusCode(Integer.parseInt(parser.nextText()));
                } else if ("ca_response".equals(tag)) {
                    currentStatus.setCaResponse(Integer.parseInt(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("event_status".equals(tag) && currentStatus != null) {
                    eventStatuses.add(currentStatus);
                    currentStatus = null;
                }
            }
        }
        
        if (mListener != null) {
            mListener.onStatusListReceived(eventStatuses);
        }
    }
    
    /**
     * Creates one FvodItem per event_info element and keeps the first item for each integer
     * program id. svc_authorized is true only for the exact text "1".
     */
    private void getFvodEventList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<FvodItem> vodItems = new ArrayList<FvodItem>();
        HashSet<Integer> idList = new HashSet<Integer>();
        FvodItem currentFvodItem = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("event_info".equals(tag)) {
                    currentFvodItem = new FvodItem();
                } else if ("event_name".equals(tag)) {
                    currentFvodItem.setTitle(parser.nextText());
                } else if ("event_start".equals(tag)) {
                    currentFvodItem.setStartTime(DataUtils.parseTime(parser.nextText()));
                } else if ("duration".equals(tag)) {
                    // Stored as sent, without the seconds-to-minutes division that getRecordings
                    // applies.
                    currentFvodItem.setDuration(Integer.parseInt(parser.nextText()));
                } else if ("svc_authorized".equals(tag)) {
                    currentFvodItem.setAuthorized("1".equals(parser.nextText()));
                } else if ("ppv_cost".equals(tag)) {
                    currentFvodItem.setCostCents(Integer.parseInt(parser.nextText()));
                } else if ("event_id".equals(tag)) {
                    currentFvodItem.setProgramId(Integer.parseInt(parser.nextText()));
                } else if ("ext_info".equals(tag)) {
                    currentFvodItem.setDescription(parser.nextText());
                } else if ("event_attribs".equals(tag)) {
                    currentFvodItem.setEventAttributes(Integer.parseInt(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                // Skip programs that have already been listed
                if ("event_info".equals(tag) && !idList.contains(currentFvodItem.getProgramId())) {
                    vodItems.add(currentFvodItem);
                    idList.add(currentFvodItem.getProgramId());
                }
            }
        }
        
        if (mListener != null) {
            mListener.onFvodListReceived(vodItems);
        }
    }
    
    /**
     * parseTvInfo stops at the first av_info end tag, or at the document end if none appears, so
     * anything after it in the stream is left unread.
     */
    private void getTvInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        TvInfo tvInfo = parseTvInfo(parser);
        if (mListener != null) {
            mListener.onTvInfoReceived(tvInfo);
        }
    }
    
    /**
     * Reads case_id and ui_state_change_auto values until the av_info start tag, hands the parser
     * to parseTvInfo, and then stops reading. Fields not found keep their -1 or null starting
     * values.
     */
    private void getAsyncUpdate(XmlPullParser parser) throws IOException, XmlPullParserException {
        int caseId = -1;
        int popupNumberBatch = -1;
        int uiStateIndex = -1;
        TvInfo tvInfo = null;
        
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            
            String tag = parser.getName();
            if ("case_id".equals(tag)) {
                caseId = Integer.parseInt(parser.nextText());
            } else if ("ui_state_change_auto".equals(tag)) {
                uiStateIndex = Integer.parseInt(parser.nextText());
            } else if ("av_info".equals(tag)) {
                // parseTvInfo continues from the av_info start tag and returns at its end tag, so
                // only children of av_info go into tvInfo.
                tvInfo = parseTvInfo(parser);
                // Nothing after the av_info node is read
                break;
            }
        }
        
        if (mListener != null) {
            // Notify the UI about the message
            mListener.onAsyncUpdate(caseId, popupNumberBatch, tvInfo);
        }
    }
    
    /**
     * Consumes events up to and including the next av_info end tag, which lets both getTvInfo and
     * getAsyncUpdate share it. Any field whose tag is absent keeps the value a new TvInfo holds.
     */
    private TvInfo parseTvInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        TvInfo tvInfo = new TvInfo();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("av_type".equals(tag)) {
                    int avType = Integer.parseInt(parser.nextText());
                    // Mapping: 1 gives PLAYBACK, 4 gives NONE, and any other integer, such as 0 or
                    // 2, gives LIVE.
                    if (avType == 1) {
                        tvInfo.setAvType(TvInfo.AvType.PLAYBACK);
                    } else if (avType == 4) {
                        tvInfo.setAvType(TvInfo.AvType.NONE);
                    } else {
                        tvInfo.setAvType(TvInfo.AvType.LIVE);
                    }
                } else if ("av_mode".equals(tag)) {
                    int avMode = Integer.parseInt(parser.nextText());
                    // Mapping: 2 gives FULL_SCREEN, 3 gives PARTIAL, and any other integer gives
                    // NONE.
                    if (avMode == 2) {
                        tvInfo.setAvMode(TvInfo.AvMode.FULL_SCREEN);
                    } else if (avMode == 3) {
                        tvInfo.setAvMode(TvInfo.AvMode.PARTIAL);
                    } else {
                        tvInfo.setAvMode(TvInfo.AvMode.NONE);
                    }
                } else if ("chan_num".equals(tag)) {
                    tvInfo.setChannelNumber(Integer.parseInt(parser.nextText()));
                } else if ("pgm_id".equals(tag)) {
                    tvInfo.setProgramId(Integer.parseInt(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("av_info".equals(tag)) {
                    // End of av_info node
                    break;
                }
            }
        }
        return tvInfo;
    }
    
    /**
     * Treats each start tag's text as a flag ("1" means set, anything else clear), and the tag
     * name picks which LockStatus field receives it. Reading ends at the closing re_rcvr_lock tag.
     */
    private void parseReceiverLock(XmlPullParser parser) throws XmlPullParserException, IOException {
        LockStatus lockStatus = new LockStatus();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // nextText runs before the tag is matched, so the text of unrecognised tags is
                // read and discarded as well.
                boolean locked = "1".equals(parser.nextText());
                if ("ppv_lock".equals(tag)) {
                    lockStatus.setPayPerViewLocked(locked);
                } else if ("sys_lock".equals(tag)) {
                    lockStatus.setSystemLocked(locked);
                } else if ("fp_lock".equals(tag)) {
                    lockStatus.setFrontPanelLocked(locked);
                } else if ("mpaa_lock".equals(tag)) {
                    lockStatus.setMpaaLocked(locked);
                } else if ("ext_lock".equals(tag)) {
                    lockStatus.setExtendedRatingLocked(locked);
                } else if ("hide_adult_lock".equals(tag)) {
                    lockStatus.setAdultHidden(locked);
                } else if ("hide_locked_channels".equals(tag)) {
                    lockStatus.setLockedChannelHidden(locked);
                }
            } else if (event == XmlPullParser.END_TAG && "re_rcvr_lock".equals(parser.getName())) {
                break;
            }
        }
        if (mListener != null) {
            mListener.onLockStatusReceived(lockStatus);
        }
    }
    
    /**
     * Fills one IpVodUpdate from child tags until the closing ipvod_async_update tag. The numeric
     * async_update_type is converted through IpVodUpdate.Type.fromWireValue, and ready_view is
     * true only for "1".
     */
    private void parseIpVodUpdate(XmlPullParser parser) throws XmlPullParserException, IOException {
        IpVodUpdate ipVodUpdate = new IpVodUpdate();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("pgm_id".equals(tag)) {
                    ipVodUpdate.setProgramId(parser.nextText());
                } else if ("async_update_type".equals(tag)) {
                    ipVodUpdate.setType(IpVodUpdate.Type.fromWireValue(Integer.parseInt(parser.nextText())));
                } else if ("ready_view".equals(tag)) {
                    ipVodUpdate.setReadyToView("1".equals(parser.nextText()));
                } else if ("dwnld_id".equals(tag)) {
                    ipVodUpdate.setDownloadId(parser.nextText());
                } else if ("title".equals(tag)) {
                    ipVodUpdate.setTitle(parser.nextText());
                } else if ("percent".equals(tag)) {
                    ipVodUpdate.setPercent(Integer.parseInt(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG && "ipvod_async_update".equals(parser.getName())) {
                break;
            }
        }
        if (mListener != null) {
            mListener.onIpVodStatusReceived(ipVodUpdate);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off all notifications while parsing still
     * runs.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
