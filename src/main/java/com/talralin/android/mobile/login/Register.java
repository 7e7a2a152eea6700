/*
 * Collects a username, email, password and confirmation, checks locally that the passwords match
 * and the email fits the pattern, then shows an inflated splash while ViewHandler updates the
 * anonymous user's credentials. Outcomes arrive as message codes on the handler from getHandler:
 * 14 hides the splash, calls LoadLogin and resolves the lineup id, while 18 and 19 restore the
 * form and show an error. Once a lineup id is known, isFacebook either starts a Facebook login
 * through FacebookConnector and finishes when its auth listener reports success, or finishes at
 * once. The Facebook checkbox feeds the shared TalraLinApplication flag that isFacebook reads.
 */
package com.talralin.android.mobile.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.android.mobile.ui.socialnetwork.facebook.FacebookConnector;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionEvents;
import com.talralin.android.mobile.utility.ViewHandler;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.UIUtils;
import com.talralin.android.utility.UIHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register extends Dashboard implements View.OnClickListener {

    static final String LOG_TAG = Register.class.getName();

    private TalraLinApplication mAppObj;

    private RelativeLayout mView;
    private ViewStub stub;

    private EditText userNameRegister;
    private EditText email;
    private EditText passwordRegister;
    private EditText confirmPassword;
    private TextView tosButton;
    private TextView privacyPolicyButton;
    private Button mRegisterButton;
    private CheckBox fb_register_id;

    /**
     * Bound to the creating thread's looper. Codes 18 and 19 re-enable the register button that
     * callUpdateUserNameAndPassword disabled; 19 is also posted by getInitialView's own failure
     * callbacks. Any other code only hides the splash.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 14) {
                stub.setVisibility(View.GONE);
                ViewHelpers.LoadLogin(Register.this, 2);
                Register.this.getInitialView();
            } else if (msg.what == 18) {
                mView.setVisibility(View.VISIBLE);
                mRegisterButton.setEnabled(true);
                UIHelpers.showDialog(Register.this, R.string.register_error_title, LoginUtils.getErrorMessage());
            } else if (msg.what == 19) {
                mView.setVisibility(View.VISIBLE);
                mRegisterButton.setEnabled(true);
                UIUtils.showDialog(Register.this, R.string.register_error_title,
                        R.string.register_unknown_error);
            } else {
                stub.setVisibility(View.GONE);
                return;
            }
        }
    };
    /**
     * Fetched in onCreate before setFlipperView runs, since setFlipperView reaches it through
     * getFacebook to check for a valid session.
     */
    private FacebookConnector facebookConnector;

    /**
     * Layout id supplied to Dashboard; onCreate looks views up right after super.onCreate without
     * calling setContentView, so this layout must already be in place by then.
     */
    @Override
    protected int getMainViewId() {
        return R.layout.register_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stub = (ViewStub) findViewById(R.id.loginViewStub);
        stub.setLayoutResource(R.layout.splash);

        mAppObj = (TalraLinApplication) getApplicationContext();
        facebookConnector = FacebookConnector.getInstance(this);

        mView = (RelativeLayout) findViewById(R.id.content_view);
        userNameRegister = (EditText) findViewById(R.id.username_val);
        email = (EditText) findViewById(R.id.email_val);
        passwordRegister = (EditText) findViewById(R.id.password_val);
        confirmPassword = (EditText) findViewById(R.id.confirm_val);
        tosButton = (TextView) findViewById(R.id.get_started_tos_button);
        tosButton.setOnClickListener(this);

        privacyPolicyButton = (TextView) findViewById(R.id.get_started_privacy_policy_button);
        privacyPolicyButton.setOnClickListener(this);

        mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(this);
        setFlipperView();
        createView();

    }

    private void createView() {
        // Large and extra-large screens keep the layout's sizes; smaller classes get 25px side
        // padding and labels scaled through ViewHelpers.viewSize.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                break;
            default:
                mView.setPadding(25, 0, 25, 0);
                if (tosButton != null) {
                    tosButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                if (privacyPolicyButton != null) {
                    privacyPolicyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                if (fb_register_id != null) {
                    fb_register_id.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                TextView loginname = (TextView) findViewById(R.id.textView1);
                if (loginname != null) {
                    loginname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                // This local email shadows the EditText field of the same name, inside this method
                // only.
                TextView email = (TextView) findViewById(R.id.textView2);
                if (email != null) {
                    email.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                TextView password = (TextView) findViewById(R.id.textView3);
                if (password != null) {
                    password.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                TextView confirmpassword = (TextView) findViewById(R.id.textView4);
                if (confirmpassword != null) {
                    confirmpassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                if (mRegisterButton != null) {
                    // The one-argument setTextSize reads 16 as sp, unlike the px sizes above.
                    mRegisterButton.setTextSize(16);
                }
        }

    }

    private void setFlipperView() {
        try {
            // fb_registe_id is the layout id as spelled; createView, which runs after this, sizes
            // the checkbox only if this lookup succeeded.
            this.fb_register_id = (CheckBox) this.findViewById(R.id.fb_registe_id);
            // Checkbox and flag both start on; setChecked runs before the listener is attached, so
            // it triggers no callback.
            fb_register_id.setChecked(true);
            mAppObj.setFacebook(true);

            // Already connected to Facebook: the option cannot be turned off
            if(this.getFacebook() == true){
            	fb_register_id.setEnabled(false);
            }
            
            // Both branches store isChecked, so the flag follows the checkbox; when the box was
            // disabled above the user cannot change it and the flag stays true.
            this.fb_register_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isChecked()) {
                        mAppObj.setFacebook(isChecked);
                    } else {
                        mAppObj.setFacebook(isChecked);
                    }
                }
            });
        } catch (Exception e) {
            Logger.Log.logException(LOG_TAG, e);
        }
    }

    public void onClick(View v) {

        // The request starts before the keyboard is closed through the password field's window
        // token.
        if (v.getId() == R.id.register_button) {
            callUpdateUserNameAndPassword();
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            imm.hideSoftInputFromWindow(passwordRegister.getWindowToken(), 0);
        } else if (v.getId() == R.id.get_started_tos_button) {
            callWebViewUrl(1);

        } else if (v.getId() == R.id.get_started_privacy_policy_button) {
            callWebViewUrl(2);
        }

    }

    /**
     * Disables the button first so repeated taps cannot send a second request. Checks run in
     * order: mismatched passwords such as abc and abd fail before the email is looked at, then the
     * email pattern is tested; each failure re-enables the button and shows a dialog. The username
     * is not checked here. On success the button stays disabled until the handler's 18 or 19 path
     * re-enables it.
     */
    private void callUpdateUserNameAndPassword() {
        mRegisterButton.setEnabled(false);
        if (!passwordRegister.getText().toString().equals(confirmPassword.getText().toString())) {
            mRegisterButton.setEnabled(true);
            UIHelpers.showDialog(this, R.string.register_error_title,
                    R.string.register_password_confirmation_failure);
        } else if (!isEmailValid(email.getText().toString())) {
            mRegisterButton.setEnabled(true);
            UIHelpers.showDialog(this, R.string.register_error_title, R.string.register_email_failure);
        } else {
            setView();
            new ViewHandler(this).callUpdateUserNameAndPasswordForAnonymousUser(userNameRegister.getText()
                    .toString(), passwordRegister.getText().toString(), email.getText().toString());
        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Logs the current lineup id and fetches it when it is -1. Errors post 19 to this activity's
     * handler, which restores the form with an unknown-error dialog; a returned -1 opens the
     * provider view; a real id is stored before isFacebook decides whether to log in to Facebook
     * or finish.
     */
    private void getInitialView() { 
        int mLineUpId = TalraLinClient.getInstance().getLineupId();
        Logger.Log.v(LOG_TAG, "Get Lineup Id %d", mLineUpId);
        if (mLineUpId == -1) {
            TalraLinClient.getInstance().getLineupIdForUser()
                    .beginExecute(new TalraLinClient.DefaultApiCallback<Integer>() {
                        @Override
                        public void onApiException(ApiException e) {
                            Logger.Log.logException(LOG_TAG, e);
                            handler.sendEmptyMessage(19);
                        }

                        @Override
                        public void onException(Exception e) {
                            Logger.Log.logException(LOG_TAG, e);
                            handler.sendEmptyMessage(19);
                        }

                        @Override
                        public void onCompleted(Integer result) {

                            if (-1 == result) {
                                ViewHelpers.showProviderView(Register.this);
                            } else {
                                TalraLinClient.getInstance().setLineupId(result);
                                Register.this.isFacebook();
                            }
                        }
                    });
        } else {
            // With an id already present, isFacebook runs before the same id is written back to
            // the client.
            Register.this.isFacebook();
            TalraLinClient.getInstance().setLineupId(mLineUpId);
        }
    }

    /**
     * Starts a Facebook login only when the app flag is on and no session is valid; runOnUiThread
     * posts the work to the UI thread, or runs it at once if already there. The auth listener is
     * added before login so a success can finish the activity, while a failure leaves it open. In
     * every other case the activity finishes right away.
     */
    private void isFacebook() {
        if (mAppObj.isFacebook() && this.getFacebook()==false) {
        	runOnUiThread(new Runnable() {
    			
    			public void run() {
    		    	SessionEvents.addAuthListener(listener);
    				FacebookConnector.getInstance(Register.this).login();
    		        
    			}

    		});
        } else
            Register.this.finish();
    }
    
    /**
     * True when the session of the connector fetched in onCreate is valid; setFlipperView and
     * isFacebook both call it after facebookConnector has been assigned.
     */
    private boolean getFacebook(){
    	return facebookConnector.getFacebook().isSessionValid();
    }

    /**
     * Starts WebModal with the id as its ID extra; a failure to start is only logged.
     */
    private void callWebViewUrl(int id) {
        try {
            Intent i = new Intent(this, WebModal.class);
            i.putExtra("ID", id);
            startActivity(i);
        } catch (Exception e) {
            Logger.Log.logException(LOG_TAG, e);
        }

    }

    /**
     * Like the login screen's splash but without a frame animation: showing the stub inflates the
     * splash on the first call and the form is hidden. Large portrait leaves the splash text
     * untouched, while small and normal screens only set auth_name.
     */
    private void setView() {
        stub.setVisibility(View.VISIBLE);
        mView.setVisibility(View.GONE);

        Resources r = this.getResources();

        TextView splashTextView = (TextView) findViewById(R.id.splashTextView);

        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return;
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                break;
            default:
                if (splashTextView != null) {
                    splashTextView.setText(R.string.auth_name);
                }
                return;
        }
        // Large landscape and extra-large screens use a bigger splash text
        if (splashTextView != null) {
            // 18sp becomes pixels through the display's scaled density, e.g. 1.5 gives 27px, and
            // the int cast drops any fraction.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    18,
                    r.getDisplayMetrics());
            splashTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) px);
            splashTextView.setText(R.string.auth_name);
        }
    }
    
    /**
     * Initialised when the activity is constructed, so it exists before isFacebook registers it;
     * success finishes the activity, while onAuthFail does nothing and leaves the screen as it is.
     */
    private SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {

		@Override
		public void onAuthSucceed() {
			Register.this.finish();
		}

		@Override
		public void onAuthFail(String error) {

		}
	};

}
