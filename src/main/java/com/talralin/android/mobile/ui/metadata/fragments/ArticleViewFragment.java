/*
 * Shows a list of articles in an ArticleFlipperView, starting at a given index. setArticles stores
 * the list and index, and updateUI pushes them to the view whenever both exist, so the call order
 * against onCreateView does not matter.
 */
package com.talralin.android.mobile.ui.metadata.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.api.model.Article;
import com.talralin.android.mobile.ui.metadata.views.ArticleFlipperView;
import com.talralin.remote.Logger;

import java.util.List;

/**
 * Article Fragment
 * 
 */
public class ArticleViewFragment extends Fragment {
    private static String LOG_TAG = ArticleViewFragment.class.getName();

    private ArticleFlipperView mArticleFlipperView;
    private List<Article> mArticles;
    private int mInitialIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData) {
        Logger.Log.v(LOG_TAG, "onCreateView()");
        // No view is built when the fragment has no activity or is detached; returning null leaves
        // the fragment without UI.
        if ((getActivity() != null) && !isDetached()) {
            mArticleFlipperView = new ArticleFlipperView(getActivity());

            // update article list
            updateUI();

            return mArticleFlipperView;
        }
        return null;
    }

    public void setArticles(List<Article> articles, int initialIndex) {
        mArticles = articles;
        mInitialIndex = initialIndex;
        updateUI();
    }

    private void updateUI() {

        if (mArticleFlipperView != null && mArticles != null) {
            // articles may arrive before or after the view is created
            mArticleFlipperView.setArticles(mArticles, mInitialIndex);
        }
    }
}
