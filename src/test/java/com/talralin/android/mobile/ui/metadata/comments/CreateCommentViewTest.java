package com.talralin.android.mobile.ui.metadata.comments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.facebook.android.AsyncFacebookRunner;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.socialnetwork.SocialTestCase;
import com.talralin.android.mobile.ui.socialnetwork.twitter.TwitterSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateCommentViewTest extends SocialTestCase
{
	@Test
	public void aCommentIsAlsoPostedToFacebookAndTwitter() throws Exception
	{
		int before = AsyncFacebookRunner.posts().size();
		CommentsActivity comments = show(CommentsActivity.class, new Intent(app, CommentsActivity.class)
				.putExtra("programId", 4001L).putExtra("programTitle", "Harbor Lights: The Storm"));
		click(comments, R.id.comments_button);
		((CheckBox) comments.findViewById(R.id.fb_comment_id)).setChecked(true);
		((CheckBox) comments.findViewById(R.id.twitter_comment_id)).setChecked(true);
		signInOnPage(nextDialog(null));
		idleUntil("the Twitter session", () -> new TwitterSession(app).getAccessToken() != null);

		type(comments, R.id.comments_editbox, "What a storm");
		click(comments, R.id.send_comment);
		assertEquals(List.of("#HarborLightsTheStorm What a storm @ShowChatter showchatter.example"), oauth.statuses());
		idleUntil("the Facebook post", () -> AsyncFacebookRunner.posts().size() == before + 1);
		Bundle post = AsyncFacebookRunner.posts().get(before);
		assertEquals("stream.publish", post.getString("method"));
		assertEquals("{\"name\":\"Commented during the TV show 'Harbor Lights: The Storm'\",\"href\":\"http://www.showpal.example\","
				+ "\"description\":\"What a storm\"}", post.getString("attachment"));
		idleUntil("the comment", () -> {
			try
			{
				return client.getProgramComments(4001, 50, null, null).execute().EpisodeComments.size() == 1;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}
}
