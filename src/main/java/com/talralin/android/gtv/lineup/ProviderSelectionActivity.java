/*
 * Shows the TV lineups available for a zip code passed in the intent and hands the chosen lineup
 * ID, description and zip code on to ProviderSelectedActivity. onCreate can wait up to about 17.5
 * seconds for tuner channel data. finishInit then either sends the channels and call signs to the
 * server for an automatic best match, or fetches every lineup for the zip code and fills the list.
 * The three id-keyed maps filled by the server callback are shared by the list click handler, the
 * remote select handler, getDescription and the adapter, so those paths only work once the lineup
 * response has arrived. A missing zip code, the back key, or a failed match (ID -1) all lead back
 * to ProviderZipCodeActivity.
 */
package com.talralin.android.gtv.lineup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Provider;
import com.talralin.android.api.model.ProviderLineup;
import com.talralin.android.api.model.ProviderLineupInfo;
import com.talralin.android.api.model.ProviderLineupInfoMatch;
import com.talralin.android.api.model.ProviderType;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;
import com.talralin.android.utility.TextHelpers;
import com.talralin.android.utility.UIHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProviderSelectionActivity extends Activity implements View.OnKeyListener, InputKeyInterface {
	public static final int                                   PROVIDER_SELECTED = 1001;
	private static final String                               LOG_TAG           = ProviderSelectionActivity.class.getName();
	/**
	 * Providers, lineups and provider types from the last lineup response, each keyed by its own
	 * Id; they stay null until onCompletedHandler runs.
	 */
	private HashMap<Integer, ProviderType>                      mProviderTypes;
    private HashMap<Integer, Provider>                          mProviders;
    private HashMap<Integer, ProviderLineup>                    mLineups;

	private TextView                                         mContentText;
	private ListView                                         mProviderList;
	/**
	 * Read from the "zipcode" extra; it is passed along to every screen this activity opens.
	 */
	private String                                           zipCode           = null;
	/**
	 * When true, the channel wait and server-side channel matching are skipped, and the user
	 * always picks from the full list.
	 */
	private boolean                                          forceUserLineupSelection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.gtv_provider_selection_view);

			// Get the bundle sent over - should be the zip code
			if (getIntent().getExtras() != null) {
				zipCode = getIntent().getExtras().getString("zipcode");
				forceUserLineupSelection = getIntent().getExtras().getBoolean("forceUserLineupSelection", false);
			}
			// If the zip code is empty, just forward them back to the input
			// page
			if (zipCode != null && zipCode.length() != 0) {
				mProviderList = (ListView) findViewById(R.id.gtv_list);
				mContentText = (TextView) findViewById(R.id.gtv_content_available_id);

				// Waits only when channel matching is wanted but no channel data exists yet.
				if (!this.forceUserLineupSelection && !TuningHelpers.haveChannelData(ProviderSelectionActivity.this)) {
					final ProgressDialog progress = ProgressDialog.show(ProviderSelectionActivity.this, getString(R.string.gtv_determine_provider_list), getString(R.string.gtv_please_wait), true);
					new Thread(new Runnable() {
						public void run() {
							// Poll for channel data for a limited time
							int counter = 0;
							boolean hasChannels = TuningHelpers.haveChannelData(ProviderSelectionActivity.this);
							// Each pass sleeps 500 ms, so at most 35 passes wait about 17.5
							// seconds before giving up and showing the plain list.
							while (!hasChannels && counter < 35)
							{
								hasChannels = TuningHelpers.haveChannelData(ProviderSelectionActivity.this);
								counter++;
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							Logger.Log.v(LOG_TAG, "hasChannels: %b counter: %d", hasChannels, counter);

							// finishInit touches views, so it must run on the UI thread; it checks
							// the channel data again to choose the path.
							runOnUiThread(new Runnable() {
								public void run() {
									progress.hide();
									finishInit();
								}
							});
						}
					}).start();
				} else {
					finishInit();
				}
			} else {
				// With no zip code there is nothing to look up, so the user goes back to enter
				// one.
				Intent i = new Intent(this, ProviderZipCodeActivity.class);
				startActivity(i);
				finish();
			}
		} catch (Exception ex) {
			Logger.Log.logException(LOG_TAG, ex);
		}
	}

	private void finishInit() {
		// If the TV put the channels on the box, then cool, use those
		if (this.forceUserLineupSelection || !TuningHelpers.haveChannelData(ProviderSelectionActivity.this)) {
			getLineupFromPostalCode(zipCode);
		} else {
			getLineupFromPostalCodeAndChannels(zipCode);
		}
	}

	private void backPress() {
		Intent i = new Intent(this, ProviderZipCodeActivity.class);
		startActivity(i);
		finish();
	}

	protected void selectionCall(int position) {
		// Passes a null provider, so this overload always takes the early return to the zip code
		// screen.
		selectionCall(null, false, position);
	}

	protected void selectionCall(Provider provider) {
		selectionCall(provider, false, -1);
	}
	
	/**
	 * A provider lineup was chosen. Go to the next activity, sending the
	 * lineup ID, provider description and zip code; without a valid lineup,
	 * go back to the zip code input.
	 */
	protected void selectionCall(Provider provider, final boolean autoDetected, final int position) {
		if (provider == null || provider.lineup.Id == -1) {
			Intent i = new Intent(this, ProviderZipCodeActivity.class);
			i.putExtra("zipcode", zipCode);
			startActivity(i);
			finish();
			return;
		}

		Intent intent = new Intent(this, ProviderSelectedActivity.class);
		intent.putExtra("LineupVal", provider.lineup.Id);
		intent.putExtra("autoDetected", autoDetected);
		String selectedProvider = provider.Description;
		// A list position makes the sent description the rebuilt one from getDescription, with
		// type and location added; -1 keeps provider.Description.
		if (position > -1) {
			selectedProvider = getDescription(position);
		}
		intent.putExtra("selectedProvider", selectedProvider);
		intent.putExtra("zipcode", zipCode);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets up the list, and fills it with the lineups for the zip code from the server.
	 */
	protected void getLineupFromPostalCode(String postalCode) {
		// The list click listener maps a row back to its Provider through mProviders and attaches
		// the full lineup from mLineups before handing it to selectionCall.
		mContentText.setVisibility(View.VISIBLE);
		// Set listener
		if (mProviderList != null) {
			mProviderList.setOnKeyListener(this);

			mProviderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
					ProviderLineup providerLineup = (ProviderLineup) adapterView.getItemAtPosition(position);
					Provider provider = mProviders.get(providerLineup.ProviderId);
					provider.lineup = mLineups.get(providerLineup.Id);
					selectionCall(provider);
				}
			});
		}

		TalraLinClient.getInstance().getLineupInfoForPostalCode(postalCode)
				.beginExecute(new TalraLinClient.DefaultApiCallbackHandler<ProviderLineupInfo>() {
			@Override
			public void onApiExceptionHandler(ApiException ex) {
				// Both failure callbacks show the same generic error dialog and leave the list
				// empty.
				UIHelpers.showDialog(ProviderSelectionActivity.this, R.string.gtv_login_error_title, R.string.gtv_login_unknown_error);
			}

			@Override
			public void onExceptionHandler(Exception ex) {
				UIHelpers.showDialog(ProviderSelectionActivity.this, R.string.gtv_login_error_title, R.string.gtv_login_unknown_error);
			}

			@Override
			public void onCompletedHandler(ProviderLineupInfo result) {
				// Rebuilt on each response so lookups from list rows match the lineups shown in
				// the adapter.
				mProviders = new HashMap<Integer, Provider>();
				for (Provider provider : result.Providers) {
					mProviders.put(provider.Id, provider);
				}
                
				mLineups = new HashMap<Integer, ProviderLineup>();
				for (ProviderLineup lineup : result.Lineups) {
					mLineups.put(lineup.Id, lineup);
				}
                
				mProviderTypes = new HashMap<Integer, ProviderType>();
				for (ProviderType providerType : result.Types) {
					mProviderTypes.put(providerType.Id, providerType);
				}
				
				if (mProviderList != null) {
					// The adapter holds result.Lineups directly, so row positions line up with
					// that list.
					mProviderList.setAdapter(new ProviderLineupAdapter(ProviderSelectionActivity.this, R.layout.gtv_provider_list_item, result.Lineups));
                }
			}
		});
	}

	protected void getLineupFromPostalCodeAndChannels(String postalCode) {
		List<String> channels = new ArrayList<String>();
		List<String> callSigns = new ArrayList<String>();
		// Fills both lists in place with the tuner's channel numbers and call signs, which the
		// server matches against its lineups.
		TuningHelpers.getChannelData(ProviderSelectionActivity.this, channels, callSigns);

		TalraLinClient.getInstance().getLineupInfoForPostalCodeAndChannels(postalCode, channels, callSigns)
				.beginExecute(new TalraLinClient.DefaultApiCallbackHandler<ProviderLineupInfoMatch>() {
			@Override
			public void onApiExceptionHandler(ApiException ex) {
				// Any failure of the automatic match falls back to the manual list for the same
				// zip code.
				getLineupFromPostalCode(zipCode);
			}

			@Override
			public void onExceptionHandler(Exception ex) {
				getLineupFromPostalCode(zipCode);
			}

			@Override
			public void onCompletedHandler(ProviderLineupInfoMatch result) {
				// Use the best matching lineup as the auto-detected provider
				Provider provider = new Provider();
				provider.lineup = new ProviderLineup();
				// No match comes back as null, which stands for the -1 that selectionCall checks.
				provider.lineup.Id = result.BestMatchId != null ? result.BestMatchId : -1;
				provider.Description = result.BestMatchDescription;

				// On success the list is skipped entirely and the match goes straight to
				// selectionCall, flagged as auto-detected.
				selectionCall(provider, true, -1);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Close this screen once the launched activity returns
		finish();
	}

	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back always returns to zip code entry; other key-downs go to
            // InputKeyDeterminer.onKey with this activity as the InputKeyInterface, and its result
            // is returned.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                backPress();
            }
            else {
                return InputKeyDeterminer.onKey(this, event, null);
            }
        }

        return false;
    }
    
    @Override
    public boolean onSelect(View view) {
    	// Acts only when the list has focus and a row is selected; the return value is true either
    	// way.
    	if (mProviderList.isFocused()) {
	    	ProviderLineup selectedProvider = (ProviderLineup)mProviderList.getSelectedItem();
	        if (selectedProvider != null) {
	        	Provider provider = mProviders.get(selectedProvider.ProviderId);
	        	provider.lineup = mLineups.get(selectedProvider.Id);
	        	
	        	selectionCall(provider);
	        }
    	}
        
        return true;
    }

    @Override
    public boolean onRequestFocus(View view) {
        return false;
    }

    @Override
    public boolean onMoveUp(View view) {
    	if (mProviderList != null) {
    		// The move handlers shift the list selection one row and return true to consume the
    		// key.
    		mProviderList.setSelection(mProviderList.getSelectedItemPosition() - 1);
    	}

        return true;
    }

    @Override
    public boolean onMoveDown(View view) {
    	if (mProviderList != null) {
    		if (mProviderList != null && mProviderList.getCount() > 0  && mProviderList.getSelectedItemPosition() < mProviderList.getCount() ) {
    			mProviderList.setSelection(mProviderList.getSelectedItemPosition() + 1);
    		}
    	}
        return true;
    }

    @Override
    public boolean onMoveLeft(View view) {

        return false;
    }

    @Override
    public boolean onMoveRight(View view) {
        return false;
    }

    @Override
    public boolean onPageUp(View view) {
        return false;
    }

    @Override
    public boolean onPageDown(View view) {
        return false;
    }
    
	static class ProviderViewHolder {
		TextView location;
		TextView description;
	}

	/**
	 * Builds the row text from the maps. For example, provider "Metro" with type "Cable",
	 * DeviceType "X" and Location "Springfield" gives "Metro - Digital (Springfield)"; a
	 * "DigitalOta" type adds no suffix, giving "Metro (Springfield)".
	 */
	private String getDescription(int position) {
		ProviderLineup location = (ProviderLineup) mProviderList.getItemAtPosition(position);
		Provider provider = mProviders.get(location.ProviderId);

		ProviderType providerType = mProviderTypes.get(provider.ProviderTypeId);
		String type = providerType.Type;
		if (type.equals("DigitalOta")) {
			type = "";
		} else if (providerType.Type.equals("Cable") && location.DeviceType.equals("X")) {
			type = "Digital";
		}

		String description = provider.Description;
		if (!TextHelpers.isNullOrEmpty(type)) {
			description = String.format("%s - %s", description, type);
		}

		if (!TextHelpers.isNullOrEmpty(provider.Location)) {
			description = String.format("%s (%s)", description, provider.Location);
		}

		return description;
	}
	
    /**
     * Serves the lineup list to the ListView; getCount and getItem give 0 and null rather than
     * throwing when the list is missing or the position is out of range.
     */
    class ProviderLineupAdapter extends ArrayAdapter<ProviderLineup> {
        private Context mContext;
        private List<ProviderLineup> mItems;

        public ProviderLineupAdapter(Context context, int viewResourceId, List<ProviderLineup> items) {
            super(context, viewResourceId, items);

            mContext = context;
            mItems = items;
        }

        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        public ProviderLineup getItem(int position) {
            if (mItems != null && position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            }
            else {
                return null;
            }
        }

        /**
         * Uses the row position as the id, since lineups carry no separate list id here.
         */
        public long getItemId(int position) {
            return position;
        }

        public List<ProviderLineup> getItems() {
            return mItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProviderViewHolder viewHolder;

            View view = convertView;
            // Inflates a row once and caches its two TextViews in a ProviderViewHolder tag;
            // recycled rows reuse the holder.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.gtv_provider_list_item, null);
                viewHolder = new ProviderViewHolder();
                viewHolder.location = (TextView)view.findViewById(R.id.gtv_location);
                viewHolder.description = (TextView)view.findViewById(R.id.gtv_description);
                view.setTag(viewHolder);               
            } else {
                viewHolder = (ProviderViewHolder)view.getTag();                
            }
            
            // Only the location TextView gets text, the string built by getDescription.
            viewHolder.location.setText(getDescription(position));
            
            return view;
        }
    }
}
