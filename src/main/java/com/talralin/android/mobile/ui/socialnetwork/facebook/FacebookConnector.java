/*
 * Wraps a Facebook SDK session for one activity: it restores the stored token, opens the login
 * dialog when no valid session exists, logs out, posts stream.publish messages to the user's or a
 * friend's wall, and fetches the friend list. Results arrive on SDK callbacks. Login and logout
 * outcomes travel through the static SessionEvents bus to SessionListener, which saves or clears
 * the SessionStore copy and unregisters itself. The friend list is rebuilt in frndsList, and the
 * hosting FacebookView learns the result through its Handler: message 0 for success, 1 for failure
 * or cancel. Without a valid session the own-wall post calls login() instead, while the
 * friend-wall post is skipped.
 */
package com.talralin.android.mobile.ui.socialnetwork.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talralin.android.mobile.data.DataMembers;
import com.talralin.android.mobile.ui.MainViewActivity;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.ui.socialnetwork.FacebookFriendsItem;
import com.talralin.android.mobile.ui.socialnetwork.FacebookView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Gestion des interractions avec l'API FACEBOOK
 *
 */
public class FacebookConnector{
    
    /**
     * Holds the session token; mAsyncRunner, the login dialog and SessionListener, which saves it
     * after login, all share it.
     */
    private Facebook facebook = null;
    private AsyncFacebookRunner mAsyncRunner;
    private Context context;
    private String[] permissions;

  /**
   * Created in the constructor, so it belongs to that thread; LogoutRequestListener uses it to
   * raise SessionEvents.onLogoutFinish() there rather than on the request thread.
   */
  private Handler mHandler;
 
  /**
   * One listener instance serves both auth and logout events, so the add in login() or logout() is
   * matched by its own remove in the callbacks.
   */
  private SessionListener mSessionListener = new SessionListener();
  
  /**
   * Null until the first friends response parses; each later response that has a data array
   * replaces it with a new list, so callers holding the old reference keep the old contents.
   */
  private ArrayList<FacebookFriendsItem> frndsList;
  
  /**
   * Hosts the authorize dialog; friend-list success assumes it is a FacebookView, and cancel
   * handling checks for LoadModal or FacebookView.
   */
  private Activity activity;

 private Intent intent;
  
    /**
     * Restores any saved session first, so isSessionValid() can see it. The connector listens to
     * the static SessionEvents only while its own login or logout runs. The Handler binds to the
     * constructing thread, which must have a Looper.
     */
    public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
       facebook = new Facebook(appId);
       SessionStore.restore(facebook, context);
        mAsyncRunner = new AsyncFacebookRunner(facebook);

        this.context = context;
        this.permissions = permissions;
        this.mHandler = new Handler();
        this.activity = activity;
    }
    
    /**
     * Builds a new connector on every call rather than caching one; the context must itself be an
     * Activity or the cast throws ClassCastException.
     */
    public static FacebookConnector getInstance(Context context){
    	return new FacebookConnector("YOUR_FACEBOOK_APP_ID", (Activity)context, context, DataMembers.PERMISSIONS);
    }
 
    public void login() {
        // When the restored session is still valid, no dialog is shown and no auth listener is
        // added.
        if (!facebook.isSessionValid()) {
            // Registered before authorize so the success or error raised by LoginDialogListener
            // reaches SessionListener, which saves the token and removes itself.
            SessionEvents.addAuthListener(mSessionListener);
            facebook.authorize(activity, permissions, new LoginDialogListener());
        }
    }
 
    public void logout() {
        // The listener must be registered before onLogoutBegin fires and stays until
        // onLogoutFinish, where SessionListener clears the stored session.
        SessionEvents.addLogoutListener(mSessionListener);
        SessionEvents.onLogoutBegin();
        // This separate runner wraps the same Facebook object, so the logout acts on the session
        // mAsyncRunner also uses.
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.logout(context, new LogoutRequestListener());
    }
 
    /*
     * Publishes a comment about a TV show on the user's wall, or asks for login first.
     */
    public void postMessageOnWall(String title, String msg) {
        if (facebook.isSessionValid()) {
            Bundle parameters = new Bundle();
            // With a method key the request goes to the REST call stream.publish, which takes the
            // post body as a JSON attachment string.
            parameters.putString("method", "stream.publish");
            Map<String, String> postParams = new HashMap<String, String>();
            // Example: title News gives the attachment name Commented during the TV show 'News'.
            postParams.put("seriesname", "Commented during the TV show '"+title+"'");
            postParams.put("description", msg);
            
            // JSONObject.quote escapes quotes, backslashes and control characters in the title and
            // message, so the hand-built attachment stays valid JSON; the map only stages the two
            // values.
            parameters.putString("attachment", "{\"name\":" + JSONObject.quote(postParams.get("seriesname")) + ",\"href\":\"http://www.showpal.example\",\"description\":" + JSONObject.quote(postParams.get("description")) + "}");
            
            mAsyncRunner.request(parameters, new PostOnWallListener());            
        } else {
            // The message is dropped here; login() only starts authorization, and the post has to
            // be sent again afterwards.
            login();
        }
    }
    
    public void postMessageOnFriendsWall(String msg,String imageUrl,String seriesName,String elementAt,String programDescription){
    	// Unlike postMessageOnWall, a missing session neither starts login nor posts.
    	if (getFacebook().isSessionValid()) {
    		
		  Map<String, String> postParams = new HashMap<String, String>();
		  postParams.put("name", seriesName);
		  postParams.put("image", imageUrl);
		  postParams.put("description", programDescription);
		  
		  Bundle parameters = new Bundle();
		  parameters.putString("method", "stream.publish");
		  // elementAt becomes target_id, the id of the wall the post goes to, such as an id from
		  // frndsList.
		  parameters.putString("target_id", elementAt);
		  parameters.putString("message", msg);
		
		  // Adds one image media entry whose src is imageUrl; org.json quotes a null value as an
		  // empty string, so a missing image or description still yields valid JSON.
		  parameters.putString("attachment", "{\"name\":" + JSONObject.quote(postParams.get("name")) + ",\"href\":\"http://www.showpal.example/\",\"caption\":\"www.showpal.example\",\"description\":" + JSONObject.quote(postParams.get("description")) + ",\"media\":[{\"type\":\"image\",\"src\":" + JSONObject.quote(postParams.get("image")) + ",\"href\":\"http://www.showpal.example/\"}]}");
		
		  mAsyncRunner.request(parameters, new PostOnWallListener());
    	}
    }
 
    /*
     * Asynchronous requests.
     */
    public void friendsRequest() {
        // The path me/friends answers with an object whose data array of name and id entries
        // FriendsRequestListener turns into frndsList.
        mAsyncRunner.request("me/friends", new FriendsRequestListener());
    }
    
    public ArrayList<FacebookFriendsItem> getFrndsList() {
		return frndsList;
	}
	
    public void setFrndsList(ArrayList<FacebookFriendsItem> frndsList) {
		this.frndsList = frndsList;
	}
 
    /*
     * Callback for fetching the current user's friends list.
     */
    public class FriendsRequestListener implements AsyncFacebookRunner.RequestListener{

        /* (non-Javadoc)
         * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onComplete(java.lang.String, java.lang.Object)
         */
        @Override
        public void onComplete(String response, Object state) {
        // parse json from response
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // A response without a data array throws JSONException from getJSONArray and ends
                // in notifyFriendsFailure before frndsList is replaced.
                int tenpurCount =  jsonArray != null ? jsonArray.length() : 0;

                String tenpurId;
                String tenpurName;

                /**
                 * Inititialise la liste d'ami facebook
                 */
                setFrndsList(new ArrayList<FacebookFriendsItem>());
                                 
                // Each entry becomes FacebookFriendsItem(name, id, false) in response order; an
                // entry lacking name or id throws midway, leaving frndsList partly filled while
                // the view gets message 1.
                for(int i = 0; i < tenpurCount; i++){
                   tenpurName = jsonArray.getJSONObject(i).getString("name").toString();   
                   tenpurId = jsonArray.getJSONObject(i).getString("id").toString();
                   FacebookFriendsItem frnd = new FacebookFriendsItem(tenpurName, tenpurId,false);
                   getFrndsList().add(frnd);
                }
                
                // Message 0 tells the hosting FacebookView that getFrndsList() now holds the new
                // list; its Handler delivers the message on the thread it belongs to, not on this
                // callback's thread.
                FacebookView FacebookViewActivity =  ((FacebookView)activity);
                Handler mainHandler = FacebookViewActivity.getHandler();
                mainHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
            // On a parse error the view gets message 1, as for a cancelled login.
            e.printStackTrace();
            notifyFriendsFailure();
        }
        }

        /*
         * (non-Javadoc)
         * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onIOException(java.io.IOException, java.lang.Object)
         */
        @Override
        public void onIOException(IOException e, Object state) {
            notifyFriendsFailure();
        }

        /*
         * (non-Javadoc)
         * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onFileNotFoundException(java.io.FileNotFoundException, java.lang.Object)
         */
        @Override
        public void onFileNotFoundException(FileNotFoundException e,
                    Object state){
            notifyFriendsFailure();
        }

        /*
         * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onMalformedURLException(java.net.MalformedURLException, java.lang.Object)
         */
        @Override
        public void onMalformedURLException(MalformedURLException e,
                    Object state) {
            notifyFriendsFailure();
        }

        /*
         * @see com.facebook.android.AsyncFacebookRunner.RequestListener#onFacebookError(com.facebook.android.FacebookError, java.lang.Object)
         */
        @Override
        public void onFacebookError(FacebookError e, Object state) {
            notifyFriendsFailure();
        }

        private void notifyFriendsFailure() {
            // The type check lets a connector hosted by another activity ignore friend-list
            // failures instead of throwing.
            if (activity instanceof FacebookView)
                ((FacebookView)activity).getHandler().sendEmptyMessage(1);
        }
        
    }
 
    /*
     * The Callback for notifying the application when authorization succeeds or
     * fails.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {

        /*
         *@see com.facebook.android.Facebook.DialogListener#onComplete(android.os.Bundle)
         */
        @Override
        public void onComplete(Bundle values) {
            // Only fires the event; saving the token happens in SessionListener, if login()
            // registered it.
            SessionEvents.onLoginSuccess();
        }

        /*
         *@see com.facebook.android.Facebook.DialogListener#onFacebookError(com.facebook.android.FacebookError)
         */
        @Override
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }
    
        /*
         *@see com.facebook.android.Facebook.DialogListener#onError(com.facebook.android.DialogError)
         */
        @Override
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        /*
         *@see com.facebook.android.Facebook.DialogListener#onCancel()
         */
        @Override
        public void onCancel() {
        	// A cancel on the loading screen moves on to the main activity, and one in
        	// FacebookView sends message 1; both then raise the login error so SessionListener
        	// unregisters.
        	if(activity instanceof LoadModal)
        		launchMainActivity();
        	else if (activity instanceof FacebookView)
        		((FacebookView)activity).getHandler().sendEmptyMessage(1);
        	
            SessionEvents.onLoginError("Action Canceled");
        }
    }
    
    /**
     * Starts MainViewActivity, then closes the current activity with result code 101010101 for
     * whatever started it.
     */
    private void launchMainActivity() {
		
    	intent = new Intent(context, MainViewActivity.class);
		activity.startActivity(intent);
		activity.setResult(101010101);
		activity.finish();
	}

	/**
	 * Only a completed logout request reaches SessionEvents.onLogoutFinish, which makes
	 * SessionListener clear the stored session.
	 */
	public class LogoutRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(String response, final Object state) {
                    // callback should be run in the original thread, 
                    // not the background thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SessionEvents.onLogoutFinish();
                        }
                    });
        }
    }

	/**
	 * Every callback is empty, so wall posts give the caller no confirmation and no error.
	 */
	public class PostOnWallListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response, Object state) {

		}

		@Override
		public void onIOException(IOException e, Object state) {

		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {

		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {

		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {

		}
	}

    /**
     * The auth handlers and onLogoutFinish remove the listener after one event, so it only hears
     * the login or logout that registered it.
     */
    private class SessionListener implements SessionEvents.AuthListener,
            SessionEvents.LogoutListener {

        @Override
        public void onAuthFail(String error) {
            // A failed or cancelled login leaves any stored session untouched.
            SessionEvents.removeAuthListener(this);
        }
    
        @Override
        public void onAuthSucceed() {
            // Called through the auth listener registered in login(); saves the session after
            // that login.
            SessionEvents.removeAuthListener(this);
            SessionStore.save(facebook, context);
        }

        @Override
        public void onLogoutBegin() {
        }
    
        @Override
        public void onLogoutFinish() {
            SessionEvents.removeLogoutListener(this);
            // Clearing the stored copy keeps the next constructor's SessionStore.restore from
            // reloading the logged-out session.
            SessionStore.clear(context);
            
        }
    }

	/**
	 * Gives callers the shared instance, for example to check isSessionValid() as
	 * postMessageOnFriendsWall does.
	 */
	public Facebook getFacebook() {
		return facebook;
	}
}
