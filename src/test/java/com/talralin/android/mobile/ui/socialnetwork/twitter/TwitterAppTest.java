package com.talralin.android.mobile.ui.socialnetwork.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.comments.CommentsActivity;
import com.talralin.android.mobile.ui.socialnetwork.SocialTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterAppTest extends SocialTestCase
{
	@Test
	public void theCommentBoxSignsInToTwitterAndAClosedPageUnchecksIt() throws Exception
	{
		CommentsActivity comments = show(CommentsActivity.class,
				new Intent(app, CommentsActivity.class).putExtra("programId", 4001L));
		CheckBox box = (CheckBox) comments.findViewById(R.id.twitter_comment_id);
		box.setChecked(true);
		Dialog page = nextDialog(null);
		page.cancel();
		waitForChecked(comments, R.id.twitter_comment_id, false);
		assertNull(new TwitterSession(app).getAccessToken());

		box.setChecked(true);
		signInOnPage(nextDialog(page));
		idleUntil("the Twitter session", () -> new TwitterSession(app).getAccessToken() != null);
		assertEquals("viewer", new TwitterSession(app).getUsername());
		waitForChecked(comments, R.id.twitter_comment_id, true);
	}
}
