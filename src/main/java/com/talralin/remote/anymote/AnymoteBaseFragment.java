/*
 * Builds the general remote-control panel. onCreateView finds each button by id inside the
 * container it is given, attaches a click listener that forwards to onControlClick, and returns
 * that container as the fragment's view. onControlClick turns the clicked view's id into a command
 * name, and safeSendCommand passes it to the manager from the base class, dropping it when none is
 * available. Buttons missing from a layout are skipped, so the same fragment works when only some
 * of them are present.
 */
package com.talralin.remote.anymote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.api.R;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

/**
 * Fragment for general anymote buttons like search, guide, menu, home and the colored alpha keys.
 */
public class AnymoteBaseFragment extends RemoteControlFragment {

    private static final String LOG_TAG = AnymoteBaseFragment.class.getName();

    /**
     * No layout is inflated, so the buttons must already be in the hierarchy of the container
     * passed to onCreateView.
     */
    private ViewGroup anymoteBaseView;
    
    /**
     * Android recreates fragments through the public no-argument constructor, so this constructor
     * must remain alongside the listener one.
     */
    public AnymoteBaseFragment()
    {
        super();      
    }

    public AnymoteBaseFragment(RemoteManagerListener stateListener) {
        super(stateListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData)
    {
        Logger.Log.v(LOG_TAG, "onCreateView");
        
        // Without a container there is nowhere to look up the buttons, so the fragment gets no
        // view.
        if (container == null) {
            return null;
        } else {
            anymoteBaseView=container;
            
            ImageView btn;
            
            //Set the onClickListeners
            
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_search);
            // findViewById returns null for ids that are not in the layout, and this check skips
            // wiring such a button. The same pattern repeats for every button below.
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }
            
            // The guide button sends GUIDE through onControlClick.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_guide);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }
            
            // The back button sends BACK.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_back);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // anymote_menu and anymote_txt_menu both end up sending MENU.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_menu);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The home button sends HOME.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_home);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The four alpha keys send ALPHA_A through ALPHA_D in order.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_alpha_a);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_alpha_b);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }
            
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_alpha_c);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_alpha_d);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The info button sends the string info as it is written.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_text_info);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The exit button sends EXIT.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_txt_exit);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_txt_menu);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The TV button sends TV.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_txt_tv);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The search button is looked up again. setOnClickListener replaces the listener
            // attached above, so one click still sends SEARCH once.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_search);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The picture-in-picture button sends PIP.
            btn =  (ImageView)anymoteBaseView.findViewById(R.id.anymote_pip);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }

            // The pages button sends PAGES.
            btn = (ImageView)anymoteBaseView.findViewById(R.id.anymote_pages);
            if (btn != null)
            {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onControlClick(v);
                    }
                });
            }
        }
        // The container itself becomes the fragment's view, with its buttons now wired.
        return anymoteBaseView;
    }
    
    
    
    /**
     * Attempts to send the command only if a remote manager is available.
     * @param command The command to send to the remote manager
     */
    private void safeSendCommand(String command)
    {
        // getManager comes from RemoteControlFragment. When it returns null, the command is
        // dropped without any notice to the user.
        if (getManager() != null)
        {
            getManager().safeSendCommand(command);
        }
    }

    /**
     * Click handler for the fragment buttons
     */
    private void onControlClick(View v)
    {
        // Ids are compared in order and the first match sends its command; an id with no branch
        // sends nothing. Every listener set in onCreateView ends here, so a new button needs both
        // a lookup there and a branch here.
        if(v.getId() == R.id.anymote_search)
        {
            safeSendCommand("SEARCH");
        }
        else if(v.getId() == R.id.anymote_guide)
        {
            safeSendCommand("GUIDE");
        }
        else if(v.getId()  == R.id.anymote_back)
        {
            safeSendCommand("BACK");
        }
        else if(v.getId() == R.id.anymote_menu)
        {
            safeSendCommand("MENU");
        }
        else if(v.getId() == R.id.anymote_home)
        {
            safeSendCommand("HOME");
        }
        else if(v.getId() == R.id.anymote_alpha_a)
        {
            safeSendCommand("ALPHA_A");
        }
        else if(v.getId() == R.id.anymote_alpha_b)
        {
            safeSendCommand("ALPHA_B");
        }
        else if(v.getId() == R.id.anymote_alpha_c)
        {
            safeSendCommand("ALPHA_C");
        }
        else if(v.getId() == R.id.anymote_alpha_d)
        {
            safeSendCommand("ALPHA_D");
        }
        else if(v.getId() == R.id.anymote_text_info)
        {
            // The command string is passed to the manager exactly as written, lower case included.
            safeSendCommand("info");
        }
        else if(v.getId() == R.id.anymote_txt_exit)
        {
            safeSendCommand("EXIT");
        }
        else if(v.getId() == R.id.anymote_txt_menu)
        {
            safeSendCommand("MENU");
        }
        else if(v.getId() == R.id.anymote_txt_tv)
        {
            safeSendCommand("TV");
        }
        else if(v.getId() == R.id.anymote_search)
        {
            safeSendCommand("SEARCH");
        }        
        else if(v.getId() == R.id.anymote_pip)
        {
            safeSendCommand("PIP");
        }
        else if(v.getId() == R.id.anymote_pages)
        {
            safeSendCommand("PAGES");
            
        }
    }

}
