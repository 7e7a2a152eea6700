package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talralin.android.api.model.Article;
import com.talralin.android.mobile.R;

import java.util.List;

/**
 * The series' news, one article at a time, with an "n of total" count.
 */
public class ArticleFlipperView extends ContentFlipperView<Article> {

	private TextView mArticleCountTextView;

	public ArticleFlipperView(Activity activity) {
		super(activity);
	}

	public void setArticles(List<Article> articles, int initialIndex) {
		mContentItems = articles;
		setCurrentIndex(initialIndex);
		View header = inflateHeaderView(R.layout.metadata_slideshow_header, R.id.slideshow_header);
		((TextView) header.findViewById(R.id.slideshow_title)).setText("News");
		mArticleCountTextView = (TextView) header.findViewById(R.id.slide_count);
		loadViewFlipper();
		contentHasChanged();
	}

	View createViewForContentItem(Article article) {
		ScrollView page = new ScrollView(getContext()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				getGestureDetector().onTouchEvent(event);
				return super.dispatchTouchEvent(event);
			}
		};
		LayoutInflater.from(getContext()).inflate(R.layout.metadata_article_view, page, true);
		((TextView) page.findViewById(R.id.article_title)).setText(article.Title);
		((TextView) page.findViewById(R.id.article_author)).setText(article.Author);
		((TextView) page.findViewById(R.id.article_content)).setText(article.Content);
		return page;
	}

	void contentHasChanged() {
		mArticleCountTextView.setText(String.format("%d of %d", getCurrentIndex() + 1, mContentItems.size()));
	}
}
