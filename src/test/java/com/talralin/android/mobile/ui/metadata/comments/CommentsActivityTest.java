package com.talralin.android.mobile.ui.metadata.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.model.EpisodeComment;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest extends MetadataTestCase
{
	private List<EpisodeComment> stored() throws Exception
	{
		return client.getProgramComments(4001, 50, null, null).execute().EpisodeComments;
	}

	/** The list's row at this position, as the list builds it. */
	private static CommentsListItemView row(CommentsActivity activity, int position)
	{
		ListView list = (ListView) activity.findViewById(R.id.comments_list);
		return (CommentsListItemView) list.getAdapter().getView(position, null, list);
	}

	private static void waitForRows(final CommentsActivity activity, final int count)
	{
		idleUntil(count + " comments", () -> {
			ListView list = (ListView) activity.findViewById(R.id.comments_list);
			return list.getAdapter() != null && list.getAdapter().getCount() == count;
		});
	}

	@Test
	public void commentsAreListedAddedAsRepliesAndDeleted() throws Exception
	{
		client.autoRegisterWithPassword("other").execute();
		String other = client.getUser().Name;
		client.addCommentToProgram(4001, "What a storm", new Date(), -1, System.currentTimeMillis()).execute();
		signIn();

		MetadataActivity program = open(4001, -1);
		program.findViewById(R.id.metaview_comment_series).performClick();
		Intent intent = assertStarts(CommentsActivity.class);
		assertEquals(4001, intent.getLongExtra("programId", -1));
		final CommentsActivity activity = show(CommentsActivity.class, intent);
		waitForRows(activity, 1);
		assertEquals(other + " - What a storm", text(row(activity, 0), R.id.other_comments));

		row(activity, 0).findViewById(R.id.reply_button).performClick();
		assertEquals("@" + other + " ", text(activity, R.id.comments_editbox));
		type(activity, R.id.comments_editbox, "@" + other + " Agreed");
		click(activity, R.id.send_comment);
		waitForRows(activity, 2);
		assertEquals("Me - @" + other + " Agreed", text(row(activity, 0), R.id.my_comment));
		assertEquals(stored().get(1).Id, stored().get(0).ReplyToCommentId);

		// Only one's own comment can be deleted, after the dialog's yes.
		row(activity, 0).findViewById(R.id.delete_button).performClick();
		nextDialog(null).findViewById(R.id.yes_button).performClick();
		waitForRows(activity, 1);
		assertEquals("What a storm", stored().get(0).Comment);
	}

	@Test
	public void aCommentIsAtMost140CharactersAndNotBlank()
	{
		CommentsActivity activity = show(CommentsActivity.class, new Intent(app, CommentsActivity.class).putExtra("programId", 4001L));
		click(activity, R.id.comments_button);
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 150; i++)
		{
			longText.append('a');
		}
		type(activity, R.id.comments_editbox, longText.toString());
		assertEquals(140, text(activity, R.id.comments_editbox).length());
		assertEquals("0", text(activity, R.id.text_size_id));
		assertTrue(activity.findViewById(R.id.send_comment).isEnabled());

		type(activity, R.id.comments_editbox, "   ");
		assertEquals("140", text(activity, R.id.text_size_id));
		assertFalse(activity.findViewById(R.id.send_comment).isEnabled());
	}

	private static String text(CommentsListItemView row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
