package com.talralin.android.mobile.ui.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.MetadataTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookViewTest extends MetadataTestCase
{
	private FacebookView friends;
	private String show;

	/** Opens the picker from the program screen's share button and waits for the friends. */
	private void openFromProgram()
	{
		MetadataActivity program = open(4001, -1);
		waitForFormats(program, "Harbor Lights");
		program.findViewById(R.id.metaview_share_fb).performClick();
		Intent intent = assertStarts(FacebookView.class);
		show = intent.getStringExtra("Name");
		assertTrue(show, show.endsWith("The Storm"));
		friends = show(FacebookView.class, intent);
		idleUntil("the friends", () -> text(friends, R.id.all_friends).equals("All (3)"));
	}

	private List<String> shown(int listId)
	{
		ListView list = (ListView) friends.findViewById(listId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			names.add(((FacebookFriendsItem) list.getAdapter().getItem(i)).getFrndName());
		}
		return names;
	}

	private void tap(int position)
	{
		ListView list = (ListView) friends.findViewById(R.id.all_friends_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The posts sent since the given count. */
	private static List<Bundle> postsSince(int count)
	{
		List<Bundle> posts = AsyncFacebookRunner.posts();
		return posts.subList(count, posts.size());
	}

	/** The friends posted to since the given count, in order of id. */
	private static List<String> targetsSince(int count)
	{
		List<String> targets = new ArrayList<String>();
		for (Bundle post : postsSince(count))
		{
			targets.add(post.getString("target_id"));
		}
		Collections.sort(targets);
		return targets;
	}

	@Test
	public void recommendsTheShowToTheChosenFriends()
	{
		int before = AsyncFacebookRunner.posts().size();
		openFromProgram();
		tap(0);
		tap(2);
		assertEquals("Selected (2)", text(friends, R.id.selected_friends));
		click(friends, R.id.selected_friends);
		assertEquals(List.of("Ada Lovelace", "Grace Hopper"), shown(R.id.selected_friends_list));

		click(friends, R.id.invite_friends);
		nextDialog(null).findViewById(R.id.invite_button).performClick();
		idleUntil("two posts", () -> postsSince(before).size() == 2);
		assertEquals(List.of("1001", "1003"), targetsSince(before));
		assertEquals("I think you might like the show '" + show + "'. Let me know what you think",
				postsSince(before).get(0).getString("message"));
		assertTrue(friends.isFinishing());
	}

	@Test
	public void searchKeepsFriendsWhoseNameStartsWithTheText()
	{
		openFromProgram();
		type(friends, R.id.search_fiends, "a");
		assertEquals(List.of("Ada Lovelace", "Alan Turing"), shown(R.id.all_friends_list));
		assertEquals("All (2)", text(friends, R.id.all_friends));
		type(friends, R.id.search_fiends, "ALAN T");
		assertEquals(List.of("Alan Turing"), shown(R.id.all_friends_list));
		type(friends, R.id.search_fiends, "Lovelace");
		assertEquals(List.of(), shown(R.id.all_friends_list));
		type(friends, R.id.search_fiends, "");
		assertEquals("All (3)", text(friends, R.id.all_friends));
	}

	@Test
	public void onlyFriendsStillSelectedGetAPost()
	{
		int before = AsyncFacebookRunner.posts().size();
		openFromProgram();
		type(friends, R.id.search_fiends, "a");
		tap(0);
		tap(1);
		type(friends, R.id.search_fiends, "");
		tap(0);
		assertEquals("Selected (1)", text(friends, R.id.selected_friends));
		click(friends, R.id.invite_friends);
		nextDialog(null).findViewById(R.id.invite_button).performClick();
		idleUntil("a post", () -> friends.isFinishing() && postsSince(before).size() >= 1);
		assertEquals(List.of("1002"), targetsSince(before));
	}
}
