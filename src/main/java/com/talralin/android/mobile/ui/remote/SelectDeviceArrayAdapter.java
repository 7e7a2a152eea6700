/*
 * Builds the rows of the device-selection list: each row shows a device name and an arrow that,
 * when tapped, reads the name back from the row's text view and asks the target
 * SelectDeviceFragment to show that device's settings. The row whose text equals the add-entry
 * label, case ignored, shows no arrow.
 */
package com.talralin.android.mobile.ui.remote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;

import java.util.ArrayList;

public class SelectDeviceArrayAdapter extends ArrayAdapter<String> {

    private Context _context;
    private static final String LOG_TAG = SelectDeviceArrayAdapter.class.getName();

    /**
     * Receives arrow taps; it is set through setTarget, and the arrow handler calls it without a
     * null check, so it has to be set before rows are tapped.
     */
    private SelectDeviceFragment _target;

    public SelectDeviceArrayAdapter(Context context,
                                    int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        // The context is kept for the inflater service that getView uses.
        _context = context;
    }

    public void setTarget(SelectDeviceFragment target) {
        _target = target;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row is made and bound anew: the binding below runs only for a new row, so a
        // recycled one would keep another device's name.
        View rowView = null;

        if (rowView == null) {
            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                rowView = vi.inflate(R.layout.select_device_list_layout, null);
                if (rowView != null) {
                    TextView textView = (TextView) rowView.findViewById(R.id.select_device_layout_text);
                    ImageView imageView = (ImageView) rowView.findViewById(R.id.select_device_layout_arrow);

                    if (imageView != null) {
                        String tvText = getItem(position);
                        // The add-entry label is matched case-insensitively; its arrow is made
                        // INVISIBLE rather than GONE, so it still takes its space and the row's
                        // text lines up with the others.
                        if (tvText != null && tvText.equalsIgnoreCase("Add New DirecTV DVR...")) {
                            imageView.setVisibility(View.INVISIBLE);
                        } else {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Logger.Log.v(LOG_TAG, "onClick");
                                    // The name is read from the row's own text view, the same text
                                    // set from getItem below, by going up to the arrow's parent
                                    // row layout.
                                    RelativeLayout containerView = (RelativeLayout) v.getParent();
                                    if (containerView != null) {
                                        TextView textView = (TextView) containerView.findViewById(R.id.select_device_layout_text);
                                        if (textView != null) {
                                            String deviceName = (String) textView.getText();
                                            _target.showDeviceSettings(deviceName);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        Logger.Log.v(LOG_TAG, "Failed to find TextView in SelectDeviceArrayAdapter");
                    }
                    // The text is set whether or not the arrow view was found.
                    if (textView != null)
                        textView.setText(getItem(position));
                }
            }
        }
        return rowView;
    }
}
