package com.talralin.android.mobile.ui.metadata;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.talralin.android.api.model.Article;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Slideshow;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.metadata.fragments.ArticleViewFragment;
import com.talralin.android.mobile.ui.metadata.fragments.ProgramViewFragment;
import com.talralin.android.mobile.ui.metadata.fragments.SeriesViewFragment;
import com.talralin.android.mobile.ui.metadata.fragments.SlideshowViewFragment;
import com.talralin.android.mobile.ui.metadata.views.ProgramView;
import com.talralin.android.mobile.utils.OnNowCache;
import com.talralin.remote.Logger;

import java.util.List;

/**
 * Base of the program and series screens. One fragment fills the screen: first the program or
 * series the screen was opened for, then what is opened from it (a program, the news, a
 * slideshow) on the back stack.
 */
public abstract class MetadataActivity extends Dashboard {
	private static final String LOG_TAG = MetadataActivity.class.getName();
	private static final String PROGRAM_ID = "programId";

	protected Configuration mConfiguration;
	/** Whether the screen was opened from a list that offers the trash. */
	protected boolean mShowTrash;
	/** The fragment on screen. */
	public Fragment activeFragment;
	/** How many fragments are on screen and on the back stack: 1 while the first one shows. */
	public int mfragmentCount;
	/** Height of the last touch on the screen. */
	public int yAxis;
	/** True while a program fragment is showing. */
	public boolean programViewFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				activeFragment = getSupportFragmentManager().findFragmentById(R.id.metadata_content);
				mfragmentCount = getSupportFragmentManager().getBackStackEntryCount() + 1;
			}
		});
	}

	@Override
	protected int getMainViewId() {
		return R.layout.metadata_view;
	}

	/**
	 * Shows the program as the screen's first fragment. May be called off the UI thread.
	 */
	protected void loadProgram(long programId) {
		showFragment(newProgramFragment(programId), false);
	}

	/**
	 * Shows the series as the screen's first fragment. May be called off the UI thread.
	 */
	protected void loadSeries(long seriesId) {
		SeriesViewFragment fragment = new SeriesViewFragment();
		fragment.setMetadataActivity(this);
		fragment.setSeriesId(seriesId);
		showFragment(fragment, false);
	}

	public void moveToPrevious() {
		moveTo(OnNowCache.getPosition() - 1);
	}

	public void moveToNext() {
		moveTo(OnNowCache.getPosition() + 1);
	}

	/**
	 * Shows the on-now item at this position, a program or a series; nothing happens past either
	 * end of the list.
	 */
	private void moveTo(int position) {
		List<Recommendable> items = OnNowCache.getRecommandables();
		if (items == null || position < 0 || position >= items.size()) {
			return;
		}
		OnNowCache.setPosition(position);
		final Recommendable item = items.get(position);
		new Thread(new Runnable() {
			public void run() {
				if (item.getProgramId() != -1) {
					loadProgram(item.getProgramId());
				} else {
					loadSeries(item.getSeriesId());
				}
			}
		}).start();
	}

	/**
	 * Opens a program over what is showing; back returns to it.
	 */
	public void switchToProgramView(long programId) {
		showFragment(newProgramFragment(programId), true);
	}

	public void swithToArticleViewFragment(List<Article> articles, int index) {
		ArticleViewFragment fragment = new ArticleViewFragment();
		fragment.setArticles(articles, index);
		showFragment(fragment, true);
	}

	public void switchToSlideshowViewFragment(Slideshow slideshow) {
		SlideshowViewFragment fragment = new SlideshowViewFragment();
		fragment.setSlideshow(slideshow);
		showFragment(fragment, true);
	}

	/**
	 * The series tabs report their touches here.
	 */
	public void onSeriesProgramTouchEvent(View view, MotionEvent event) {
		yAxis = (int) event.getY();
	}

	/**
	 * An episode's watched state changed in the series list: the program on screen shows it, if
	 * it is that episode.
	 */
	public void updateUserCheckin(Program program) {
		if (activeFragment instanceof ProgramViewFragment
				&& activeFragment.getArguments().getLong(PROGRAM_ID) == program.Id) {
			ProgramView programView = ((ProgramViewFragment) activeFragment).mProgramView;
			if (programView != null && programView.mUserCheckin != null) {
				programView.mUserCheckin.setProgram(program);
			}
		}
	}

	private ProgramViewFragment newProgramFragment(long programId) {
		ProgramViewFragment fragment = new ProgramViewFragment();
		Bundle arguments = new Bundle();
		arguments.putLong(PROGRAM_ID, programId);
		fragment.setArguments(arguments);
		fragment.setProgramId(programId);
		return fragment;
	}

	/**
	 * Puts the fragment on screen on the UI thread; a stacked one is put on the back stack.
	 */
	private void showFragment(final Fragment fragment, final boolean stacked) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					return;
				}
				Logger.Log.v(LOG_TAG, "showFragment %s", fragment);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.metadata_content, fragment);
				if (stacked) {
					transaction.addToBackStack(null);
				}
				transaction.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
				activeFragment = fragment;
				mfragmentCount = getSupportFragmentManager().getBackStackEntryCount() + 1;
			}
		});
	}
}
