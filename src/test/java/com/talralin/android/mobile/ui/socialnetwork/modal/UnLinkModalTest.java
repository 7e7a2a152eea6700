package com.talralin.android.mobile.ui.socialnetwork.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.android.Facebook;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.settings.SettingActivity;
import com.talralin.android.mobile.ui.socialnetwork.SocialTestCase;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionStore;
import com.talralin.android.mobile.ui.socialnetwork.netflix.NetflixSession;
import com.talralin.android.mobile.ui.socialnetwork.netflix.User;
import com.talralin.android.mobile.ui.socialnetwork.twitter.TwitterSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oauth.signpost.basic.DefaultOAuthConsumer;

@RunWith(RobolectricTestRunner.class)
public class UnLinkModalTest extends SocialTestCase
{
	private UnLinkModal modal(int id)
	{
		return show(UnLinkModal.class, new Intent(app, UnLinkModal.class).putExtra("ID", id));
	}

	@Test
	public void theLinkModalLinksNetflix() throws Exception
	{
		UnLinkModal modal = modal(2);
		assertEquals("Link with Netflix", text(modal, R.id.unlink_head_text));
		click(modal, R.id.ok_Button);
		signInOnPage(nextDialog(null));
		assertTrue(new NetflixSession(app).isExistingUser());
		assertEquals("70001", app.getSharedPreferences("Netflix_Preferences", 0).getString("member_id", null));
		assertStarts(SettingActivity.class);
		assertTrue(modal.isFinishing());
	}

	private boolean facebook()
	{
		return SessionStore.restore(new Facebook("any"), app);
	}

	private boolean twitter()
	{
		return new TwitterSession(app).getAccessToken() != null;
	}

	private boolean netflix()
	{
		return new NetflixSession(app).isExistingUser();
	}

	@Test
	public void okClearsOnlyTheChosenAccountAndCancelNone()
	{
		Facebook facebook = new Facebook("any");
		facebook.setAccessToken("token");
		SessionStore.save(facebook, app);
		DefaultOAuthConsumer consumer = new DefaultOAuthConsumer("key", "secret");
		consumer.setTokenWithSecret("1-token", "secret");
		new TwitterSession(app).storeAccessToken(null, consumer, "viewer");
		new NetflixSession(app).storeAccessToken(new User("1", "token", "secret"));

		click(modal(0), R.id.cancel_Button);
		assertTrue(facebook() && twitter() && netflix());
		click(modal(1), R.id.ok_Button);
		assertFalse(twitter());
		assertTrue(facebook() && netflix());
		UnLinkModal netflixModal = modal(3);
		assertEquals(app.getString(R.string.unlink_netflix_head), text(netflixModal, R.id.unlink_head_text));
		click(netflixModal, R.id.ok_Button);
		assertFalse(netflix());
		assertTrue(facebook());
		click(modal(0), R.id.ok_Button);
		assertFalse(facebook());
	}
}
