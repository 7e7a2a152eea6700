/*
 * Shows the user's Facebook friends, lets them pick some and posts an invitation about a show to
 * each chosen friend's wall. onCreate logs in first when there is no valid session, and the auth
 * listener builds the friend list once login succeeds; otherwise constructView builds it directly.
 * Selection is kept in two places that must stay in step: the selected flag on each friend item
 * and the selectedIds vector, which drives the counter, the invite button and the wall posts.
 * Typing rebuilds a filtered copy list shown in the same list view, and the invite dialog's
 * completion posts one message per selected id before leaving the screen.
 */
package com.talralin.android.mobile.ui.socialnetwork;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.data.DataMembers;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.dialog.FacebookInvite;
import com.talralin.android.mobile.ui.socialnetwork.facebook.FacebookConnector;
import com.talralin.android.mobile.ui.socialnetwork.facebook.SessionEvents;

import java.util.ArrayList;
import java.util.Vector;

public class FacebookView extends Dashboard implements View.OnClickListener{

	private ViewFlipper viewFlipper;
	private Button allFriensButton,selectedFriendsButton,inviteFriends;
	private ListView allFriendsList,selectedFriendsList;
	private EditText searchFriends;
	private EfficientAdapter mAdapter;
	/**
	 * Ids of chosen friends in click order; its size feeds the "Selected (n)" label and decides
	 * whether inviting is possible.
	 */
	private Vector<String> selectedIds = new Vector<String>();
	/**
	 * Length of the search text at the last change; above zero means the All tab should show
	 * search results rather than every friend.
	 */
	private int textlength = 0;
	private FacebookConnector facebookConnector;
	private Intent intent;
	private String ImageUrl,Name;
	private Vector<String> searchIds = new Vector<String>();
	/**
	 * Filtered copies rebuilt on each keystroke; searchIds holds the same friends' ids in the same
	 * order.
	 */
	private ArrayList<FacebookFriendsItem> searchFrnds = new ArrayList<FacebookFriendsItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebookConnector= FacebookConnector.getInstance(this);
		// The listener is registered before login so that a successful login triggers
		// setFriendsList; with a valid session constructView builds the list itself.
		if (!facebookConnector.getFacebook().isSessionValid()) {
			SessionEvents.addAuthListener(listener);
			facebookConnector.login();
		}
		getData();
		constructView();
	}
	
	@Override
	protected int getMainViewId() {
		return R.layout.facebook_friendlist;
	}
	
	private void getData(){
		intent = this.getIntent();
		if(intent!=null){
			Name = intent.getStringExtra("Name");
			ImageUrl=intent.getStringExtra("ImageUrl");
		}
	}
	
	private void constructView() {
		allFriensButton = (Button) findViewById(R.id.all_friends);
		allFriensButton.setBackgroundResource(R.drawable.toggle_bar_button_on);
		allFriensButton.setOnClickListener(this);
		// The active tab's button is made unclickable so that the flipper can't be advanced twice
		// for the same tab.
		allFriensButton.setClickable(false);
		selectedFriendsButton = (Button) findViewById(R.id.selected_friends);
		selectedFriendsButton.setOnClickListener(this);
		selectedFriendsList = (ListView) findViewById(R.id.selected_friends_list);
		inviteFriends = (Button) findViewById(R.id.invite_friends);
		inviteFriends.setOnClickListener(this);
		searchFriends = (EditText) findViewById(R.id.search_fiends);
		searchFriends.addTextChangedListener(textWatcher);
		// Without a valid session allFriendsList and viewFlipper stay null until login succeeds,
		// which is why onClick checks for null.
		if (facebookConnector.getFacebook().isSessionValid()) {
			setFriendsList();
		}
	}
	
	private void setFriendsList() {
		viewFlipper = (ViewFlipper)findViewById(R.id.viewflipper);
		// If the connector's list is still null, UpdateList keeps the previous adapter (null on
		// the first call); the handler's message 0 refreshes it later.
		facebookConnector.friendsRequest();
		allFriendsList = (ListView)findViewById(R.id.all_friends_list);
		// A zero cache colour hint makes the list's scrolling cache transparent.
		allFriendsList.setCacheColorHint(0);
		allFriendsList.setTextFilterEnabled(true);
		UpdateList(DataMembers.All);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.all_friends){
			allFriensButton.setBackgroundResource(R.drawable.toggle_bar_button_on);
			selectedFriendsButton.setBackgroundColor(0);
			allFriensButton.setClickable(false);
			selectedFriendsButton.setClickable(true);
			// allFriendsList is only set by setFriendsList, so before login the tab buttons change
			// style but do not flip views.
			if(selectedFriendsList==null || allFriendsList==null){
				return;
			}
			viewFlipper.showNext();
			// Returning to All with text still in the search box restores the filtered results
			// instead of the full list.
			if(textlength>0){
				UpdateList(DataMembers.SEARCH);
				searchFriends.setFocusable(true);
			}else{
				UpdateList(DataMembers.All);
			}
		}else if(v.getId() == R.id.selected_friends){
			selectedFriendsButton.setBackgroundResource(R.drawable.toggle_bar_button_on);
			allFriensButton.setBackgroundColor(0);
			selectedFriendsButton.setClickable(false);
			allFriensButton.setClickable(true);
			if(selectedFriendsList==null || allFriendsList==null){
				return;
			}
			viewFlipper.showPrevious();
			SelectedList();
		}else if(v.getId() == R.id.invite_friends){
			if (selectedIds.size()==0) {
				return;
			}
			int count;
			String names="";
			// At most four names are listed; the rest are summarised as "and N others"
			if(selectedIds.size() > 4){
				count = 4;
			}else{
				count = selectedIds.size();
			}
			for(int i=0;i<count;i++){
				for (FacebookFriendsItem frnd : facebookConnector.getFrndsList()) {
					if (frnd.getFbId().equals(selectedIds.elementAt(i))) {
						names += frnd.getFrndName()+",";
						break;
					}
				}
			}
			// Drops the comma left after the last name.
			names = names.substring(0, names.length()-1);
			if(selectedIds.size() > 4){
				names += " and "+ (selectedIds.size()-count)+" others";
			}
			
			new FacebookInvite(this,listeners,Name,names.trim());
		}
	}
	
	/**
	 * Gives the anonymous listeners and the handler a way to invoke the activity's default back
	 * behaviour.
	 */
	private void onBackPress() {
		super.onBackPressed();
	}
	
	/**
	 * Friends are added in the order of the full list, not in selection order.
	 */
	private void SelectedList() {
		ArrayList<FacebookFriendsItem> selectedlist = new ArrayList<FacebookFriendsItem>();
		for (FacebookFriendsItem frnd : facebookConnector.getFrndsList()) {
			for (int i=0;i<selectedIds.size();i++) {
				if (frnd.getFbId().equals(selectedIds.elementAt(i))) {
					selectedlist.add(frnd);
				}
			}
		}
		selectedFriendsList.setAdapter(new EfficientAdapter(this, selectedlist, DataMembers.SELECTED));
	}
	
	/**
	 * Flips the friend's flag and returns true only when the friend became selected.
	 */
	private boolean setSelection(FacebookFriendsItem friend) {
		boolean nowSelected = false;
		if (friend.isSelected()) {
			friend.setSelected(false);
		} else {
			friend.setSelected(true);
			nowSelected = true;
		}
		return nowSelected;
	}
	
	/**
	 * Only All and SEARCH are handled; any other type reattaches the current adapter unchanged.
	 */
	protected void UpdateList(int adapterType) {
		
		if (adapterType == DataMembers.All) {
			if (facebookConnector.getFrndsList() != null) {
				mAdapter = new EfficientAdapter(this, facebookConnector.getFrndsList(), DataMembers.All);
			}
		} else if (adapterType == DataMembers.SEARCH) {
			mAdapter = new EfficientAdapter(this, searchFrnds, DataMembers.SEARCH);
		} 
		allFriendsList.setAdapter(mAdapter);
		allFriendsList.setOnItemClickListener(FacebookListener);
	}
	
	private AdapterView.OnItemClickListener FacebookListener = new AdapterView.OnItemClickListener() {

		private int adapterType;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			boolean isBoolean = false;
			EfficientAdapter adapter = (EfficientAdapter) parent.getAdapter();
			// The type is read from EfficientAdapter.type rather than from the clicked adapter.
			adapterType = EfficientAdapter.type;
			FacebookFriendsItem frnd = null;
			if (adapterType == DataMembers.All) {
				frnd = facebookConnector.getFrndsList().get(position);
				isBoolean = setSelection(frnd);
			} else if (adapterType == DataMembers.SEARCH) {
				// A search row is a copy, so the matching original in the full list is toggled
				// too; the copy's new state decides what happens to selectedIds.
				frnd = searchFrnds.get(position);
				for(FacebookFriendsItem fbFrnd: facebookConnector.getFrndsList()){
					if(fbFrnd.getFbId() == frnd.getFbId()){
						setSelection(fbFrnd);
					}
				}
				isBoolean = setSelection(frnd);
			}
			
			
			// Selecting highlights the row and appends its id; deselecting removes the id and
			// clears the highlight.
			if (isBoolean) {
				view.setBackgroundResource(R.drawable.provider_header);
				selectedIds.addElement(frnd.getFbId());
			} else if (selectedIds.size() > 0) {
				for (int i = 0; i < selectedIds.size(); i++) {
					if (frnd.getFbId() == selectedIds.elementAt(i)) {
						selectedIds.remove(frnd.getFbId());
					}
				}
				view.setBackgroundResource(0);
			}
			
			selectedFriendsButton.setText("Selected ("+selectedIds.size()+")");
			inviteFriends.setEnabled(selectedIds.size()!=0?true:false);
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			
			// Results are rebuilt from scratch on every change, so deleted characters widen the
			// match again.
			searchFrnds.clear();
			searchIds.clear();
			textlength = searchFriends.getText().length();
			if(facebookConnector.getFrndsList()==null){
				return;
			}
			// Keep friends whose name starts with the typed text, ignoring case
			for (int i = 0; i < facebookConnector.getFrndsList().size(); i++) {
				// Names shorter than the typed text are skipped so that subSequence stays in
				// range; typing "jo" keeps "John" because "Jo" equals "jo" ignoring case.
				if (textlength <= facebookConnector.getFrndsList().get(i).getFrndName().length()) {
					if (searchFriends.getText().toString().equalsIgnoreCase((String) facebookConnector.getFrndsList().get(i).getFrndName().subSequence(0, textlength))) {
						// Copies carry the friend's current selected flag so that the search list
						// shows existing selections.
						searchFrnds.add(new FacebookFriendsItem(facebookConnector.getFrndsList().get(i).getFrndName(),
								facebookConnector.getFrndsList().get(i).getFbId(), facebookConnector.getFrndsList().get(i).isSelected()));
						searchIds.add(facebookConnector.getFrndsList().get(i).getFbId());
					}
				}
			}
			
			UpdateList(DataMembers.SEARCH);
			int size = 0;
			// With empty text every name matches the empty prefix, so the adapter's count equals
			// the full friend count.
			if(textlength > 0){
				size = searchIds.size();
			}else{
				size = mAdapter.getCount();
			}
			allFriensButton.setText("All ("+size+")");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	/**
	 * A successful login builds the friend list; a failed one changes nothing on screen.
	 */
	private SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
		@Override
		public void onAuthSucceed() {
			setFriendsList();
		}

		@Override
		public void onAuthFail(String error) {
		}
	};
	
	private DialogListener listeners = new DialogListener() {
		@Override
		public void onComplete(View view) {
			
			// One wall post is sent per selected id, and only when a show name came in the intent;
			// the screen closes either way.
			for(int i=0; i<selectedIds.size();i++){
				if(Name!=null){
					facebookConnector.postMessageOnFriendsWall("I think you might like the show '"+Name+"'. Let me know what you think", 
							ImageUrl, Name, selectedIds.elementAt(i),
							"TalraLin Guide App v2.0 available for iPhone, iPad, Android, personalized TV recommendations, pair TV with phone, universal remote, TV listings, Netflix");
				}
			}
			onBackPress();
		}
		@Override
		public void onCancel() {
			onBackPress();
		}
	};
	
	/**
	 * Available through getHandler: message 0 refreshes the All count and list from the
	 * connector's friends, message 1 closes the screen, and other values are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				allFriensButton.setText("All ("+facebookConnector.getFrndsList().size()+")");
				UpdateList(DataMembers.All);
			}else if(msg.what == 1){
				onBackPress();
			}
		}
	};

	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
		super.cleanData(dataMessage);
	}
	
}
