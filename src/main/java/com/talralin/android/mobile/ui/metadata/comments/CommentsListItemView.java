/*
 * A comment row that inflates comments_list_item_view into itself. It shows either the current
 * user's comment with a delete control or another user's comment with a reply control. Reply hands
 * the bound comment's id and author to CommentsActivity.replyToUser. Delete opens a confirmation
 * dialog whose yes button deletes the comment through TalraLinClient and then has the activity
 * reload the list. setListItem rebinds a recycled row.
 */
package com.talralin.android.mobile.ui.metadata.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;

public class CommentsListItemView extends RelativeLayout{
    private CommentsActivity mActivity;
    private CommentsListItem mListItem;
    private LowerListItemViewHolder mViewHolder;

    static class LowerListItemViewHolder {
            TextView mMeText;
            TextView mOtherText;
            ImageButton mDeleteButton;
            ImageButton mReplyButton;
            RelativeLayout mDelete;
            RelativeLayout mReply;
    }

    public CommentsListItemView(final CommentsActivity activity, final CommentsListItem listItem) {
            super(activity);
            this.mActivity = activity;
            // Inflate the view
            final LayoutInflater inflater = (LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing this as root attaches the inflated children to this layout, which
            // setViewHolder needs for findViewById. setViewHolder must run before setListItem
            // because updateUI reads the holder.
            inflater.inflate(R.layout.comments_list_item_view, this);
            setViewHolder();

            setListItem(listItem);
            
            if (mViewHolder.mDeleteButton != null) {
                    mViewHolder.mDeleteButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	// Exceptions from building the dialog are printed instead of
                            	// propagating out of the click handler.
                            	try{
                            		DialogCreator.createCommentRemoveDialog(mActivity, mDialogListener);
                            	} catch (Exception e)
                            	{
                            		e.printStackTrace();
                            	}
                            }
                    });
            }

            if (mViewHolder.mReplyButton != null) {
                    mViewHolder.mReplyButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    // Reads mListItem at click time, so after recycling the reply
                                    // targets the comment now bound to this row.
                                    mActivity.replyToUser(mListItem.getId(), mListItem
                                                    .getUser());
                            }
                    });
            }
    }

    public void setListItem(CommentsListItem item) {
            this.mListItem = item;
            updateUI(false);
    }

    /**
     * With useRunnable true the update is posted to this view's message queue, for callers off the
     * UI thread; with false it runs at once on the caller's thread.
     */
    protected void updateUI(boolean useRunnable) {
            Runnable uiUpdate = new Runnable() {
                    public void run() {
                            // Exactly one of the reply and delete sections is visible. For
                            // example, when author A is viewed by user A, reply is hidden, delete
                            // is shown and the text is "Me - " plus the comment. Any other viewer
                            // sees "A - " plus the comment, with reply shown.
                            mViewHolder.mReply
                                            .setVisibility(mListItem.getCurrentUser() ? View.GONE : View.VISIBLE);
                            mViewHolder.mDelete
                                            .setVisibility(mListItem.getCurrentUser() ? View.VISIBLE : View.GONE);

                            if (mListItem.getCurrentUser() && mViewHolder.mDelete != null
                                            && mListItem.getComment() != null) {
                                    mViewHolder.mMeText.setText("Me - " + mListItem.getComment());
                            }

                            if (!mListItem.getCurrentUser() && mViewHolder.mReply != null
                                            && mListItem.getComment() != null) {
                                    mViewHolder.mOtherText.setText(mListItem.getUser() + " - "
                                                    + mListItem.getComment());
                            }
                    }
            };

            if (useRunnable) {
                    post(uiUpdate);
            } else {
                    uiUpdate.run();
            }
    }

    private void setViewHolder() {
            mViewHolder = new LowerListItemViewHolder();

            mViewHolder.mMeText = (TextView) findViewById(R.id.my_comment);
            mViewHolder.mDeleteButton = (ImageButton) findViewById(R.id.delete_button);
            mViewHolder.mDelete = (RelativeLayout) findViewById(R.id.delete_id);

            mViewHolder.mOtherText = (TextView) findViewById(R.id.other_comments);
            mViewHolder.mReplyButton = (ImageButton) findViewById(R.id.reply_button);
            mViewHolder.mReply = (RelativeLayout) findViewById(R.id.reply_id);
    }
    
	private DialogListener mDialogListener = new DialogListener() {
        public void onComplete(View view) {
                // Only the yes button deletes; any other button and onCancel do nothing.
                if (view.getId() == R.id.yes_button) {
                    TalraLinClient.getInstance().deleteComment(mListItem.getId()).beginExecute(new TalraLinClient.DefaultApiCallback<Boolean>() {
						@Override
						public void onCompleted(Boolean result) {
							// The list is reloaded whatever Boolean the server returns.
							// refreshComments starts its own thread, so it can be called from the
							// callback thread.
							if(mActivity != null)
                        		mActivity.refreshComments();
						}
                    });
                }
        }

        public void onCancel() {
        }
	};
}
