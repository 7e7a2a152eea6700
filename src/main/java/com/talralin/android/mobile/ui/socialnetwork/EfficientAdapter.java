package com.talralin.android.mobile.ui.socialnetwork;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talralin.android.mobile.R;

import java.util.List;

/**
 * Rows of Facebook friends by name; a selected friend's row is marked. The type of the list
 * (DataMembers.All, SEARCH or SELECTED) is kept in the static type of the last adapter made.
 */
public class EfficientAdapter extends BaseAdapter {

	public static int type;

	private final LayoutInflater mInflater;
	private final List<FacebookFriendsItem> mFriends;

	public EfficientAdapter(Context context, List<FacebookFriendsItem> friends, int adapterType) {
		mInflater = LayoutInflater.from(context);
		mFriends = friends;
		type = adapterType;
	}

	@Override
	public int getCount() {
		return mFriends == null ? 0 : mFriends.size();
	}

	@Override
	public Object getItem(int position) {
		return mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.facebook_friend_row, parent, false);
		}
		FacebookFriendsItem friend = mFriends.get(position);
		((TextView) convertView.findViewById(R.id.friend_name)).setText(friend.getFrndName());
		convertView.setBackgroundResource(friend.isSelected() ? R.drawable.provider_header : 0);
		return convertView;
	}
}
