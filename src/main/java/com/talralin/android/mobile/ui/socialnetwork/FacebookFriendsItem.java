package com.talralin.android.mobile.ui.socialnetwork;

/**
 * One Facebook friend in the friends lists: name, Facebook id and whether it is selected.
 */
public class FacebookFriendsItem {

	private String frndName;
	private String fbId;
	private boolean selected;

	public FacebookFriendsItem(String frndName, String fbId, boolean selected) {
		this.frndName = frndName;
		this.fbId = fbId;
		this.selected = selected;
	}

	public String getFrndName() {
		return frndName;
	}

	public String getFbId() {
		return fbId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
