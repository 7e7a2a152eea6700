/*
 * Full-screen overlay that lets the user rate a series, or a program when no series is given, on a
 * 0-5 scale where 0 is shown as "No Rating". The constructor inflates the layout, fills a list
 * with the six values and sends both row clicks and the remote's select key into rateSeries.
 * rateSeries sends the chosen value to the API client, together with any recommended rating the
 * client already holds. It then passes the value on to the hosting MetaDataActivity when that is
 * the context. Up and down keys wrap the selection and refresh the adapter so the row background
 * follows.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.gtv.R;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;

import java.util.ArrayList;

public class RateView extends RelativeLayout implements InputKeyInterface {

	private Context mContext;
	private LayoutInflater mInflater;

	private RateAdapter mAdapter;

	private ListView lv;

	/**
	 * The series takes precedence in rateSeries; the program id is used only when the series is
	 * null.
	 */
	private Series mSeries;
	private Program mProgram; 
	
	public RateView(Context context, Series series, Program program) 
	{
		super(context);
		mContext = context;
		mSeries = series;
		mProgram = program;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout itself, so the findViewById call below can find the ratings
		// list.
		mInflater.inflate(R.layout.gtv_rate, this);
		
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(layoutParams);

		setBackgroundColor(0xBB000000);

		// 0 means "No Rating", 1-5 are star ratings
		ArrayList<Integer> ratings = new ArrayList<Integer>();
		// Six entries, 0 through 5, so each row's position equals its rating value.
		for(int i=0; i<6; ++i)
		{
			ratings.add(i);
		}
		mAdapter = new RateAdapter(mContext, R.layout.gtv_rate_list_item,
				ratings);
		
		lv = (ListView)this.findViewById(R.id.gtv_ratingsList);

		lv.setAdapter(mAdapter);
		lv.setOnKeyListener(new InputKeyDeterminer(this));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Position equals rating here, so clicking row 3 rates 3.
				Integer rating = (Integer)parent.getItemAtPosition(position);
				rateSeries(rating);
			}
		});
	}
	
	/**
	 * Uses the series id, else the program id; -1 means neither was given, and then nothing is
	 * sent. The predicted rating stays -1 unless the client returns a rating object for that id,
	 * in which case its RecommendedRating is sent along with the current time in milliseconds.
	 */
	private void rateSeries(Integer rating)
	{
		TalraLinClient client = TalraLinClient.getInstance();
		
		long mUnityId = -1; 
		if(mSeries != null)
		{
			mUnityId = mSeries.Id;
		}
		else if(mProgram != null)
		{
			mUnityId = mProgram.Id;
		}
		
		if(mUnityId != -1)
		{
			double predictedRating = -1;
			
			UnityObjectRating unityObjectRating = TalraLinClient.getInstance().getUnityObjectRating(mUnityId);
			if(unityObjectRating != null)
			{
				predictedRating = unityObjectRating.RecommendedRating;
			}
			
			client.setUnityRating(mUnityId, rating, predictedRating, System.currentTimeMillis());

			// Only a MetaDataActivity host is told about the new rating; any other context just
			// gets the upload.
			if(mContext instanceof MetaDataActivity)
			{
				((MetaDataActivity)mContext).setSeriesRating(rating);
			}
		}
	}

	private class RateAdapter extends ArrayAdapter<Integer> {
		private Context mContext;
		private ArrayList<Integer> mItems;

		public RateAdapter(Context context, int textViewResourceId,
				ArrayList<Integer> items) {
			super(context, textViewResourceId, items);
			mContext = context;
			mItems = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.gtv_rate_list_item, null);
			}

			Integer rating = mItems.get(position);
			// 0 gets the "No Rating" text row. Values 1-5 get a five-star bar filled to that
			// count, so 3 fills three stars.
			if (rating >= 0) 
			{
				TextView title = (TextView) convertView.findViewById(R.id.gtv_rateTitle);
				RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.gtv_ratingBar);
				if(rating == 0)
				{
					title.setVisibility(View.VISIBLE);
					title.setText("No Rating");
					title.setTextColor(mContext.getResources().getColor(android.R.color.white));
					ratingBar.setVisibility(View.GONE);
				}
				else
				{
					title.setVisibility(View.GONE);
					ratingBar.setVisibility(View.VISIBLE);
					// The bar is disabled and made non-focusable and non-clickable, so it only
					// displays the value while focus and clicks stay with the list row.
					ratingBar.setEnabled(false);
					ratingBar.setFocusable(false);
					ratingBar.setFocusableInTouchMode(false);
					ratingBar.setClickable(false);
					ratingBar.setNumStars(5);
					ratingBar.setRating((float) rating);
				}
			}

			// The selected row gets a different background from the others. The move handlers call
			// notifyDataSetChanged so this check runs again after each move.
			if (lv.getSelectedItemPosition() == position) 
			{
				convertView.setBackgroundColor(android.R.color.transparent);
			} 
			else 
			{
				convertView.setBackgroundColor(0xFF222222);
			}

			return convertView;
		}

	}

	/**
	 * Rates with the value of the row under the list selection; because rows map one-to-one to
	 * values, selection 4 rates 4.
	 */
	@Override
	public boolean onSelect(View view) 
	{
		Integer rating = (Integer) lv.getItemAtPosition(lv.getSelectedItemPosition());
		rateSeries(rating);
		
		return true;
	}

	@Override
	public boolean onRequestFocus(View view) 
	{
		lv.requestFocus();
		return true;
	}

	@Override
	public boolean onMoveRight(View view) 
	{
		return false;
	}

	@Override
	public boolean onMoveLeft(View view) 
	{
		return false;
	}

	/**
	 * Past the last of the six rows the selection wraps back to row 0, then the rows are redrawn
	 * so the selected background moves.
	 */
	@Override
	public boolean onMoveDown(View view) {
		
		int selectedPosition = lv.getSelectedItemPosition();
		if(selectedPosition == lv.getCount()-1)
		{
			selectedPosition=0;
		}
		else
		{
			++selectedPosition;
		}
		
		lv.setSelection(selectedPosition);
		mAdapter.notifyDataSetChanged();
		
		return true;
	}

	/**
	 * Row 0 wraps to row 5, the last of the six.
	 */
	@Override
	public boolean onMoveUp(View view) {
		int selectedPosition = lv.getSelectedItemPosition();
		if(selectedPosition == 0)
		{
			selectedPosition=lv.getCount()-1;
		}
		else
		{
			--selectedPosition;
		}
		
		lv.setSelection(selectedPosition);
		mAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onPageUp(View view) 
	{
		return false;
	}

	@Override
	public boolean onPageDown(View view) 
	{
		return false;
	}
	
	

}
