package com.talralin.android.mobile.ui.settings.program;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.settings.SettingListItemDelegate;
import com.talralin.android.mobile.ui.settings.adapter.ProgramBlackListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The trashed series and programs. A row stays selected while it is trashed; the ones unselected
 * are restored when the user confirms on leaving.
 */
public class ProgramBlackListActivity extends Dashboard implements SettingListItemDelegate {
	private List<Object> mItems = new ArrayList<Object>();
	/** Ids of the rows to restore, not yet sent. */
	private Set<Long> mRestored = new HashSet<Long>();
	private ProgramBlackListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ProgramBlackListAdapter(this, mItems, this);
		((ListView) findViewById(R.id.program_blacklist_list)).setAdapter(mAdapter);
		findViewById(R.id.program_blacklist_reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogCreator.createResetProgramBlacklistConfirmation(ProgramBlackListActivity.this, mResetListener);
			}
		});

		TalraLinClient.getInstance().getBlacklistedUnities(new TalraLinClient.DefaultApiCallback<List<Long>>() {
			@Override
			public void onCompleted(List<Long> ids) {
				// A trashed id is a series, or a program without one.
				final List<Series> series = Series.populateAndPersist(ids);
				List<Long> programIds = new ArrayList<Long>(ids);
				for (Series s : series) {
					programIds.remove(Long.valueOf(s.Id));
				}
				final List<Program> programs = programIds.isEmpty() ? new ArrayList<Program>() : Program.populate(programIds);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mItems.addAll(series);
						mItems.addAll(programs);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	protected int getMainViewId() {
		return R.layout.settings_program_blacklist;
	}

	@Override
	public void listItemSelected(long id, boolean selected) {
		if (selected) {
			mRestored.remove(id);
		} else {
			mRestored.add(id);
		}
	}

	@Override
	public boolean listItemIsSelected(long id) {
		return !mRestored.contains(id);
	}

	/**
	 * With rows to restore, asks first and leaves once the answer is handled.
	 */
	@Override
	protected boolean canLeaveActivity() {
		if (mRestored.isEmpty()) {
			return super.canLeaveActivity();
		}
		DialogCreator.createProgramBlacklistsConfirmation(this, new DialogListener() {
			@Override
			public void onComplete(View v) {
				TalraLinClient.getInstance().whitelistUnities(new ArrayList<Long>(mRestored))
						.beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {
							@Override
							public void onFinished() {
								leave();
							}
						});
			}

			@Override
			public void onCancel() {
				leave();
			}
		});
		return false;
	}

	private void leave() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/** Reset marks every row to be restored. */
	private DialogListener mResetListener = new DialogListener() {
		@Override
		public void onComplete(View v) {
			for (Object item : mItems) {
				mRestored.add(item instanceof Program ? ((Program) item).Id : ((Series) item).Id);
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onCancel() {
		}
	};
}
