/*
 * Shows the program format types marked IncludeInSettings as a selectable list and tracks the
 * user's unsaved changes to their saved on/off preferences. fetchData inflates the layout and
 * takes the types either from the client cache, filtering them on a new thread, or from an API
 * call. Either path then loads the saved preferences from cache or API, and create finally builds
 * the list on the UI thread. mUserPreferences holds only pending edits, which listItemIsSelected
 * consults before the saved list; saveUserPreferences sends them to the server and clears them on
 * success. The reset button replaces the pending edits with an enabled entry for every saved
 * preference.
 */
package com.talralin.android.mobile.ui.settings.playablesources;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.IdFlag;
import com.talralin.android.api.model.ProgramFormatType;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.settings.SettingListItemDelegate;
import com.talralin.android.mobile.ui.settings.adapter.PlayableSourcesAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlayableSourcesView extends LinearLayout implements SettingListItemDelegate {
    // Host activity.
    private Activity mContext;

    // Adapter.
    private PlayableSourcesAdapter mAdapter;

    // List View.
    private ListView mListView;

    // Reset button
    private Button mResetButton;

    /**
     * A pending edit for one format id. Equality and hash use Id alone, so contains, indexOf and
     * remove on the list find an edit by id whatever its Enabled value.
     */
    private class TagId 
    {
        public long Id;
        public boolean Enabled;

        public TagId(long id, boolean enabled) 
        {
            this.Id = id;
            this.Enabled = enabled;
        }

        @Override
        public boolean equals(Object obj) 
        {
            boolean equals = false;
            
            if (obj instanceof TagId) 
            {
            	TagId tagId = (TagId)obj;
            	equals = (tagId.Id == this.Id);
            }
            return equals;
               
        }

        @Override
        public int hashCode() 
        {
        	return new Long(this.Id).hashCode();
        }

    };

    /**
     * Pending edits not yet saved; created in fetchData, so fetchData must run before any method
     * that reads it.
     */
    private List<TagId> mUserPreferences;

    /**
     * Format types with IncludeInSettings set, kept in their fetched order and handed to the
     * adapter in create.
     */
    private List<ProgramFormatType> ONLY_PLAYABLE_SOURCES;

    /**
     * Saved preferences as last fetched, consulted for any id that has no pending edit.
     */
    private List<IdFlag> ORIGINAL_PROGRAM_FORMAT_PROFESS;

    // Reset confirmed: mark every stored preference as enabled.
    private DialogListener mDialogListener = new DialogListener()
    {
        @Override
        public void onComplete(View view)
        {
            // Afterwards every id reads as not selected in listItemIsSelected, since Enabled true
            // maps to unselected; the change stays pending until saved.
            mUserPreferences.clear();
            for (IdFlag idFlag : ORIGINAL_PROGRAM_FORMAT_PROFESS)
            {
                TagId tagId = new TagId(idFlag.Id, true);
                mUserPreferences.add(tagId);
            }
            // The adapter is notified on the UI thread, and only if create has already built it.
            mContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onCancel()
        {
        }
    };

    public PlayableSourcesView(Activity context) 
    {
        super(context);
        this.mContext = context;
    }
    
    protected void fetchData() 
    {
        LayoutInflater mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.settings_playable_sources, this, true);

        // Created before any asynchronous work starts, so pending-edit queries work while loading
        // is still under way.
        this.mUserPreferences = new ArrayList<TagId>();
    	
        final List<ProgramFormatType> programFormatTypes = TalraLinClient.getInstance().getCachedProgramFormatTypes();
        // An empty cached list is treated like a missing one and fetched from the API.
        if (programFormatTypes != null && programFormatTypes.size() > 0) 
        {
        	// Filtering and the preference load run on this new thread; create later moves the
        	// view work back to the UI thread.
        	new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					List<ProgramFormatType> playableSources = new ArrayList<ProgramFormatType>();
		            for(ProgramFormatType programFormatType : programFormatTypes) 
		            {
		                if(programFormatType.IncludeInSettings) 
		                {
		                    playableSources.add(programFormatType); 
		                }
		            }
		            PlayableSourcesView.this.ONLY_PLAYABLE_SOURCES = playableSources;
		            loadUserPreferences();
				}
			}).start();
        	
        } 
        else
        {    
        	// Applies the same IncludeInSettings filter as the cached path, this time to the
        	// fetched result.
        	TalraLinClient.getInstance().getProgramFormatTypes().
        		beginExecute(new TalraLinClient.DefaultApiCallback<List<ProgramFormatType>>()
            	{

					@Override
					public void onCompleted(List<ProgramFormatType> result) 
					{
						List<ProgramFormatType> playableSources = new ArrayList<ProgramFormatType>();
						 for(ProgramFormatType programFormatType : result) 
				            {
				                if(programFormatType.IncludeInSettings) 
				                {
				                    playableSources.add(programFormatType); 
				                }
				            }
						 PlayableSourcesView.this.ONLY_PLAYABLE_SOURCES = playableSources;
						 loadUserPreferences();
					}
            	});
        }
    }

    private void loadUserPreferences() 
    {
    	// Uses the cached preferences when they are non-empty and fetches them otherwise; in both
    	// cases create follows only after they are set, so they exist before the adapter is
    	// created.
    	this.ORIGINAL_PROGRAM_FORMAT_PROFESS = TalraLinClient.getInstance().getCachedProgramFormatPreferences();
        
    	if (ORIGINAL_PROGRAM_FORMAT_PROFESS == null || ORIGINAL_PROGRAM_FORMAT_PROFESS.size() == 0)
    	{
    		TalraLinClient.getInstance().getProgramFormatPreferences(new TalraLinClient.DefaultApiCallback<List<IdFlag>>()
    		{

    			@Override
    			public void onCompleted(List<IdFlag> result) 
    			{
    				PlayableSourcesView.this.ORIGINAL_PROGRAM_FORMAT_PROFESS = result;
    				PlayableSourcesView.this.create();
    			}
    		});
    	}
    	else
    	{
    		this.create();
    	}
    }
    
    /**
     * True whenever at least one pending edit exists, including the full set written by a reset.
     */
    protected boolean needToSaveUserPreferences() 
    {
    	return (this.mUserPreferences.size() > 0);
    }
    
    protected void clearUserPreferences()
    {
    	this.mUserPreferences.clear();
    }
    
    /**
     * Pending edits are split into two parallel lists with matching indexes, e.g. edits (5, false)
     * and (9, true) give ids [5, 9] and flags [false, true]. Only completion is handled here:
     * pending edits are cleared, the list is refreshed on the UI thread when doUpdateUI is set,
     * and the result is passed to callback when one is given.
     */
    public void saveUserPreferences(final boolean doUpdateUI, final TalraLinClient.DefaultApiCallback<List<IdFlag>> callback) 
    {
        List<Long> ids = new ArrayList<Long>();
        List<Boolean> flags = new ArrayList<Boolean>();
        for(TagId tagId : this.mUserPreferences) 
        {
            ids.add(tagId.Id);
            flags.add(tagId.Enabled);
        }
       
        TalraLinClient.getInstance().setProgramFormatPreferences(ids, flags, 
        		new TalraLinClient.DefaultApiCallback<List<IdFlag>>() {
        			@Override
        			public void onCompleted(List<IdFlag> result) 
        			{
        				PlayableSourcesView.this.mUserPreferences.clear();
        				if (doUpdateUI)
        				{
            				PlayableSourcesView.this.mContext.runOnUiThread(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    if(mAdapter != null) 
                                    {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
        				}
        				if (callback != null)
        				{
        					callback.onCompleted(result);
        				}
        			}
        });
    }
    
    /**
     * Touches views, so it posts to the UI thread, since callers reach it from a background thread
     * or an API callback. This view is passed as the adapter's delegate, so the adapter reads and
     * reports selection through listItemIsSelected and listItemSelected.
     */
    private void create() 
    {
    	this.mContext.runOnUiThread(new Runnable() 
        {
            
            @Override
            public void run() 
            {
                mResetButton = (Button) findViewById(R.id.playable_sources_reset_button);
                
                mResetButton.setOnClickListener(new OnClickListener() 
                {
                    
                    @Override
                    public void onClick(View v) 
                    {
                        DialogCreator.createResetPlayableSourcesConfirmation(mContext, mDialogListener);
                    }
                });
                
                mListView = (ListView) findViewById(R.id.playable_source_list);
                
                mAdapter = new PlayableSourcesAdapter(mContext, ONLY_PLAYABLE_SOURCES,PlayableSourcesView.this);
                mListView.setAdapter(mAdapter);
            } 
        });
    }
    
    
    /**
     * The first change for an id records a pending edit whose Enabled is the inverse of flag, e.g.
     * flag true stores (id, false). Any later call for the same id removes that edit whatever flag
     * is, returning the item to its saved value.
     */
    @Override
    public void listItemSelected(long id, boolean flag) 
    {
        TagId tagId = new TagId(id, !flag);
        
        if(!this.mUserPreferences.contains(tagId)) 
        {
            this.mUserPreferences.add(tagId);
            
        } 
        else 
        {
            int index = this.mUserPreferences.indexOf(tagId);
            TagId temp = this.mUserPreferences.get(index);
            
            if(temp.Enabled != flag) 
            {
                temp.Enabled = flag;
            }
            this.mUserPreferences.remove(tagId);
        }
    }
    
    /**
     * A pending edit decides first: the item is selected when its Enabled is false. Without one, a
     * saved entry with Flag false means selected, e.g. saved (3, false) gives true until a pending
     * (3, true) exists. Ids found in neither list read as not selected.
     */
    @Override
    public boolean listItemIsSelected(long id) 
    {
        boolean flag = false;
        boolean found = false;
        for(TagId tagId : this.mUserPreferences) 
        {
            if(tagId.Id == id) 
            {
                if(!tagId.Enabled) 
                { 
                    flag = true;
                }
                found = true;
                break;
            } 
        }
        if(!found) 
        {
            for(IdFlag idFlag : this.ORIGINAL_PROGRAM_FORMAT_PROFESS) 
            {
                if(idFlag.Id.longValue() == id) 
                { 
                	if(!idFlag.Flag)
                	{
                		flag = true;
                	}
                	break;
                } 
            }
        }
        return flag;
    }
}
