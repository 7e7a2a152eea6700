/*
 * Shows a username and password form, and on submit swaps it for an inflated splash with a frame
 * animation while ViewHandler runs the login. Results come back as message codes through the
 * handler returned by getHandler. Code 14 hides the splash, calls ViewHelpers.LoadLogin and then
 * resolves the lineup id, fetching it from TalraLinClient when it is -1, before launching the
 * loading activity or the provider view. Codes 15 and 16 bring the form back and show an error
 * dialog, 15 with the text held in LoginUtils. The Facebook checkbox writes its state into the
 * shared TalraLinApplication flag, which onCreate sets to true.
 */
package com.talralin.android.mobile.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.android.mobile.utility.ViewHandler;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.UIUtils;
import com.talralin.android.utility.UIHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends Activity implements View.OnClickListener {

    static final String LOG_TAG = Login.class.getName();

    /**
     * Application object cast from getApplicationContext; holds the Facebook flag that onCreate
     * sets to true and the checkbox listener updates.
     */
    private TalraLinApplication mAppObj;

    private RelativeLayout mView;
    /**
     * Placeholder for the splash layout: onCreate only picks the layout, and the first
     * setVisibility(VISIBLE) in setView inflates it, after which splashTextView and
     * animate_imageView can be found.
     */
    private ViewStub stub;

    private TextView HeadTextView;
    private EditText usernameLogin;
    private EditText passwordLogin;
    private TextView forgotPasswordLink;
    private Button mLoginButton;
    private CheckBox fb_login_id; 

    /**
     * Animation Objects
     */
    private AnimationDrawable mImageAnimation;

    /**
     * Created with no looper argument, so it is bound to the thread that constructs the activity
     * (normally the main thread) and handleMessage may touch views. Any code other than 14, 15 and
     * 16 only hides the splash and leaves the form hidden.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The splash is hidden before LoadLogin runs with 2, and getInitialView then decides
            // the next screen through its callbacks.
            if (msg.what == 14) {
                stub.setVisibility(View.GONE);
                ViewHelpers.LoadLogin(Login.this, 2);
                Login.this.getInitialView();
            } else if (msg.what == 15) {
                // The form is made visible again because setView hid it; the dialog text is read
                // from LoginUtils, so it has to be set there before this code is posted.
                mView.setVisibility(View.VISIBLE);
                UIHelpers.showDialog(Login.this, R.string.login_error_title, LoginUtils.getErrorMessage());
            } else if (msg.what == 16) {
                mView.setVisibility(View.VISIBLE);
                UIUtils.showDialog(Login.this, R.string.login_error_title, R.string.login_unknown_error);
            } else {
                stub.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewHelpers.preferredOrientation(this);
        setContentView(R.layout.login_view);

        stub = (ViewStub) findViewById(R.id.loginViewStub);
        stub.setLayoutResource(R.layout.splash);

        mAppObj = (TalraLinApplication) getApplicationContext();
        // The flag starts true on every launch, while the checkbox keeps whatever checked state
        // the layout gives it until the user changes it.
        mAppObj.setFacebook(true);

        mView = (RelativeLayout) findViewById(R.id.content_view);
        usernameLogin = (EditText) findViewById(R.id.username_val_login);

        passwordLogin = (EditText) findViewById(R.id.password_val_login);

        forgotPasswordLink = (TextView) findViewById(R.id.forgot_id);
        forgotPasswordLink.setOnClickListener(this);

        mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);

        HeadTextView = (TextView) findViewById(R.id.textView5);

        // setFlipperView must run before createView, because createView resizes fb_login_id only
        // when it is already non-null.
        setFlipperView();
        createView();
    }

    private void createView() {
        // Masking screenLayout isolates the size class; large and extra-large screens keep the
        // layout's own sizing, and every smaller class gets 25px side padding and text sizes
        // scaled through ViewHelpers.viewSize.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                break;
            default:

                mView.setPadding(25, 0, 25, 0);
                if (HeadTextView != null) {
                    HeadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 28));
                }
                if (forgotPasswordLink != null) {
                    forgotPasswordLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                if (fb_login_id != null) {
                    fb_login_id.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                TextView loginname = (TextView) findViewById(R.id.textView1);
                if (loginname != null) {
                    loginname.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                TextView password = (TextView) findViewById(R.id.textView2);
                if (password != null) {
                    password.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelpers.viewSize(this, 10));
                }
                if (mLoginButton != null) {
                    // Unlike the views above, this uses the one-argument setTextSize, so 16 is
                    // read as sp rather than px.
                    mLoginButton.setTextSize(16);
                }
        }
    }

    private void setFlipperView() {
        try {
            // A missing view or a non-CheckBox at this id throws, which the catch only logs,
            // leaving fb_login_id null and the flag at its onCreate value.
            fb_login_id = (CheckBox) findViewById(R.id.fb_login_id);

            fb_login_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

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

        // setView runs first so the splash is up before the login request starts; the keyboard is
        // then closed using the password field's window token.
        if (v.getId() == R.id.login_button) {
            setView();
            new ViewHandler(this).callLogin(usernameLogin.getText().toString(), passwordLogin.getText().toString());
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            imm.hideSoftInputFromWindow(passwordLogin.getWindowToken(), 0);
        } else if (v.getId() == R.id.forgot_id) {
            callWebViewUrl(3);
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

    /**
     * Public access point for other code to post the message codes handled above to this activity
     * instance.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * When the client's lineup id is -1 it is fetched asynchronously, and any error or a returned
     * -1 opens the provider view. A returned id is saved on the shared client before this activity
     * finishes and the loading activity starts; when an id was already present the loading
     * activity starts without finishing this one.
     */
    private void getInitialView(){
        if(TalraLinClient.getInstance().getLineupId() == -1){
            TalraLinClient.getInstance().getLineupIdForUser().beginExecute(new TalraLinClient.DefaultApiCallback<Integer>() {
                @Override
                public void onApiException(ApiException e) {
                    Logger.Log.logException(LOG_TAG, e);
                    ViewHelpers.showProviderView(Login.this);
                }

                @Override
                public void onException(Exception e) {
                    Logger.Log.logException(LOG_TAG, e);
                    ViewHelpers.showProviderView(Login.this);
                }

                @Override
                public void onCompleted(Integer result) {

                    if(-1 == result){
                        ViewHelpers.showProviderView(Login.this);
                    }else{
                        TalraLinClient.getInstance().setLineupId(result);
                        Login.this.finish();
                        ViewHelpers.launchLoadingActivity(Login.this);
                    }
                }
            });
        }else {
            ViewHelpers.launchLoadingActivity(Login.this);
        }
    }
    /**
     * Starts WebModal with the id as its ID extra; a failure to start is only logged and the
     * screen stays as it is.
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
     * Making the stub visible inflates the splash on the first call, which is why the splash views
     * are looked up only after it; the content form is hidden at the same time.
     */
    private void setView() {
        stub.setVisibility(View.VISIBLE);
        mView.setVisibility(View.GONE);

        TextView splashTextView = (TextView) findViewById(R.id.splashTextView);
        ImageView mImageView = (ImageView) findViewById(R.id.animate_imageView);
        // The cast expects animate_imageView to hold an AnimationDrawable; it is kept in
        // mImageAnimation so onWindowFocusChanged can start it again.
        mImageAnimation = (AnimationDrawable) mImageView.getDrawable();
        if (mImageAnimation != null) {
            mImageAnimation.start();
        }

        // Large portrait returns with the layout's own splash text; small and normal screens only
        // set the auth_name text; large landscape and extra-large break out to the 18sp sizing
        // below.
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
            // Converts 18sp to pixels with the display's scaled density, e.g. a scaled density of
            // 2.0 gives 36px; the int cast drops any fraction before it is applied as px.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    18,
                    getResources().getDisplayMetrics());
            splashTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) px);
            splashTextView.setText(R.string.auth_name);
        }
    }

    /**
     * Starting again here makes the animation run once the window has focus; it is called on both
     * gaining and losing focus and does nothing until setView has set mImageAnimation.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mImageAnimation != null) {
            mImageAnimation.start();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

}
