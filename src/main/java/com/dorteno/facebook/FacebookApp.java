/*
 * Wraps the Facebook Android SDK so an app can log in and out, post to the wall, upload a photo
 * and read the user's friends, reporting request outcomes through one FacebookAppListener. The
 * constructor restores any saved session and registers a SessionListener with SessionEvents. A
 * successful login starts a "me" request whose id, name and email are cached in a private
 * SharedPreferences file, where the friend list is also cached. Graph requests run on
 * AsyncFacebookRunner threads, and their listeners parse the JSON reply and call the matching
 * success or error callback. The hosting activity must forward onActivityResult so authorization
 * completes, and must call release when done so SessionEvents stops notifying this instance.
 */
package com.dorteno.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookApp {
    /***************
     * Constants
     ***************/

    public static final String TAG = "[FBApp]";
    /**
     * Name of the private SharedPreferences file that holds the cached id, name, email and friend
     * list; the four FACEBOOK_ keys below are entries in it.
     */
    public static final String KEY_FACEBOOK_ID = "facebook-id";    

    public static final String FACEBOOK_NAME = "facebook_name";
    public static final String FACEBOOK_EMAIL = "facebook_email";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FACEBOOK_FRIEND = "facebook_friend";
    /**
     * Number of delayed retries FacebookId.fetch makes after onFacebookError before it reports the
     * failure.
     */
    private static final int ID_FETCH_RETRIES = 3;
    /**************
     * Members
     **************/

    private Facebook mFacebook;    
    /**
     * Shared runner for post, photo and friend requests, built on mFacebook so those requests use
     * its session.
     */
    private AsyncFacebookRunner mAsyncRunner;
    private Context mContext;
    /**
     * Bound to the looper of the constructing thread, or else the main looper; retries and logout
     * completion are posted here to leave the request thread.
     */
    private Handler mHandler;
    /**
     * Permissions requested by login; set once in the constructor.
     */
    private String[] mPermissions;

    /**
     * Its values live in SharedPreferences, so the cached profile outlives this object and is
     * shared with any other instance using the same context.
     */
    private FacebookId mFacebookId = new FacebookId();
    private FacebookAppListener mAppListener = new FacebookAppListener();
    /**
     * Keeps its own reference to the app listener, so setAppListener must update both fields.
     */
    private SessionListener mSessionListener = new SessionListener();

    /**
     * Constructor.
     * 
     * @param appId facebook application id
     * @param context context of application/activity
     */
    public FacebookApp(String appId, Context context) {
        initialize();

        this.mFacebook = new Facebook(appId);
        this.mContext = context;
        this.mAsyncRunner = new AsyncFacebookRunner(this.mFacebook);
        // Looper.myLooper returns null on a thread without a looper, such as a plain worker
        // thread, so the handler falls back to the main looper instead of failing in the Handler
        // constructor.
        Looper looper = Looper.myLooper();

        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        this.mHandler = new Handler(looper);

        // Reloads a previously saved access token into mFacebook, so isConnected can already be
        // true right after construction and login then skips the dialog.
        SessionStore.restore(this.mFacebook, this.mContext);
        // Every instance registers its own session listener, so session events reach each
        // FacebookApp created until release removes it.
        SessionEvents.addAuthListener(this.mSessionListener);
        SessionEvents.addLogoutListener(this.mSessionListener);
        this.mPermissions = new String[] {
            "publish_stream", 
            "read_stream",
            "offline_access",
            "user_photos"
        };
        // Gives the session listener the default listener, so session events have a target before
        // any call to setAppListener.
        this.mSessionListener.setAppListener(this.mAppListener);
    }   

    private void initialize() {
    }

    /**
     * get access token
     * 
     * @return access token
     */
    public String getAccessToken() {
        return this.mFacebook.getAccessToken();
    }
      /**
     * get user id
     * 
     * @return user id
     */
    public String getUserId() {
        // Reads the id cached by the last successful profile fetch; null until one completes, and
        // null again after a failed fetch clears it.
        return this.mFacebookId.getId();
    }

    /**
     * get user name
     * 
     * @return user name
     */
    public String getUserName() {
        return this.mFacebookId.getName();
    }

    /**
     * get user Email
     * 
     * @return user Email
     */
    public String getUserEmail() {
        return this.mFacebookId.getEmail();
    }
  /**
     * get user friends list
     * 
     * @return user friend list
     */
    public String getUserFriendList() {
        // Returns the text built by FriendListRequestListener, a run of name and id values each
        // followed by a quote mark, or null if no non-empty list has been cached.
        SharedPreferences pre = this.mContext.getSharedPreferences(KEY_FACEBOOK_ID, Context.MODE_PRIVATE);
        return pre.getString(FACEBOOK_FRIEND, null);
    }

    /**
     * Check whether current session is connected or not
     * 
     * @return true if connected, otherwise false 
     */
    public boolean isConnected() {
        return this.mFacebook.isSessionValid();
    }

    /**
     * login with activity
     * 
     * @param activity authenticating activity
     */
    public void login(Activity activity) {
        // Does nothing while the session is valid, so no login callback fires in that case.
        if (!isConnected()) {
            this.mFacebook.authorize(activity, this.mPermissions, -1, new LoginDialogListener());
        }
    }

    /**
     * logout
     */
    public void logout() {
        if (isConnected()) {
            // Notifies logout listeners first; the SessionListener's handler for this step is
            // empty, and the real work happens in onLogoutFinish after the request returns.
            SessionEvents.onLogoutBegin();
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(this.mFacebook);
            asyncRunner.logout(this.mContext, new LogoutRequestListener());
        }
    }

    /**
     * stop listening for session events, called when the owner is destroyed
     */
    public void release() {
        // Undoes the two registrations made in the constructor; until then SessionEvents keeps
        // calling this instance's session listener.
        SessionEvents.removeAuthListener(this.mSessionListener);
        SessionEvents.removeLogoutListener(this.mSessionListener);
    }

    /**
     * refresh access token
     * 
     * @return true if no refresh is needed, otherwise the result of extending the token
     */
    public boolean refreshAccessToken() {
       // Only asks for an extension when the SDK says one is due; no listener is passed, so the
       // only result seen here is the boolean extendAccessToken returns.
       if (this.mFacebook.shouldExtendAccessToken()) {
            return this.mFacebook.extendAccessToken(this.mContext, null);
        }
        return true;
    }

    /**
     * set facebook website dialog injection
     */
    public void setFbDialogInject(Facebook.FbDialogInjectCallback callback) {
        this.mFacebook.setInject(callback);
    }

    /**
     * post on users wall
     * 
     * @param name link name
     * @param caption link caption
     * @param picture link picture 
     * @param message link message 
     * @param link actual link
     * @param description description of the link
     * @param properties properties for the extra link text
     */
    public void post(String name, String caption, String picture, String message, String link, String description,  PostProperties properties) {
        // Without a valid session nothing is sent and no callback fires. Each null argument is
        // left out of the request rather than sent empty.
        if (isConnected()) {
            Bundle params = new Bundle();
            
            if (name != null) 
                params.putString("name", name);

            if (caption != null)
                params.putString("caption", caption);


            if (message != null)
                params.putString("message", message);
            

            if (link != null)
                params.putString("link", link);

            if (picture != null)
                params.putString("picture", picture);

            if (description != null)
                params.putString("description", description);

            
            // Sent as one JSON array string built by PostProperties.toJson.
            if (properties != null)
                params.putString("properties", properties.toJson());
             
            // The reply is handled in WallPostListener on a runner thread, not on the caller's
            // thread.
            this.mAsyncRunner.request("me/feed", params, "POST",  new WallPostListener(), null);
        }

    }

    /**
     * upload photo on wall/chat
     * 
     * @param message description of photo
     * @param pic bitmap of the photo
     */
    public void uploadPhoto(String message, Bitmap pic) {
        // Compresses the whole bitmap to JPEG at quality 100 in memory before sending; pic must
        // not be null since compress is called on it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteStream = baos.toByteArray();

        Bundle params = new Bundle();
        params.putByteArray("source", byteStream);
        params.putString("message", message);
        // The reply, with the photo id and post id, is handled by PhotoUploadListener.
        this.mAsyncRunner.request("me/photos", params, "POST", new PhotoUploadListener(), null);
    }


    public void fetchFriendList()
    {
       
            Bundle params = new Bundle();
            
            params.putString("fields", "about");
 
            params.putString("fields", "name");
            
            // The reply goes to FriendListRequestListener, which caches a compact name and id
            // string and passes each friend's full JSON to onFriendListFetched.
            this.mAsyncRunner.request("me/friends", params, new FriendListRequestListener());
        
    }
    
    /**
     * must be called in onAvtivityResult method, bridging authorization result between facebook and current activity
     * 
     * @param requestCode request code of this activity 
     * @param resultCode result code of this activity
     * @param data intent data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The LoginDialogListener handed to authorize in login is reported through this call, so
        // login results depend on the activity forwarding it.
        this.mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * An inner, non-static class, so it is created through an instance, as app.new
     * PostProperties(); each entry becomes one text and href object in toJson.
     */
    public class PostProperties extends ArrayList<StringPair> {
        private static final long serialVersionUID = 8909938313348156473L;

        public boolean add(String text, String href) {
            return add(new StringPair(text, href));
        }

        /**
         * Builds the array by hand: entries added as ("A", "/a") and ("B", "/b") give
         * [{"text":"A","href":"/a"},{"text":"B","href":"/b"}], and an empty list gives [].
         * JSONObject.quote escapes each value and wraps it in quotes.
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder();

            Formatter f = new Formatter(sb);

            Iterator<StringPair> itor = this.iterator();
            
            while(itor.hasNext()) {
                StringPair p = itor.next();
                f.format("{\"text\":%s,\"href\":%s}", JSONObject.quote(p.getFirst()), JSONObject.quote(p.getSecond()));

                // A comma goes only between entries, never after the last one.
                if (itor.hasNext()) {
                    sb.append(",");
                }
            }
            return "[" + sb.toString() + "]";
        }
    }

    /**
     * Also an inner class, so it needs an enclosing FacebookApp; it stores both values as given,
     * with no checks.
     */
    public class StringPair {
        private String first;
        private String second;
        
        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getFirst() {
            return this.first;
        }
        
        public String getSecond() {
            return this.second;
        }
    }


    /**
     * Set FacebookAppListener to listen for different cases
     * 
     * @param listener events listener
     */
    public void setAppListener(FacebookAppListener listener) {
        // The session listener holds its own reference, so it is updated here too; otherwise auth
        // and logout events would still reach the old listener.
        this.mAppListener = listener;
        this.mSessionListener.setAppListener(this.mAppListener);
    }

    /***************
     * 
     * Class represent facebook user id
     *
     ***************/
    private class FacebookId {
        /**
         * Count of failed profile fetches in a row; reset to zero on any reply that reaches
         * onComplete and when the retry limit is reached.
         */
        private int mRetries;
        
        /**
         * Each getter reads the preference file anew, so values written by another instance or an
         * earlier run are seen; a missing key gives null.
         */
        public String getId() {
            SharedPreferences pre = mContext.getSharedPreferences(KEY_FACEBOOK_ID, Context.MODE_PRIVATE);
            return pre.getString(FACEBOOK_ID, null);    
        }

        public String getName() {
            SharedPreferences pre = mContext.getSharedPreferences(KEY_FACEBOOK_ID, Context.MODE_PRIVATE);
            return pre.getString(FACEBOOK_NAME, null);  
        } 

        public String getEmail() {
            SharedPreferences pre = mContext.getSharedPreferences(KEY_FACEBOOK_ID, Context.MODE_PRIVATE);
            return pre.getString(FACEBOOK_EMAIL, null);   
        }

        /**
         * A null argument deletes its key rather than storing anything, so the matching getter
         * then returns null. commit writes synchronously on the calling thread.
         */
        public void set(String id, String name, String email) {
            SharedPreferences pre = mContext.getSharedPreferences(KEY_FACEBOOK_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();

            if (id == null) {
                editor.remove(FACEBOOK_ID);
            }
            else {
                editor.putString(FACEBOOK_ID, id);
            }

            if (name == null) {
                editor.remove(FACEBOOK_NAME);
            }
            else {
                editor.putString(FACEBOOK_NAME, name);
            }

            if (email == null) {
                editor.remove(FACEBOOK_EMAIL);
            }
            else {
                editor.putString(FACEBOOK_EMAIL, email);
            }

            editor.commit();
        }

        /**
         * Kept in the same file as the profile but under its own key, so set(null, null, null)
         * leaves the friend list in place.
         */
        public void setFriendList(String friendList) {
            SharedPreferences pre = mContext.getSharedPreferences(KEY_FACEBOOK_ID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();

            if (friendList == null) {
                editor.remove(FACEBOOK_FRIEND);
            }
            else {
                editor.putString(FACEBOOK_FRIEND, friendList);
            }
            
            editor.commit();
        }
    

        /**
         * Requests the me object; the listener below runs on a runner thread and either stores the
         * profile or counts a failure and retries.
         */
        public void fetch() {
            FacebookApp.this.mAsyncRunner.request("me", new BaseRequestListener() {

                @Override
                public void onComplete(final String response, final Object state) {
                    JSONObject j;
                    String name;
                    String id;
                    String email;
                    // Any reply that reaches onComplete ends the failure streak, even if parsing
                    // then fails.
                    FacebookId.this.mRetries = 0;
                    try {
                        j = Util.parseJson(response);
                        id = j.getString("id");
                        name = j.getString("name");
                        // optString gives an empty string when email is absent instead of
                        // throwing, while a missing id or name makes getString throw
                        // JSONException, which goes to onIdFetchError.
                        email = j.optString("email");

                        // fall back to a default address when none is shared
                        if (email != null)
                        {
                            if (email.length() == 0)
                                email = "user@mail.example";
                        }
                        else
                            email = "user@mail.example";
                        // Stored before the listener is called, so getUserId and the other getters
                        // already return the new values inside onIdFetched.
                        FacebookId.this.set(id, name, email);
                        FacebookApp.this.mAppListener.onIdFetched(id, name, email);
                    } catch (FacebookError e) {
                        FacebookApp.this.mAppListener.onIdFetchError(e);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        FacebookApp.this.mAppListener.onIdFetchError(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFacebookError(FacebookError e, Object state) {
                    // Clears the stored identity, then schedules another fetch 1500 ms later on
                    // the handler's thread. After ID_FETCH_RETRIES failed retries in a row the
                    // error goes to onIdFetchError instead.
                    FacebookId.this.set(null, null, null);
                    // The post-increment compares the old count: failures one to three see 0, 1
                    // and 2 and schedule a retry; the fourth sees 3, resets the count and reports,
                    // so at most four requests are made.
                    if (FacebookId.this.mRetries++ >= ID_FETCH_RETRIES) {
                        FacebookId.this.mRetries = 0;
                        FacebookApp.this.mAppListener.onIdFetchError(e);
                        return;
                    }
                    // retry the fetch after a short delay
                    FacebookApp.this.mHandler.postDelayed(new Runnable() {
                        public void run() {
                            FacebookId.this.fetch();
                        }
                    }, 1500L);      
                }
              
            });
        }
    }

    /*****************************************************************
    * Class Name : LoginDialogListener
    * Description : Response for login success, error or cancel
    * 
    *****************************************************************/
    private final class LoginDialogListener implements Facebook.DialogListener {
        /**
         * Announces success through SessionEvents, then starts the profile request, whose result
         * arrives later through onIdFetched or onIdFetchError.
         */
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
            FacebookApp.this.mFacebookId.fetch();
        }

        /**
         * Both error kinds are reported twice: as a message through SessionEvents and as the
         * throwable to the app listener.
         */
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            FacebookApp.this.mAppListener.onLoginError(error);
        }
        
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            FacebookApp.this.mAppListener.onLoginError(error);
        }

        /**
         * Cancelling reaches SessionEvents as a login error but reaches the app listener as
         * onLoginCancel.
         */
        public void onCancel() {
            SessionEvents.onLoginError("***********************Action Canceled");
            FacebookApp.this.mAppListener.onLoginCancel();
        }
    }

    /*********************************************************************
    * Class Name : SessionListener
    * Description : listen for session events (auth / logout)
    *********************************************************************/
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
        /**
         * Separate from FacebookApp.mAppListener; the constructor and setAppListener keep the two
         * in step.
         */
        private FacebookAppListener mAppListener;

        public void onAuthSucceed() {
            // Saving here lets a later FacebookApp restore this session in its constructor.
            SessionStore.save(FacebookApp.this.mFacebook, FacebookApp.this.mContext);
            this.mAppListener.onAuthSucceed();
        }

        public void onAuthFail(String error) {
            Log.v(FacebookApp.TAG, "SessionListener onAuthFail : " + error);
            this.mAppListener.onAuthFail(error);
        }

        public void onLogoutBegin() {

        }

        public void onLogoutFinish() {
            
            // Clears the session saved in onAuthSucceed, then tells the app listener that logout
            // finished.
            SessionStore.clear(FacebookApp.this.mContext);
            this.mAppListener.onLogout();
        }

        public void setAppListener(FacebookAppListener listener) {
            this.mAppListener = listener;
        }
    };
   


    /*******************************************************************
     * Class name : LogoutRequestListener
     * Description : Listener for logout process.
     *******************************************************************/
    private class LogoutRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            // Posted to the handler so the logout events run on the constructor's looper thread,
            // not on the request thread. The session listener reports onLogout to the app.
            FacebookApp.this.mHandler.post(new Runnable() {
                public void run() { 
                    SessionEvents.onLogoutFinish();
                }
            });
        }
    }

    /*********************************************************************
     * Class Name : WallPostListener
     * Desciption : Listener for posting items on wall, triger when sucess or error happens
     *
     *********************************************************************/
    private class WallPostListener extends BaseRequestListener {
        /**
         * Parse failures and a FacebookError raised while parsing both go to onWallPostError; a
         * reply without an id makes getString throw and takes the same path.
         */
        public void onComplete(final String response, final Object state) {
            JSONObject j;
            
            try {
                j = Util.parseJson(response);
                
                final String postId = j.getString("id");
                if (postId != null) {
                    FacebookApp.this.mAppListener.onWallPosted(postId);
                }
            } catch (FacebookError e) {
                FacebookApp.this.mAppListener.onWallPostError(e);
                e.printStackTrace();
            } catch (JSONException e) {
                FacebookApp.this.mAppListener.onWallPostError(e);
                e.printStackTrace();
            } 
        }

        @Override
        public void onFacebookError(FacebookError e, final Object state) {
            FacebookApp.this.mAppListener.onWallPostError(e);
            
        }
    }

    /***********************************************************************
     * Class Name : FriendListRequestListener 
     * Description : Listener for get friendList List items
     **********************************************************************/
    private class FriendListRequestListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
            JSONArray jsonarr;
            JSONObject json_data; 
            JSONObject j;
            try {
                j = Util.parseJson(response);
                // Collects name and id text for the preference cache, while friendsList keeps each
                // friend's full JSON for the listener.
                String friendList = "";
                jsonarr = j.getJSONArray("data");
                int jarrLen = jsonarr.length();
                
                String[] friendsList = new String[jarrLen];
                String[] tempStr;

                for(int i = 0; i < jarrLen; i++)
                {
                    json_data = jsonarr.getJSONObject(i);
                    friendsList[i] = json_data.toString();
                    // For a friend serialized as {"name":"Al","id":"12"}, splitting on quote marks
                    // gives {, name, :, Al, ",", id, :, 12, }, so index 3 is Al, index length - 2
                    // is 12, and Al"12" is appended.
                    tempStr = friendsList[i].split("\"");
                    
                    if(tempStr.length > 0)
                    {
                        friendList = friendList.concat(tempStr[3]).concat("\"");
                        friendList = friendList.concat(tempStr[tempStr.length - 2]).concat("\"");
                    }
                }
                // An empty reply keeps the previously cached list, yet onFriendListFetched still
                // fires with an empty array.
                if(jarrLen > 0)
                    mFacebookId.setFriendList(friendList);
              
                FacebookApp.this.mAppListener.onFriendListFetched(friendsList);
            } catch (JSONException e) {
                FacebookApp.this.mAppListener.onFriendListFetchError(e);
                e.printStackTrace();
            } catch (FacebookError e) {
                    FacebookApp.this.mAppListener.onFriendListFetchError(e);
                    e.printStackTrace();
           } 
            
        }
    }
    /*********************************************************************
     * Class Name : PhotoUploadListener
     * Description : Listener for upload photo
     * 
     * 
     *********************************************************************/
    private class PhotoUploadListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
            JSONObject j;
            
            try {
                j = Util.parseJson(response);
                
                // Both id and post_id must be present; if either is missing getString throws and
                // onPhotoUploadError is called instead of onPhotoUploaded.
                final String pid = j.getString("id");
                final String postId = j.getString("post_id");
                if (pid != null && postId != null) {
                    FacebookApp.this.mAppListener.onPhotoUploaded(pid, postId);
                }
            } catch (FacebookError e) {
                FacebookApp.this.mAppListener.onPhotoUploadError(e);
                e.printStackTrace();
            } catch (JSONException e) {
                FacebookApp.this.mAppListener.onPhotoUploadError(e);
                e.printStackTrace();
            } 
        }

        @Override
        public void onFacebookError(FacebookError e, final Object state) {
            FacebookApp.this.mAppListener.onPhotoUploadError(e);
            
        }
    }
}
