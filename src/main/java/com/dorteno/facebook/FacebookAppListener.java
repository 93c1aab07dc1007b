/*
 * Default callbacks for each event FacebookApp reports: the five that take a Throwable log it
 * under TAG, and the rest do nothing. Subclass it, override only the events you need, and pass the
 * instance to FacebookApp.setAppListener.
 */
package com.dorteno.facebook;

import android.util.Log;

public class FacebookAppListener {
   public static final String TAG = "[FBAppListener]";

    public void onAuthSucceed() {

    }

    public void onAuthFail(String error) {

    }

    public void onLoginCancel() {
      
        
    }

    /**
     * Called both for SDK errors and for dialog errors raised during login.
     */
    public void onLoginError(Throwable e) {
        Log.e(TAG, "onLoginError", e);
    }

    public void onLogout() {

    }

    public void onIdFetched(String id, String name, String email) {

    }

    public void onIdFetchError(Throwable e) {
        Log.e(TAG, "onIdFetchError", e);
    }

    public void onWallPosted(String postId) {

    }

    public void onWallPostError(Throwable e) {
        Log.e(TAG, "onWallPostError", e);
    }

    public void onPhotoUploaded(String pid, String postId) {

    }

    public void onPhotoUploadError(Throwable e) {
        Log.e(TAG, "onPhotoUploadError", e);
    }
    
    public void onFriendListFetched(String[] friendlist) {

    }

    public void onFriendListFetchError(Throwable e) {
        Log.e(TAG, "onFriendListFetchError", e);
    }
}
