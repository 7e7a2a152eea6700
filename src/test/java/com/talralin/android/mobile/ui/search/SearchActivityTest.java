package com.talralin.android.mobile.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.ProgramViewActivity;
import com.talralin.android.mobile.ui.metadata.SeriesViewActivity;
import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListItemInterface;
import com.talralin.android.mobile.ui.settings.SettingsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends SettingsTestCase
{
	private static void search(SearchActivity screen, String query)
	{
		TextView text = (TextView) screen.findViewById(R.id.search_id);
		text.setText(query);
		screen.onEditorAction(text, EditorInfo.IME_ACTION_SEARCH, null);
	}

	/** The text of each row: a header's section, or a result's title. */
	private static List<String> rows(SearchListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.text))).getText().toString());
		}
		return rows;
	}

	@Test
	public void searchFromTheMenuListsSeriesThenProgramsAndOpensThem() throws Exception
	{
		signIn();
		SearchActivity screen = show(SearchActivity.class, fromMenu(R.id.search_new_button));
		LinearLayout results = (LinearLayout) screen.findViewById(R.id.search_list_layout);
		search(screen, "");
		assertEquals(0, results.getChildCount());

		search(screen, "harbor");
		SearchListView list = (SearchListView) screen.findViewById(R.id.section_list_view);
		idleUntil("the results", () -> list.getAdapter() != null);
		// Game Day's series is not cached: it comes in the batch fetched for the programs.
		assertEquals(Arrays.asList("TV Series", "Harbor Lights", "Programs", "Game Day : Riverside at Harbor",
				"Harbor Lights : Harbor Lights: The Storm", "Harbor Lights : Harbor Lights: Low Tide",
				"Harbor Lights : Harbor Lights: Homecoming"), rows(list));
		assertFalse(list.getAdapter().isEnabled(0));

		list.getAdapter().getView(1, null, list).performClick();
		assertEquals(20, assertStarts(SeriesViewActivity.class).getLongExtra("seriesId", -1));
		list.getAdapter().getView(3, null, list).performClick();
		assertEquals(2001, assertStarts(ProgramViewActivity.class).getLongExtra("programId", -1));
	}

	private static SectionListItemInterface in(String section)
	{
		return () -> section;
	}

	@Test
	public void aHeaderRowComesWhereverTheSectionChanges()
	{
		List<SectionListItemInterface> items = new ArrayList<SectionListItemInterface>(Arrays.asList(in("A"), in("A"), in("B")));
		ArrayAdapter<SectionListItemInterface> linked = new ArrayAdapter<SectionListItemInterface>(app, 0, items);
		ListAdapter adapter = new SearchListAdapter<SectionListItemInterface>(LayoutInflater.from(app), linked,
				R.color.selected_text_color);
		assertEquals(Arrays.asList("A", items.get(0), items.get(1), "B", items.get(2)), contents(adapter));

		linked.add(in("A"));
		assertEquals(Arrays.asList("A", items.get(0), items.get(1), "B", items.get(2), "A", items.get(3)), contents(adapter));
	}

	private static List<Object> contents(ListAdapter adapter)
	{
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			rows.add(adapter.getItem(i));
		}
		return rows;
	}
}
