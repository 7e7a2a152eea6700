package com.talralin.android.mobile.ui.metadata.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.R;

/**
 * Top of the program and series screens: the name, and the trash box for it.
 */
public class HeaderView extends RelativeLayout {

	private TextView mTitleTextView;
	private ProgramBlackView mProgramBlackView;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.metadata_header_view, this, true);
		mTitleTextView = (TextView) findViewById(R.id.header_title);
		mProgramBlackView = (ProgramBlackView) findViewById(R.id.program_black_view);
	}

	/**
	 * The program screen passes true. A program of a series shows the series name.
	 */
	public void loadheaderView(boolean programScreen, Program program) {
		mTitleTextView.setText(program.Series != null ? program.Series.Name : program.Title);
		mProgramBlackView.setView(program);
	}

	/**
	 * The series screen passes false.
	 */
	public void loadheaderView(boolean programScreen, Series series) {
		mTitleTextView.setText(series.Name);
		mProgramBlackView.setView(series);
	}
}
