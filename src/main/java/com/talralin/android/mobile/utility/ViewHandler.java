/*
 * Bridges client API calls to the hosting activity's message handler. Each public method starts an
 * asynchronous request and posts an integer message from its callbacks to the handler of the
 * activity given to the constructor. That activity must be the type each method casts it to. Login
 * and register errors first store the server's message in LoginUtils. The station path moves to
 * the UI thread, makes sure stations are cached, then signals the loading screen.
 */
package com.talralin.android.mobile.utility;

import android.app.Activity;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.User;
import com.talralin.android.api.model.UserDetails;
import com.talralin.android.mobile.login.Login;
import com.talralin.android.mobile.login.LoginUtils;
import com.talralin.android.mobile.login.Register;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.remote.Logger;

import java.util.List;
import java.util.Map;

public class ViewHandler {
    private static final String LOG_TAG = ViewHandler.class.getName();
    /**
     * Kept for the object's lifetime and cast per call to Login, Register or LoadModal; a
     * different activity type makes that call throw ClassCastException.
     */
    private Activity mActivity;

    public ViewHandler(Activity context){
        Logger.Log.v(LOG_TAG, "Handler Created");
        mActivity = context;
    }

    public void callLogin(String userName, String password) {
        // The cast runs before the request starts, so a wrong activity type fails at once rather
        // than inside a callback.
        final Login loginObj = (Login)mActivity;
        TalraLinClient.getInstance().signInWithDetails(mActivity, userName, password).beginExecute(new TalraLinClient.DefaultApiCallbackHandler<UserDetails>(){

            @Override
            public void onCompletedHandler(UserDetails userDetails) {
                loginObj.getHandler().sendEmptyMessage(14);
            }

            @Override
            public void onApiExceptionHandler(ApiException ex) {
                TalraLinClient.ResponseStatus responseStatus = ex.getStatus();
                // The error text is stored before message 15 is sent, so it is already in place
                // when the handler receives 15.
                LoginUtils.setErrorMessage(responseStatus.getMessage());
                loginObj.getHandler().sendEmptyMessage(15);
            }

            @Override
            public void onExceptionHandler(Exception ex) {
                ex.printStackTrace();
                loginObj.getHandler().sendEmptyMessage(16);
            }

            @Override
            public void onFinishedHandler() {
                // Sends 20 from the finished callback, separate from the outcome codes 14, 15 and
                // 16.
                loginObj.getHandler().sendEmptyMessage(20);
            }
        });
    }

    public void callUpdateUserNameAndPasswordForAnonymousUser(String userName, String password, String email){
        final Register registerObj = (Register)mActivity;
        TalraLinClient.getInstance().updateUserIdWithUserNameAndHash(userName, password, email).beginExecute(new TalraLinClient.DefaultApiCallback<User>(){
            @Override
            public void onCompleted(User user) {
                registerObj.getHandler().sendEmptyMessage(14);
            }

            @Override
            public void onApiException(ApiException ex) {
                TalraLinClient.ResponseStatus responseStatus = ex.getStatus();
                // Same order as login: the server message is stored before code 18 is sent.
                LoginUtils.setErrorMessage(responseStatus.getMessage());
                registerObj.getHandler().sendEmptyMessage(18);
            }

            @Override
            public void onException(Exception ex) {
                ex.printStackTrace();
                registerObj.getHandler().sendEmptyMessage(19);
            }

            @Override
            public void onFinished() {
                registerObj.getHandler().sendEmptyMessage(20);
            }
        });
    }

    public void callRecommended() {
        // Only completion is overridden; failures fall to DefaultApiCallback's own methods, which
        // send nothing to the loading screen from here.
        TalraLinClient.getInstance().getUnfilteredStationsForUser().beginExecute(new TalraLinClient.DefaultApiCallback<List<Station>>(){

            @Override
            public void onCompleted(List<Station> result) {
                // Moves the follow-up onto the activity's UI thread before it touches the station
                // cache and the handler.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadStationsAndLaunchMainActivity();
                    }
                });
            }
        });
    }

    private void loadStationsAndLaunchMainActivity() {
        // A null map and an empty map both count as no stations and trigger a refresh; the refresh
        // callback ignores its result list and uses only its completion.
        Map<Long, Station> stationList = TalraLinClient.getInstance().getCachedStations(false);
        if(stationList != null && stationList.size() != 0){
            launchMainActivity();
        }else{
            TalraLinClient.getInstance().getAndRefreshStations(new TalraLinClient.DefaultApiCallback<List<Station>>(){
                @Override
                public void onCompleted(List<Station> result) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchMainActivity();
                        }
                    });
                }
            });
        }
    }

    private void launchMainActivity() {
        // Message 13 goes to the LoadModal handler, which decides what to launch.
        LoadModal loadObj = (LoadModal)mActivity;
        loadObj.getHandler().sendEmptyMessage(13);
    }
}
