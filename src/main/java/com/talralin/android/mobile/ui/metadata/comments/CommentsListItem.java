/*
 * Wraps one EpisodeComment for the comments list; the accessors return null, 0 or an empty string
 * when no comment is held.
 */
package com.talralin.android.mobile.ui.metadata.comments;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.EpisodeComment;

public class CommentsListItem {
    private EpisodeComment mEpisodeComment;

    public CommentsListItem(EpisodeComment episodeComment) {
            mEpisodeComment = episodeComment;
    }

    public boolean getCurrentUser() {
            // Decides current-user status by comparing the author Name with the client user's
            // Name, so any author with that same name counts as the current user.
            return getUser().equals(TalraLinClient.getInstance().getUser().Name);
    }

    public String getUser() {
            return mEpisodeComment != null ? mEpisodeComment.Author.Name : null;
    }

    public long getId() {
            return mEpisodeComment != null ? mEpisodeComment.Id : 0;
    }

    public String getComment() {
            return mEpisodeComment != null ? mEpisodeComment.Comment : "";
    }

    public EpisodeComment getEpisodeComment() {
            return mEpisodeComment;
    }

    public void setEpisodeComment(EpisodeComment episodeComment) {
            this.mEpisodeComment = episodeComment;
    }

}
