package com.talralin.remote.dish.webevents;

import static org.junit.Assert.assertEquals;

import com.talralin.remote.dish.model.Channel;
import com.talralin.remote.dish.model.EventStatus;
import com.talralin.remote.dish.model.FvodItem;
import com.talralin.remote.dish.model.IpVodUpdate;
import com.talralin.remote.dish.model.LockStatus;
import com.talralin.remote.dish.model.Recording;
import com.talralin.remote.dish.model.TvInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest
{
	private static final String HEAD = "<revent>\n<event_id>4</event_id>\n<estatus>1</estatus>\n<cmd>%d</cmd>\n";
	private static final String RECORD = "<pvr_record><pgm_id>%s</pgm_id><event_name>Harbor Lights</event_name><ext_info>The Storm\nRain.</ext_info>"
			+ "<rec_time>20:00:00:3:14:2026:6</rec_time><upid>7E.00.03.E8.44.D2.EE.B9</upid><duration>3600</duration></pvr_record>\n";

	private final List<String> got = new ArrayList<String>();

	/** Each reply kind reaches its own callback, summed up in a line. */
	@Test
	public void eachReplyKindReachesItsCallback() throws Exception
	{
		parse(65, "<file_type>3</file_type><svc_list>"
				+ svc(107, 0, "CNNW", "") + svc(0xB800 | 123, 0x400, "ESPN", "") + svc(123, 0, "ESPN", "")
				+ svc(4002, 0x100000, "KPIX", "<major>5</major><minor>3</minor>") + svc(108, 0x20, "LOCKD", "") + svc(2000, 0, "BIG", "")
				+ "</svc_list>");
		parse(66, "<file_type>1</file_type><pvr_list>" + String.format(RECORD, "8001") + String.format(RECORD, "8001") + "</pvr_list>");
		parse(8, "<re_pvr_rec_grp>" + String.format(RECORD, "8003") + "</re_pvr_rec_grp>");
		parse(66, "<re_pvr_id_grp><pgm_id>8001</pgm_id><pgm_id>8003</pgm_id></re_pvr_id_grp>");
		parse(68, "<estatus_list><event_status><event_id>4</event_id><estatus>1</estatus></event_status></estatus_list>");
		parse(74, "<re_event_info_list><event_info><event_id>77</event_id><event_name>Film</event_name><ppv_cost>499</ppv_cost></event_info>"
				+ "<event_info><event_id>77</event_id></event_info></re_event_info_list>");
		parse(73, "<re_tv_info><av_info><av_type>1</av_type><av_mode>2</av_mode><chan_num>107</chan_num><pgm_id>9</pgm_id></av_info></re_tv_info>");
		parse(0, "<re_stb_async_update><case_id>1</case_id><av_info><av_type>4</av_type><av_mode>1</av_mode><chan_num>0</chan_num></av_info>"
				+ "</re_stb_async_update>");
		parse(72, "<re_rcvr_lock><sys_lock>0</sys_lock><ppv_lock>1</ppv_lock><hide_adult_lock>1</hide_adult_lock></re_rcvr_lock>");
		parse(74, "<ipvod_async_update><pgm_id>55</pgm_id><percent>40</percent><ready_view>1</ready_view></ipvod_async_update>");

		List<String> expected = new ArrayList<String>();
		expected.add("channels [107 CNNW SD, 123 ESPN HD, 5-3 KPIX SD]");
		expected.add("recordings [8001 The Storm 3600 s EP000040011234]");
		expected.add("added [8003 The Storm 3600 s EP000040011234]");
		expected.add("deleted 2");
		expected.add("status 4 1");
		expected.add("fvod 1 77 Film 499");
		expected.add("tv PLAYBACK FULL_SCREEN 107");
		expected.add("async 1 NONE NONE 0");
		expected.add("locks ppv true adult true system false");
		expected.add("ipvod 55 40 true");
		assertEquals(expected, got);
	}

	private static String svc(int channel, int attrib, String name, String extra)
	{
		return "<svc><channel>" + channel + "</channel><attrib>" + attrib + "</attrib><svc_name>" + name + "</svc_name>" + extra + "</svc>";
	}

	private void parse(int cmd, String body) throws Exception
	{
		MessageParser parser = new MessageParser();
		parser.setListener(new Summary());
		parser.processResponse(new ByteArrayInputStream((String.format(HEAD, cmd) + body + "</revent>").getBytes("UTF-8")));
	}

	private static String recordings(List<Recording> recordings)
	{
		List<String> lines = new ArrayList<String>();
		for (Recording r : recordings)
			lines.add(r.getId() + " " + r.getEpisodeTitle() + " " + r.getDurationSeconds() + " s " + r.getTMSId());
		return lines.toString();
	}

	private class Summary implements MessageParser.Listener
	{
		public void onChannelListReceived(List<Channel> channels)
		{
			TreeSet<String> lines = new TreeSet<String>();
			for (Channel c : channels)
				lines.add(c.getVisibleChannelNumber() + " " + c.getChannelName() + (c.isHd() ? " HD" : " SD"));
			got.add("channels " + lines);
		}

		public void onRecordingListReceived(List<Recording> recordings)
		{
			got.add("recordings " + recordings(recordings));
		}

		public void onRecordingsAdded(List<Recording> recordings)
		{
			got.add("added " + recordings(recordings));
		}

		public void onRecordingsDeleted(List<Recording> recordings)
		{
			got.add("deleted " + recordings.size());
		}

		public void onStatusListReceived(List<EventStatus> events)
		{
			got.add("status " + events.get(0).getEventId() + " " + events.get(0).getStatusCode());
		}

		public void onFvodListReceived(List<FvodItem> items)
		{
			got.add("fvod " + items.size() + " " + items.get(0).getProgramId() + " " + items.get(0).getTitle() + " " + items.get(0).getCostCents());
		}

		public void onTvInfoReceived(TvInfo tv)
		{
			got.add("tv " + tv.getAvType() + " " + tv.getAvMode() + " " + tv.getChannelNumber());
		}

		public void onAsyncUpdate(int caseId, int popupNumber, TvInfo tv)
		{
			got.add("async " + caseId + " " + tv.getAvType() + " " + tv.getAvMode() + " " + tv.getChannelNumber());
		}

		public void onLockStatusReceived(LockStatus locks)
		{
			got.add("locks ppv " + locks.isPayPerViewLocked() + " adult " + locks.isAdultHidden() + " system " + locks.isSystemLocked());
		}

		public void onIpVodStatusReceived(IpVodUpdate update)
		{
			got.add("ipvod " + update.getProgramId() + " " + update.getPercent() + " " + update.isReadyToView());
		}
	}
}
