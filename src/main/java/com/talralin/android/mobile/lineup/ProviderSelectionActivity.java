/*
 * Lists the provider lineups found for a zip code and lets the user pick one. The lineup data is
 * not carried in the intent: it is read from the static ProviderUtil holder, which the zip-code
 * screen fills before it starts this one. Only the zip comes in the intent, as "ZipValue".
 * getLineupFromPostalCode builds id maps of providers and provider types and sorts the lineups.
 * getDescription uses those maps to build each row's label, so the maps must be built before
 * sorting or drawing rows. Choosing a row and pressing Next starts ProviderSelectedActivity for a
 * result. A RESULT_CLOSE_ALL coming back from it closes this screen too.
 */
package com.talralin.android.mobile.lineup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.GradientTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.Provider;
import com.talralin.android.api.model.ProviderLineup;
import com.talralin.android.api.model.ProviderLineupInfo;
import com.talralin.android.api.model.ProviderType;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.utility.TextHelpers;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ProviderSelectionActivity extends Dashboard {
    private GradientTextView mChangeZip;
    private static final String LOG_TAG = ProviderSelectionActivity.class.getName();
    private HashMap<Integer, Provider> mProviders;
    private ListView mProviderListView;
    private Button btNext;
    private HashMap<Integer, ProviderType> mProviderTypes;
    /**
     * Adapter position of the checked row, or -1 when none is checked. The item-click listener
     * writes it; getView and the Next button read it.
     */
    private int mCheckedPosition;
    private Intent intent;
    private String mZipcode;
    private TextView mLineupText,mLineupMsg;
    private Button mEditSearch;
    private RelativeLayout mProviderHeader;

    @Override
    protected int getMainViewId() {
        return R.layout.provider_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();

        btNext = (Button) findViewById(R.id.provider_next);
        mLineupText = (TextView) findViewById(R.id.zipcode_id);
        mLineupMsg = (TextView) findViewById(R.id.provider_text_selection);
        mProviderListView = (ListView) findViewById(R.id.search_list);
        mProviderHeader = ((RelativeLayout) findViewById(R.id.providerHeader));
        mEditSearch = ((Button) findViewById(R.id.provider_editsearch));

        // No stored info, or an empty lineup list, switches to the "no results" layout. The list
        // and the Next button are hidden, and an edit-search button returns to the zip screen.
        if( ProviderUtil.getProviderLineupInfo()==null || ProviderUtil.getProviderLineupInfo().Lineups.size()==0 ){
            btNext.setVisibility(View.GONE);

            if(mProviderHeader!=null){
                // Stretches the header to fill the space between the nav bar and the footer, where
                // the hidden list would have been.
                RelativeLayout.LayoutParams providerHeaderParams = (RelativeLayout.LayoutParams) mProviderHeader.getLayoutParams();
                providerHeaderParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                providerHeaderParams.addRule(RelativeLayout.BELOW, R.id.provider_nav_id);
                providerHeaderParams.addRule(RelativeLayout.ABOVE, R.id.providerFooter);
                mProviderHeader.setLayoutParams(providerHeaderParams);
            }
            mProviderListView.setVisibility(View.GONE);
            mEditSearch.setVisibility(View.VISIBLE);
            mEditSearch.setEnabled(true);
            mEditSearch.setSelected(true);
            mEditSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mLineupText.setText(R.string.provider_text_result_msg);
            mLineupMsg.setText(R.string.provider_text_selection_msg);
            // Appends the zip to the message just set from resources.
            setProviderResult();
        }else{
            // Non-empty case: the zip line is kept to one line, and the list is filled and wired
            // up.
            mLineupText.setLines(1);
            setListView(intent);
        }

        // Set after the list is wired, but the listeners only read it on later clicks, so every
        // screen starts with no row checked.
        mCheckedPosition = -1;
        final SpannableString changeText = new SpannableString("Change Zip Code");
        changeText.setSpan(new UnderlineSpan(), 0, changeText.length(), 0);
        mChangeZip = (GradientTextView) findViewById(R.id.re_enter_zip);
        if(mChangeZip!=null){
            mChangeZip.setText(changeText);
            mChangeZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing without setting a result leaves the zip screen open. Its onRestart
                    // then clears the field and repeats the location lookup.
                    finish();
                }
            });
        }
    }

    /**
     * Appends the zip from "ZipValue" to whatever the zip text view already shows. For example,
     * with text T and zip 12345 it becomes "T 12345.". With no zip the text is left unchanged.
     */
    void setProviderResult() {
        final String providerResult =  mLineupText.getText().toString();
        if(intent!=null) {
            mZipcode = intent.getStringExtra("ZipValue");
        }
        if (!TextHelpers.isNullOrEmpty(mZipcode)) {
            mLineupText.setText(providerResult + " " + mZipcode + ".");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(resultCode) {
            case ProviderUtil.RESULT_CLOSE_ALL:
                setResult(ProviderUtil.RESULT_CLOSE_ALL);
                finish();
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setListView(Intent intent) {
        try {
            setProviderResult();
            // Fills the provider and type maps and sets the adapter; the click listeners below
            // depend on both.
            getLineupFromPostalCode();
            mProviderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Only visible rows exist as child views, so only their checkbox images are
                    // updated here. Rows scrolled into view later get the right image from
                    // getView, which reads mCheckedPosition.
                    for (int i = 0; i < adapterView.getChildCount(); i++) {
                        final View v = adapterView.getChildAt(i);
                        if (v != null) {
                            final int viewPosition = adapterView.getPositionForView(v);
                            final ImageView checkBoxImage = (ImageView) v.findViewById(R.id.check_id);
                            if (checkBoxImage != null) {
                                if (viewPosition == position) {
                                    mCheckedPosition = position;
                                    checkBoxImage.setImageResource(R.drawable.remote_checkbox_checked);
                                } else {
                                    checkBoxImage.setImageResource(R.drawable.remote_checkbox);
                                }
                            }
                        }
                    }
                    btNext.setEnabled(true);
                }
            });

            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With mCheckedPosition still -1, AdapterView.getItemAtPosition returns null,
                    // so Next does nothing until a row has been picked.
                    ProviderLineup selectedItem = (ProviderLineup) mProviderListView.getItemAtPosition(mCheckedPosition);
                    if (selectedItem != null) {
                        Intent intent = new Intent(ProviderSelectionActivity.this, ProviderSelectedActivity.class);
                        intent.putExtra("LineupVal", selectedItem.Id);
                        intent.putExtra("zipCode", mZipcode);
                        // The position is boxed to an Integer, so getDescription looks the lineup
                        // up through the list. That path keeps the "Over the Air" label instead of
                        // blanking it.
                        final String description = getDescription(mCheckedPosition);
                        intent.putExtra("selectedProvider", description);
                        startActivityForResult(intent, 0);
                    }
                }
            });
        } catch (Exception e) {
            Logger.Log.logException(LOG_TAG, e);
        }
    }

    /** 
	 * 
	 * gets the lineup information for a particular postal code
	 */
	private void getLineupFromPostalCode() {
		try {
			// Reads the static holder filled by ProviderZipCodeActivity; null leaves the maps
			// unset and the list without an adapter.
			ProviderLineupInfo info = ProviderUtil.getProviderLineupInfo();
			if (info != null) {
				// Maps are keyed by Id. For a duplicate Id the later entry replaces the earlier
				// one.
				mProviders = new HashMap<Integer, Provider>();
				for (Provider p : info.Providers)  {
					mProviders.put(p.Id, p);
				}
				mProviderTypes = new HashMap<Integer, ProviderType>();
				for (ProviderType p : info.Types) {
					mProviderTypes.put(p.Id, p);
				}
				// Sort the lineups by description
				final List<ProviderLineup> pList = info.Lineups;
				// Sorts the shared info.Lineups list in place, since pList is the same list. The
				// comparator calls getDescription, which needs the two maps built just above.
				Collections.sort(pList, new ProviderComparator());
                if (mProviderListView != null) {
                    mProviderListView.setAdapter(
                            new ProviderLineupAdapter(this, R.layout.provider_list_item, info.Lineups));
                }
			}
		} catch (Exception e){	
			Logger.Log.logException(LOG_TAG, e); 
		}
	}

	/**
	 * Compare provider description 
	 */
	class ProviderComparator implements Comparator<ProviderLineup> {
		@Override
		public int compare(ProviderLineup lineup, ProviderLineup lineup2) {
			// Passing the lineup object rather than a position selects the sort variant of the
			// label, in which over-the-air labels become a single space.
			return getDescription(lineup).compareTo(getDescription(lineup2));
		}
	}
	
    /**
     * An inner class, so each row reads the activity's mCheckedPosition and getDescription
     * directly.
     */
    class ProviderLineupAdapter extends ArrayAdapter<ProviderLineup> {
        LayoutInflater mInflater;
        public ProviderType type;

        public ProviderLineupAdapter(Context context, int viewResourceId, List<ProviderLineup> objects) {
            super(context, viewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }
        
        public ProviderLineupAdapter(Context context) {
            super(context,0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.provider_list_item, null);
           }
            final TextView location = (TextView) convertView.findViewById(R.id.description);
            final ImageView checkBoxImage = (ImageView) convertView.findViewById(R.id.check_id);
            // Rows are recycled, so the checkbox image is reset on every bind; otherwise a reused
            // row would keep another row's checked state.
            checkBoxImage.setTag(position);
            if (position == mCheckedPosition) {
                checkBoxImage.setImageResource(R.drawable.remote_checkbox_checked);
            } else {
                checkBoxImage.setImageResource(R.drawable.remote_checkbox);
            }

			location.setText(getDescription(position));
			
			return convertView;
			
		}
}
	/**
	 * Accepts either a ProviderLineup, when sorting, or an Integer adapter position, when drawing
	 * or submitting; the label is built the same way for both. Example: provider description
	 * "Acme" of type "Cable", device type "X", location "Springfield" gives "Acme - Digital
	 * (Springfield)".
	 */
	private String getDescription(Object object) {
		final ProviderLineup lineup;
		if (object instanceof ProviderLineup) {
			lineup = (ProviderLineup) object;
		} else {
			// The position must index the adapter already set on the list view, so this branch
			// only works after getLineupFromPostalCode.
			lineup = (ProviderLineup) mProviderListView.getItemAtPosition((Integer)object);
		}
		final Provider p = mProviders.get(lineup.ProviderId);
		final ProviderType type = mProviderTypes.get(p.ProviderTypeId);
		String subLabel = type.Type;
		// "DigitalOta" adds no type suffix. Cable lineups with device type "X" show "Digital"
		// instead of the type name.
		if (subLabel.equals("DigitalOta")) {
			subLabel = "";
		} else if (type.Type.equals("Cable") && lineup.DeviceType.equals("X")) {
			subLabel = "Digital";
		}
		String label = p.Description;
		if (!TextHelpers.isNullOrEmpty(subLabel)) {
			// Add the type to the label to differentiate
			label = String.format("%s - %s", label, subLabel);
		}
		if (!TextHelpers.isNullOrEmpty(p.Location)) {
			// Add the location
			label = String.format("%s (%s)", label, p.Location);
		}
		// An empty description with no suffix and no location falls back to "Over the Air".
		if (TextHelpers.isNullOrEmpty(label) && TextHelpers.isNullOrEmpty(subLabel)) {
		    label="Over the Air";
		}
		// Only in the sort path, any label starting with "Over the Air" becomes a single space. A
		// space orders before letters and digits in String.compareTo, so these lineups sort ahead
		// of named providers.
		if (object instanceof ProviderLineup && label.startsWith("Over the Air")) {
			label = " ";
		}
		return label;
	}
}
