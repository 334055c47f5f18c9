/*
 * Registers the device's FCM token with the app's server and subscribes it to the push topics.
 * onHandleIntent fetches the token, lets a token extra override it, and skips the work when it
 * equals the stored regId; otherwise it calls sendTokenToServer and then subscribeToTopics. Both
 * write to the UserDetails preferences: sentTokenToServer records the outcome, regId the
 * registered token and regId_subscribed the topic subscription. Completion is signalled by a local
 * registrationComplete broadcast.
 */
package es.renlavik.themes.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.themes.App;
import es.renlavik.themes.ThemeUtils;
import es.renlavik.themes.util.AppVerifier;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    /**
     * Assigned at the start of onHandleIntent; the token callback and subscribeToTopics read it,
     * so it must be set before either runs.
     */
    private SharedPreferences prefs;
    private static final String TAG = "RegIntentService";
    /**
     * All four topics are subscribed in one pass, but only the themes result decides
     * regId_subscribed.
     */
    private static final String[] TOPICS = {"themes","update","load","test"};

    /**
     * Posts the device id, token, app version, device model, package name and a signature hash as
     * form parameters to the address returned by AppVerifier.decodeKey4Alt().
     */
    private void sendTokenToServer(final String token) {

        RequestParams params = new RequestParams();

        //Passing parameters which you want to send
        String androidID = ThemeUtils.getAndroidId(this);
        // The Android id is sent under the emailid field name.
        params.put("emailid", androidID);
        params.put("gcmregid", token);
        params.put("version", ThemeUtils.getAppVersion(this));
        params.put("model", Build.BRAND+" "+Build.MODEL+" "+Build.VERSION.RELEASE);
        params.put("pkg", this.getPackageName());
        PackageInfo packageInfo = null;
        try {
            // Only the hashCode of the first signature is sent; when it can't be read, hash
            // becomes the string -1.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            int hash = packageInfo.signatures[0].hashCode();
            params.put("hash", hash);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            params.put("hash","-1");
            e.printStackTrace();
        }

        try {
            // Send the registration using AsyncHttpClient
            AsyncHttpClient client = new AsyncHttpClient();
            // The post is asynchronous, so this method returns before either callback runs.
            client.post(this,AppVerifier.decodeKey4Alt(),params ,new AsyncHttpResponseHandler() {

                @Override
                public boolean getUseSynchronousMode() {
                    return false;
                }


                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // Any success response marks sentTokenToServer, but regId is stored only when
                    // the JSON body has a message field, error "false" and success above 0. For
                    // example, {"message":"ok","error":"false","success":"1"} stores the token; a
                    // missing field throws JSONException and skips the store.
                    SharedPreferences settings = getSharedPreferences("UserDetails",
                            Context.MODE_PRIVATE);

                    settings.edit()
                            .putBoolean("sentTokenToServer", true).apply();

                    try {
                        String str = new String(responseBody, "UTF-8");

                        App.getInstance().logEvent(""+App.userId,"RegID Sent to server","Success: "+str);
                        try {
                            JSONObject result = new JSONObject(str);
                            String status = result.getString("message");
                            boolean error = Boolean.parseBoolean(result.getString("error"));
                            if (!error) {
                                int success = Integer.parseInt(result.getString("success"));
                                if (success > 0) {
                                    settings.edit()
                                            .putString("regId", token).apply();
                                }
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The broadcast goes out whatever the body held, even after a parse failure.
                    Intent registrationComplete = new Intent("registrationComplete");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationComplete);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    App.getInstance().logEvent(""+App.userId,"RegID Store Server","Failure "+statusCode);
                    getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit()
                            .putBoolean("sentTokenToServer", false).apply();

                    if(statusCode == 404){
                        Toast.makeText(getApplicationContext(), "Requested resource not found",Toast.LENGTH_SHORT).show();
                    }
                    else if(statusCode == 500){
                        Toast.makeText(getApplicationContext(), "Something went wrong at server end",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "Unexpected Error occured!, "+statusCode+" [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("RegIntentService",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to every topic only while regId_subscribed is false and the token is non-empty.
     * The token is not passed to Firebase; it only gates the calls.
     */
    public void subscribeToTopics(final String token) {

        try {
            if (!TextUtils.isEmpty(token) &&!prefs.getBoolean("regId_subscribed",false)) {
                for (final String topic : TOPICS) {
                    FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Only a successful subscription sets the flag, so a failed one is
                            // retried on a later run.
                            if(topic.equals("themes") && task.isSuccessful()) prefs.edit().putBoolean("regId_subscribed",true).apply();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        prefs = getSharedPreferences("UserDetails",
                Context.MODE_PRIVATE);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {

                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    // getResult is read only after the success check, since it throws on a failed
                    // task.
                    String token = task.getResult();
                    if(intent!=null) {
                        Bundle bundle =  intent.getExtras();
                        if(bundle!=null) {
                            // A token passed in the intent overrides the fetched one; a bundle
                            // without it keeps the fetched token.
                            token = bundle.getString("token", token);
                        }
                    }
                    // A token already stored as regId was registered before, so nothing is resent
                    // and registration is complete now.
                    if(token.equals(prefs.getString("regId", ""))) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("registrationComplete"));
                        return;
                    }
                    sendTokenToServer(token);
                    subscribeToTopics(token);
                    // Set as soon as the asynchronous post has started; a later onFailure sets it
                    // back to false, and onSuccess keeps it true.
                    prefs.edit().putBoolean("sentTokenToServer", true).apply();

                }

            });

        } catch (Exception e) {
            // Only failures while starting the token request land here; a failed token task is
            // handled inside the callback.
            Log.d(TAG, "Failed to complete token refresh", e);
            prefs.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
