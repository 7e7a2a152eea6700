/*
 * Shows the sign-in screen and sends the user to the next screen depending on how sign-in goes. A
 * login click, or a select on the password field, reads both fields and signs in through the
 * shared TalraLinClient. After a successful sign-in the client is asked for the user's lineup: if
 * one is found it is stored and the Dashboard opens, and otherwise ProviderZipCodeActivity opens.
 * Key presses on all four views pass through onKey, which handles BACK itself and hands every
 * other key to InputKeyDeterminer.
 */
package com.talralin.android.gtv.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.UserDetails;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.lineup.ProviderZipCodeActivity;
import com.talralin.android.gtv.ui.xlarge.Dashboard;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;
import com.talralin.android.utility.UIHelpers;

/**
 * Allows users to sign in with a username and password
 */
public class LoginView extends Activity implements View.OnKeyListener, InputKeyInterface {

	/**
	 * Used only by the lineup callbacks; the other log calls here pass literal tags.
	 */
	private static String LOG_TAG = LoginView.class.getName();
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private Button mLoginButton;
	private Button mForgotButton;
	/**
	 * Set to this activity in onCreate and used by loginShow for the progress dialog, strings and
	 * error dialogs.
	 */
	private Context mContext;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gtv_login);

        // Any failure while looking up views or wiring listeners is logged and swallowed, so the
        // screen can end up only partly wired.
        try{
            mContext = this;
            
            // Initialize Variables
            mUsernameEditText = (EditText) findViewById(R.id.gtv_username);
            mPasswordEditText = (EditText) findViewById(R.id.gtv_password);
            	
            // Set Button Click Listener
            mLoginButton = (Button) findViewById(R.id.gtv_login);
            mLoginButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Logger.Log.i("Loginview", "Clicked on login button");
    				                    
                    loginShow();
    			}
    		});

            //Handle forgot button
            mForgotButton = (Button) findViewById(R.id.gtv_forgot);
            mForgotButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Logger.Log.i("Loginview", "Clicked on forgot button");
                    // Sets the lineup to -1, the same value loginShow treats as "no lineup", logs
                    // out, then closes this screen and restarts Main.
                    TalraLinClient client = TalraLinClient.getInstance();
                    client.setLineupId(-1);
                    client.logout();
                    finish();
                    Intent i = new Intent(LoginView.this, Main.class);
                    startActivity(i);
                }
            });
            
            //listen for key presses
            mUsernameEditText.setOnKeyListener(this);
            // Registering this activity on all four views routes their key events through onKey.
            mPasswordEditText.setOnKeyListener(this);
            mLoginButton.setOnKeyListener(this);
            mForgotButton.setOnKeyListener(this);
        }catch (Exception ex) {
        	Logger.Log.logException("LoginView", ex);
        }
	}
	
	/**
	 * Signs in with the text in the fields at call time, then chains a lineup lookup that picks
	 * the next screen. Both requests run through beginExecute, and the results arrive in the
	 * callbacks below.
	 */
	private void loginShow(){
		try{
            final TalraLinClient client = TalraLinClient.getInstance();
            final ProgressDialog progress =  new ProgressDialog(mContext);
			progress.setTitle(R.string.gtv_signing_in);                    
			progress.setMessage(mContext.getString(R.string.gtv_please_wait));
			progress.setCancelable(true);
			// The spinner stays up until onFinishedHandler dismisses it.
			progress.setIndeterminate(true);
			progress.show();
            client.signInWithDetails(mContext, mUsernameEditText.getText().toString(), mPasswordEditText.getText().toString()).beginExecute(new TalraLinClient.DefaultApiCallbackHandler<UserDetails>()
			{
                @Override
                public void onExceptionHandler(Exception ex) {
                    // Non-API failures get a generic message; API failures show the server's
                    // status message in onApiExceptionHandler instead.
                    UIHelpers.showDialog(mContext, R.string.gtv_login_error_title, R.string.gtv_login_unknown_error);
                }

                @Override
                public void onCompletedHandler(UserDetails userDetails)
                {
                    // Runs only after a successful sign-in, so an API error at sign-in never
                    // reaches the lineup choice.
                    client.getLineupIdForUser().beginExecute(new TalraLinClient.DefaultApiCallback<Integer>()
                    {
                        @Override
                        public void onApiException(ApiException e)
                        {
                            // A failed lineup lookup is only logged, and the user is sent to
                            // ProviderZipCodeActivity just as when no lineup exists.
                            Logger.Log.logException(LOG_TAG, e);

                            finish();
                            Intent i = new Intent(LoginView.this, ProviderZipCodeActivity.class);
                            startActivity(i);
                        }
                        
                        @Override
                        public void onException(Exception e)
                        {
                            Logger.Log.logException(LOG_TAG, e);
                            finish();
                            Intent i = new Intent(LoginView.this, ProviderZipCodeActivity.class);
                            startActivity(i);
                        }

                        @Override
                        public void onCompleted(Integer result) 
                        {
                            // -1 means the user has no lineup; for example a result of 5 is stored
                            // via setLineupId(5) and the Dashboard opens.
                            if(result == -1)
                            {
                                finish();
                                Intent i = new Intent(LoginView.this, ProviderZipCodeActivity.class);
                                startActivity(i);
                            }
                            else
                            {
                                client.setLineupId(result);
                                finish();
                                Intent i = new Intent(LoginView.this, Dashboard.class);
                                startActivity(i);
                            }
                        }
                    });
                }

                @Override
                public void onApiExceptionHandler(ApiException ex) {
                    TalraLinClient.ResponseStatus status = ex.getStatus();
                    UIHelpers.showDialog(mContext, R.string.gtv_login_error_title, status.getMessage());
                }
                
                @Override
                public void onFinishedHandler() {
                    // Dismissal sits in the finished handler rather than in the success or error
                    // handlers.
                    progress.dismiss();
                }
			});
		} catch (Exception e){
			// Errors thrown while building the dialog or starting the request are only logged.
			Logger.Log.logException("loginmethod view", e);
		}
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean returnVal = false;

        // Only key-down events are examined, so key-up events always return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode()) {
                // BACK opens the Dashboard and closes this screen, but returnVal stays false, so
                // the event is reported as not consumed.
                case KeyEvent.KEYCODE_BACK:
                    Intent i = new Intent(LoginView.this, Dashboard.class);
                    startActivity(i);
                    finish();
                    break;
                default:
                    // Passes this activity as the InputKeyInterface handler, and the boolean it
                    // returns becomes the consumed flag.
                    returnVal = InputKeyDeterminer.onKey(this, event, null);
             }
          }
        return returnVal;           
    }

    @Override
    public boolean onSelect(View v)
    {
        // Moves the username field on to the password field; from the password field it focuses
        // and clicks the login button, which runs loginShow. With either button focused it returns
        // false.
        boolean returnVal=false;
        if(mUsernameEditText.isFocused()) {
            // requestFocus fails on a view that is not focusable, so focusability is set first.
            mPasswordEditText.setFocusable(true);
            mPasswordEditText.requestFocus();
            returnVal = true;
        } else if(mPasswordEditText.isFocused()) {
            // Login button.  autoSelect
            mLoginButton.setFocusable(true);
            mLoginButton.requestFocus();
            mLoginButton.performClick();
            returnVal = true;
        }
        return returnVal;
    }

    @Override
    public boolean onRequestFocus(View v)
    {
        // This and the movement and paging callbacks below return false, leaving those keys
        // unhandled here.
        return false;
    }

    @Override
    public boolean onMoveDown(View v)
    {
        return false;
    }

    @Override
    public boolean onMoveUp(View v)
    {
        return false;
    }

    @Override
    public boolean onMoveLeft(View v)
    {
        return false;
    }

    @Override
    public boolean onMoveRight(View v)
    {
        return false;
    }

    @Override
    public boolean onPageUp(View v)
    {
        return false;
    }

    @Override
    public boolean onPageDown(View v)
    {
        return false;
    }
    
}
