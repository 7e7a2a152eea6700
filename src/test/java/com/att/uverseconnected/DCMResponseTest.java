package com.att.uverseconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DCMResponseTest {

	/** Parses a hello reply that must not count as a success. */
	private static DCMResponse refused(String body) throws Exception {
		DCMResponse response = new DCMResponse("<dcmHelloResponse>" + body + "</dcmHelloResponse>", "dcmHello");
		assertFalse(response.processResponse());
		return response;
	}

	@Test
	public void aSuccessfulHelloGivesTheSessionAndTheCompleteBoxes() throws Exception {
		DCMResponse r = new DCMResponse("<dcmHelloResponse><status><code>2.0.0</code><description>Success</description></status>"
				+ "<session><id>S1</id></session><keepAlive>30</keepAlive><MPFListenerURL>http://l</MPFListenerURL>"
				+ "<appAccessControl><blackListedOperations><operation>recordings</operation></blackListedOperations></appAccessControl>"
				+ "<setTopBoxes><setTopBox><id>A</id><ip>127.0.0.1</ip><port>1</port><friendlyName>Den</friendlyName>"
				+ "<daisEnabled>managed</daisEnabled><wasAssociated/></setTopBox>"
				+ "<setTopBox><id>B</id><ip>127.0.0.1</ip><friendlyName>No port</friendlyName></setTopBox></setTopBoxes>"
				+ "</dcmHelloResponse>", "dcmHello");
		assertTrue(r.processResponse());
		assertEquals("S1", r.sessionID);
		assertEquals(30, r.keepAlive);
		assertEquals("http://l", r.MPFListenerURL);
		assertEquals("recordings", r.BlackListedOperations.get(0));
		assertEquals(1, r.SetTopBoxes.size());
		assertEquals(SetTopBox.UverseMode.UverseModeManaged, r.SetTopBoxes.get(0).getMode());
		assertFalse(r.SetTopBoxes.get(0).RequiresNonce());
	}

	@Test
	public void errorsAreReadFromTheErrorElement() throws Exception {
		String status = "<status><code>x</code><description>Refused</description></status>";
		assertEquals("https://new/", refused(status + "<error><movedTo><url>https://new/</url></movedTo></error>").movedToUrl);
		assertTrue(refused(status + "<error><sessionExpired/></error>").sessionExpired);
		assertEquals(DCMResponse.GenericError.invalidSessionId, refused(status + "<error><invalidSession/></error>").genericError);
		assertTrue(refused(status + "<error><nonceRequired/></error>").nonceRequired);
		assertTrue(refused(status + "<command><shutdown/></command>").shouldShutdown);
		DCMResponse check = refused(status + "<error><servicePathCheckRequired><stbid>A</stbid><ip>127.0.0.1</ip><port>1</port>"
				+ "<pairingSet>p</pairingSet><clientVersion>base</clientVersion><nonce>N</nonce><url>u</url></servicePathCheckRequired></error>");
		assertEquals("A", check.servicePathCheckId);
		assertEquals("N", check.servicePathCheckNonce);
		assertEquals("p", check.servicePathCheckPairingSet);
	}

	@Test
	public void anEmptyReplyOrABadKeepAliveIsRefused() throws Exception {
		for (String body : new String[] { "", "<dcmHelloResponse><keepAlive>0</keepAlive></dcmHelloResponse>" }) {
			try {
				new DCMResponse(body, "dcmHello").processResponse();
				fail(body);
			} catch (UVCException e) {
				assertEquals(body.isEmpty() ? 100 : 405, e.getErrorCode());
			}
		}
	}
}
