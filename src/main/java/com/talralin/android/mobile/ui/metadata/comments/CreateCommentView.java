/*
 * Provides the comment composer used with CommentsActivity. It inflates its own layout, keeps a
 * comment of up to 140 characters, and on send can share the text to Facebook and Twitter before
 * posting it to the program through the API client. The host activity must be supplied through
 * setActivity; until then the program id and title fall back to defaults, and keyboard handling is
 * skipped. replyToUser makes the next send a reply by storing a comment id, which addComment
 * passes along and clears once the server call completes. Checking a social checkbox without an
 * existing session starts a login, and the auth callbacks tick or untick the box.
 */
package com.talralin.android.mobile.ui.metadata.comments;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.EpisodeComment;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.socialnetwork.facebook.FacebookConnector;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionEvents;
import com.talralin.android.mobile.ui.socialnetwork.twitter.TwitterApp;

import java.util.Date;

public class CreateCommentView extends RelativeLayout {

    protected static final String LOG_TAG = CreateCommentView.class.getName();

    private EditText mCommentEditText;
    private LinearLayout mCommentFiller;
    private TextView mTextSizeView;
    private Button mSendComment;
    private CheckBox mFacebookCheckbox;
    private CheckBox mTwitterCheckbox;

    private Context mContext;

    private CommentsActivity mActivity;

    /**
     * Id of the comment being replied to. -1 means a plain comment; it is set to -1 in init and
     * again after each successful post.
     */
    private long mCommentId;
    private FacebookConnector mFacebookConnector;
    /**
     * Assigned only by getTwitterApp, which builds a fresh instance each time it runs, so
     * postOnTwitter uses whichever instance was created last.
     */
    private TwitterApp mTwitterApp;

    /**
     * Registered with SessionEvents when the Facebook box is checked without a valid session; the
     * login outcome decides whether the box stays checked.
     */
    private SessionEvents.AuthListener mFBAuthListener = new SessionEvents.AuthListener() {

        @Override
        public void onAuthSucceed() {
            mFacebookCheckbox.setChecked(true);
        }

        @Override
        public void onAuthFail(String error) {
            mFacebookCheckbox.setChecked(false);
        }

    };

    /*
     * TextWatcher for the comment text
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Matches the LengthFilter applied in init. Because the trimmed text is never longer
            // than the filtered text, the counter does not drop below zero from typed input.
            final int textMaxLength = 140;

            String comment = mCommentEditText.getText().toString();
            if (comment != null) {
                comment = comment.trim();
                // Counts against the trimmed text, so surrounding spaces are free. For example, "
                // hi " trims to "hi", which leaves 138 and enables the button, while an all-space
                // entry shows 140 and disables it.
                int textToGo = textMaxLength - comment.length();

                // Enable or not the Comment button
                if ((comment.length() > 0) && (comment.length() <= textMaxLength))
                    mSendComment.setEnabled(true);
                else
                    mSendComment.setEnabled(false);

                // Change the text
                mTextSizeView.setText(String.valueOf(textToGo));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Constructor
     * 
     * @param context
     */
    public CreateCommentView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public CreateCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CreateCommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialize the view
     * 
     * @param context
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated layout becomes children of this RelativeLayout;
        // that is why the findViewById calls below can be made on this view.
        mInflater.inflate(R.layout.comments_dialog, this, true);
        mCommentId = -1;

        mCommentFiller = (LinearLayout) findViewById(R.id.comment_filler);
        mCommentEditText = (EditText) findViewById(R.id.comments_editbox);
        mTextSizeView = (TextView) findViewById(R.id.text_size_id);
        mSendComment = (Button) findViewById(R.id.send_comment);
        mFacebookCheckbox = (CheckBox) findViewById(R.id.fb_comment_id);
        mTwitterCheckbox = (CheckBox) findViewById(R.id.twitter_comment_id);

        mFacebookConnector = FacebookConnector.getInstance(context);
        // Caps raw input at 140 characters, the same limit the text watcher counts against.
        InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(140) };

        // Hide the keyboard and show the comments
        mCommentFiller.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped when no activity has been set, since both the input manager and the
                // addedComment notification come from it.
                if (mActivity != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
                    mActivity.addedComment();
                }
            }
        });

        // Comment EditBox
        mCommentEditText.setFilters(inputFilters);
        // Every change to the box, including the clear after sending, refreshes the counter and
        // the send button state.
        mCommentEditText.addTextChangedListener(mTextWatcher);
        mCommentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && (mActivity != null)) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mCommentEditText, 0);
                }
            }
        });

        // Send Comment Button
        mSendComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Post it on Facebook and/or Twitter
                String comment = mCommentEditText.getText().toString();
                // Sharing runs before the local post. Facebook posting goes out on its own thread,
                // while the Twitter update is called directly on this click's thread. Both log and
                // swallow their exceptions, so addComment still runs.
                if (mFacebookCheckbox.isChecked())
                    postOnFacebook(comment);
                if (mTwitterCheckbox.isChecked())
                    postOnTwitter(comment);

                // Add comment to the program
                addComment(comment);
                // Clearing the box fires the text watcher, which disables the send button and
                // resets the counter to 140 until the user types again.
                mCommentEditText.setText("");
            }
        });

        // Facebook checkBox
        mFacebookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A login starts only when the Facebook session is not already valid; the auth
                // listener then ticks or unticks the box with the result.
                if (isChecked && !getFacebookApp()) {
                    SessionEvents.addAuthListener(mFBAuthListener);
                    mFacebookConnector.login();
                }
            }
        });

        // Twitter checkBox
        mTwitterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getTwitterApp runs each time the box becomes checked. It rebuilds mTwitterApp
                // and attaches the dialog listener before testing for a stored access token;
                // without one, authorize starts the login, and the listener sets the box from its
                // outcome.
                if (isChecked && !getTwitterApp())
                    mTwitterApp.authorize();
            }
        });
    }

    /**
     * Set the Comments Activity
     * 
     * @param activity
     */
    protected void setActivity(CommentsActivity activity) {
        mActivity = activity;
    }

    /**
     * Set focus on Comment box
     */
    protected void setFocus() {
        mCommentEditText.requestFocus();
    }

    /**
     * Reply to a comment specific user
     * 
     * @param commentId
     * @param username
     */
    protected void replyToUser(long commentId, String username) {
        // The id stays set until addComment's call completes, so it applies to the next send. The
        // prefix, for example "@sam " for username sam, uses 5 of the 140 characters and leaves
        // 135 on the counter.
        mCommentId = commentId;
        mCommentEditText.setText(String.format("@%s ", username));
    }

    private boolean getFacebookApp() {
        return mFacebookConnector.getFacebook().isSessionValid();
    }

    private boolean getTwitterApp() {
        // Creates a new client on every call, so a later postOnTwitter uses the instance made when
        // the box was last checked.
        mTwitterApp = new TwitterApp(mContext);
        mTwitterApp.setListener(mTwLoginDialogListener);
        return mTwitterApp.hasAccessToken();
    }

    /**
     * Ticks the Twitter box when authorization completes and unticks it on error.
     */
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

        @Override
        public void onComplete(String value) {
            mTwitterCheckbox.setChecked(true);
        }

        @Override
        public void onError(String value) {
            mTwitterCheckbox.setChecked(false);
        }
    };

    /**
     * Post a comment on Twitter wall
     * 
     * @param comment
     */
    private void postOnTwitter(String comment)
    {
        try {
            String title = "";
            if (mActivity != null)
                title = mActivity.getCommentsTitle();
            // Builds a hashtag from the activity's title by removing colons and spaces, so "Show:
            // Part 2" becomes "#ShowPart2". The comment and a fixed suffix are then appended; with
            // no activity the tag is just "#".
            String status = "#" + title.replace(":", "").replace(" ", "") + " " + comment + " @ShowChatter showchatter.example";
            mTwitterApp.updateStatus(status);
        } catch (Exception ex) {
            Logger.Log.e(LOG_TAG, "Error posting to twitter", ex);
        }
    }

    /**
     * Post a comment on Facebook wall
     * 
     * @param comment
     */
    private void postOnFacebook(final String comment) {
        // Wall posting runs on a new thread rather than inside the click handler. The title is
        // read on that thread, and failures are only logged.
        Thread thread = new Thread() {
            public void run() {
                String title = "";
                try{
                    if (mActivity != null)
                        title = mActivity.getCommentsTitle();
                    mFacebookConnector.postMessageOnWall(title, comment);
                }catch(Exception ex){
                    Logger.Log.e(LOG_TAG, "Error sending msg", ex);
                }
            }
        };
        thread.start();
    }

    protected void addComment(String comment) {
        // -1 is sent as the program id when no activity has been set.
        long programId = -1;
        if (mActivity != null)
            programId = mActivity.getProgramId();
        // Passes the current reply id (-1 for a plain comment) with the comment text and two
        // timestamps taken now; the outcome arrives through the callback below.
        TalraLinClient.getInstance()
                .addCommentToProgram(programId, comment, new Date(), mCommentId, System.currentTimeMillis())
                .beginExecute(new TalraLinClient.DefaultApiCallback<EpisodeComment>() {

                    // On success the reply id is reset so later sends are plain comments. The
                    // keyboard is then hidden and the activity notified through addedComment.
                    @Override
                    public void onCompleted(EpisodeComment result) {
                        // Reset the reply commentID
                        mCommentId = -1;

                        // Hide the keyboard and show the comments
                        if (mActivity != null) {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
                            mActivity.addedComment();
                        }
                    }
                });
    }
}
