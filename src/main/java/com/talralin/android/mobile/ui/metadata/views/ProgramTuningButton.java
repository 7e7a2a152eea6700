/*
 * Shows a tune-in button for one program format: init inflates the button layout, looks up its
 * child views, sizes the label by screen class and orientation, and wires the click handler.
 * setSelectedProgramFormatView then fills the image, label and channel info for the chosen format,
 * looking up the station for scheduled formats. The click handler reads the public mProgram and
 * mProgramFormat fields, which ProgramTuningView assigns before it selects a format. A click does
 * nothing until both fields are set.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Station;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.utility.AutoResizeTextView;
import com.talralin.android.utility.BtvUtils;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.List;
import java.util.Map;

/**
 * A tune in button view
 * 
 */
public class ProgramTuningButton extends RelativeLayout{

    private TextView mChannelNumberTextView;
    private TextView mProgramFormatTextView;
    private AutoResizeTextView mTuneInTextView;
    private WebImageView mProgramFormatImageView;
    private RelativeLayout mTuneInLayout;
    private LinearLayout mTuneInChannelInfo;
    private Context mContext;
    /**
     * Assigned from outside, by ProgramTuningView; the click handler reads it on every tap, so it
     * must be set before the button can act.
     */
    public Program mProgram;
    /**
     * Set by ProgramTuningView just before it calls setSelectedProgramFormatView, so it matches
     * the format shown.
     */
    public ProgramFormat mProgramFormat;
    /**
     * Replaced on each setSelectedProgramFormatView call; the click handler calls whichever
     * listener was passed most recently.
     */
    private ProgramView.UserCheckinListener mUserCheckinListener;
    
    /**
     * A tune in button view
     * 
     * @param context
     *            The context in which the button view is being used.
     * @param attrs
     *            Set of attributes of the button view.
     * @param defStyle
     *            Default style of the button view.
     */
    public ProgramTuningButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor ends in init, so the child views exist whichever way the view is built,
        // from XML or from code.
        init(context);
    }

    /**
     * A tune in button view
     * 
     * @param context
     *            The context in which the button view is being used.
     * @param attrs
     *            Set of attributes of the button view.
     */
    public ProgramTuningButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A tune in button view
     * 
     * @param context
     *            The context in which the button view is being used.
     */
    public ProgramTuningButton(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        mContext = context;
        Resources r = getResources();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches to this view, so the findViewById lookups below search the inflated children.
        inflater.inflate(R.layout.metadata_program_tuning_button, this, true);

        mProgramFormatImageView = (WebImageView) findViewById(R.id.tunein_format_image);
        mProgramFormatImageView.setScaleType(ImageView.ScaleType.CENTER);
        mProgramFormatTextView = (TextView) findViewById(R.id.tunein_format_text);
        mTuneInChannelInfo = (LinearLayout) findViewById(R.id.tunein_chennel_info);
        mTuneInLayout = (RelativeLayout) findViewById(R.id.tuneInLayout);
        mChannelNumberTextView = (TextView) findViewById(R.id.tunein_format_channel_no);
        mTuneInLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mProgram == null || mProgramFormat == null)
                    return;
                // The listener runs before the format is opened, so the check-in is reported even
                // if opening goes on to another screen.
                mUserCheckinListener.onUserCheckin();
                BtvUtils.viewProgramWithFormatTuneIn(context, mProgram, mProgramFormat, true);
                // The tune-in dialog needs an Activity; in any other context the format is still
                // opened, but no dialog is shown.
                if (context instanceof Activity) {
                    DialogCreator.createTuneInDialog((Activity) context,mDialogListener);
                }
            }
        });
        
        mTuneInTextView = (AutoResizeTextView) findViewById(R.id.tuneInTextView);
        // 12 sp is converted to pixels for the current display density before it is passed in.
        mTuneInTextView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, r.getDisplayMetrics()));
        // Only the size bits of screenLayout are compared, so the other flags in that field cannot
        // change which case is chosen.
        switch (r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            mTuneInTextView.setMinTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, r.getDisplayMetrics()));
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
        default:
            // A minimum of 18 sp applies on xlarge screens in any orientation, but on smaller
            // screens only when not in portrait; portrait keeps the default minimum.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                mTuneInTextView.setMinTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, r.getDisplayMetrics()));
            }
            break;
        }
    }
    
    /**
     * Handed to the tune-in dialog that opens after a tune-in click.
     */
    private DialogListener   mDialogListener = new DialogListener() {

        public void onComplete(View view) {
                
        }

        public void onCancel() {
          
            
        }
    
    };
    
    public void setSelectedProgramFormatView(ProgramFormat programFormat,ProgramView.UserCheckinListener listener) {
        
        // Stored even when programFormat is null; in that case nothing else on the button changes.
        this.mUserCheckinListener = listener;
        
        if (programFormat != null) {
            
            // Restores wrap-content width, so the button resizes to the new format's contents.
            mTuneInLayout.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // Undoes an earlier GONE from a station with no image, since the same view is reused
            // each time a format is selected.
            mProgramFormatImageView.setVisibility(View.VISIBLE);
            mProgramFormatImageView.reset();

            String url = "";
            Resources r = mContext.getResources();
            // 70 by 30 dip is the badge size for non-scheduled formats, and the fallback size when
            // no station is found.
            int formatWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, r.getDisplayMetrics());
            int formatHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

            switch (programFormat.getType()) {
                case ScheduledFormat:
                    // Cached stations are tried first; only an empty cache leads to a request for
                    // the user's stations.
                    Map<Long, Station> stationMap = TalraLinClient.getInstance().getCachedStations(false);
                    Station station = null;
                    if (stationMap.size() == 0) {
                        try {
                            List<Station> stations = TalraLinClient.getInstance() .getStationsForUser().execute();
                            stationMap = DataHelpers.toHashMap(stations);
                        } catch (Exception e) {
                            // On failure the empty cached map is kept, so no station matches and
                            // the labels keep their previous text.
                            Logger.Log.e("", "Failed to get stations: " + e.toString());
                        }
                    }
    
                    if (stationMap != null) {
                        if (stationMap.containsKey(programFormat.StationId)) {
      
                            station = stationMap.get(programFormat.StationId);
                        }
                    }
    
                    // With no matching station, no text or channel info is updated and url stays
                    // empty, so no image is loaded.
                    if (station != null) {
                    
                        // Station logos use a smaller 33 by 25 dip box.
                        formatWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, r.getDisplayMetrics());
                        formatHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
    
                        url = station.getImageUrl(formatWidth, formatHeight);
                
                        if(TextHelpers.isNullOrEmpty(url)) {
                            mProgramFormatImageView.setVisibility(View.GONE); 
                        }
             
                        // Scheduled formats show the station's short name and the label CHECK IN,
                        // instead of a price.
                        mProgramFormatTextView.setText(station.ShortName);
                        mTuneInTextView.setText("CHECK IN"); 
    
                        // Set Channel info.
                        if (station.Channels.size() > 0) {
                            // Only the first channel is shown.
                            String channelString = station.Channels.get(0).Number;
     
                            mChannelNumberTextView.setText(channelString);
                            
                            // Update the width of the channel TextView with the desired width
                            // depending on the channel number.
                            int channelTextViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
                            // Width grows with the channel number's length: 3 or fewer characters
                            // keep 30 dip, "1234" gets 40 dip, and 5 or more get 50 dip.
                            if (channelString.length() == 4)  {
                                channelTextViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
                            }
                            else  if (channelString.length() >= 5)  {
                                channelTextViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
                            }
                            mChannelNumberTextView.getLayoutParams().width = channelTextViewWidth;
                            
                            mTuneInChannelInfo.setVisibility(View.VISIBLE);
                        } else {
                            mTuneInChannelInfo.setVisibility(View.GONE);
                        }
                        
                    }
                    break; 
                default: 
                    // Channel info applies only to scheduled formats, so it is hidden for every
                    // other type.
                    mTuneInChannelInfo.setVisibility(View.GONE);  
                    url = programFormat.getBadgeImageUrl(formatWidth, formatHeight);
                    
                    // An empty or null Price is shown as Free.
                    String price = "Free";
                    if (!TextHelpers.isNullOrEmpty(programFormat.Price)) {
                        price = programFormat.Price;
                    }
         
                    if(!TextHelpers.isNullOrEmpty(programFormat.SubscriptionName)){
                        // The price is lowercased here: Price "$3.99" with subscription "Plus"
                        // gives "WATCH : $3.99 w/ Plus", and an empty Price gives "WATCH : free w/
                        // Plus".
                        mTuneInTextView.setText(String.format("WATCH : %s w/ %s", price.toLowerCase() , programFormat.SubscriptionName));
                    }
                    else if(!TextHelpers.isNullOrEmpty(price)) {
                        // With no subscription the price keeps its case, so an empty Price gives
                        // "WATCH : Free".
                        mTuneInTextView.setText(String.format("WATCH : %s", price));
                    }
                    else if(!TextHelpers.isNullOrEmpty(programFormat.DvrId)){
                        mTuneInTextView.setText("WATCH : Free");
                    }
    
                    break; 
            }
            
            // The size is applied in every case, even when no image is loaded below.
            mProgramFormatImageView.getLayoutParams().width = formatWidth;
            mProgramFormatImageView.getLayoutParams().height = formatHeight;
      
            // An empty url skips loading, so the image view shows nothing new for this format.
            if (!TextHelpers.isNullOrEmpty(url)) {
                mProgramFormatImageView.setImageLoaderHandler(mProgramFormatImageView.new CropImageLoaderHandler(formatWidth, formatHeight, true, 4));
                mProgramFormatImageView.setImageUrl(url);
                mProgramFormatImageView.loadImage();
                // Raises the image above its sibling views so overlapping children cannot hide it.
                mProgramFormatImageView.bringToFront();
            }
        }
    }
    
}
