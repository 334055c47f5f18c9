/*
 * Handles incoming push messages from Firebase Cloud Messaging and token refreshes.
 * onMessageReceived reads the data payload keys and acts on one of them, tried in order: the m
 * code (an app-update check, a test, or a theme list checked against the last stored code), then
 * UPDATE, PLUSUPDATE, TEST and LOAD. A theme message clears cached theme data, broadcasts the
 * counts locally when the app is in the foreground, and posts a notification built by
 * showThemeNotification. A new token is handed to RegistrationIntentService for registration.
 */
package es.renlavik.themes.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.renlavik.themes.App;
import es.renlavik.themes.ForegroundTracker;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.activities.SplashActivity;

import java.io.File;
import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Never changed here, so a theme notification is posted even after the foreground broadcast;
     * false would leave foreground users with the broadcast only.
     */
    private boolean notifyWhenForeground = true;

    /**
     * Posts notification id 2, which opens url in a viewer. Any exception is logged and dropped,
     * so a bad url never reaches the caller.
     */
    private void showPlusUpdateNotification(String message, String url) {

        try {

            // A missing url falls back to the store page of the package checked by
            // getPlusVersionCode, and a missing message falls back to a string resource.
            if (url==null) {
                url = "https://play.google.com/store/apps/details?id=org.telegram.plus";
            }
            if (message==null) message = getString(R.string.PlusUpdate);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android M on, the PendingIntent is created immutable; earlier versions pass no
            // flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String titulo = getString(R.string.app_name);
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(titulo).setContentText(message).setOnlyAlertOnce(true)
                    .setChannelId("my_channel_01")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build();
            // The fixed id makes each new notification of this kind replace the previous one,
            // apart from ids 1 and 9001, which are used for app updates and themes.
            notificationManager.notify(2, notification);
            App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","updatePlus:"+url);

        }catch (Exception e) {
            Log.e("MyGcmListenerService",e.toString());
        }
    }

    /**
     * Looks up this app's own version code. A NameNotFoundException is rethrown unchecked, and its
     * callers in onMessageReceived do not catch it.
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private int getNotificationIcon() {

        // From Lollipop on, the notification drawable is used; earlier versions get the launcher
        // icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification : R.drawable.ic_launcher;
    }

    /**
     * Returns 0 when that package is not installed, so any positive PLUSUPDATE version is greater
     * and triggers the notification.
     */
    private int getPlusVersionCode() {
        try {
            return getPackageManager().getPackageInfo("org.telegram.plus", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyGcmListenerService","Could not get package name: " + e);
        }
        return 0;
    }

    /**
     * Adds one to nCounter in the UserDetails file each time a theme notification is posted; for
     * example, a stored 4 becomes 5 and a missing value becomes 1.
     */
    private void incrementCounter(){

        SharedPreferences settings = getSharedPreferences("UserDetails",
                Context.MODE_PRIVATE);
        int cuenta = settings.getInt("nCounter",0);
        cuenta++;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("nCounter", cuenta);
        editor.apply();
    }


    /**
     * Resets lastConfig and lastIn in the default preferences to 0. If the app is in the
     * foreground, a local notificationReceived broadcast with loadDataNotification=1 lets the open
     * UI react at once.
     */
    private void loadSettings() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastConfig", 0);
        editor.putLong("lastIn", 0);
        editor.apply();
        if(ForegroundTracker.getInstance().isForeground())
        {
            Intent intent = new Intent("notificationReceived");
            intent.putExtra("loadDataNotification",1);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","loadSettings");
        Log.e("MyGcmListenerService","loadSettings isForeground:"+ForegroundTracker.getInstance().isForeground());
    }

    private void showThemeNotification(String themes,int n,int u){

        try {

            // An empty theme list with zero new and zero updated counts posts nothing.
            if(themes.equals("") && n==0 && u==0) return;
            Intent intent = new Intent(this, SplashActivity.class);
            // FLAG_ONE_SHOT lets the splash PendingIntent be used only once; from M on it is also
            // immutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0, intent,
                    Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT:PendingIntent.FLAG_ONE_SHOT);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String titulo = getString(R.string.app_name);
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(titulo).setContentText(themes)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOnlyAlertOnce(true).setChannelId("my_channel_01")
                    .setSmallIcon(getNotificationIcon());
            // Category and accent color are set only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotifyBuilder.setCategory(Notification.CATEGORY_MESSAGE);
            }
            mNotifyBuilder.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotifyBuilder.setColor(0xFF4DB6AC);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored value is parsed as a Uri; until one is stored, the settings' default, the
            // system notification sound, is used.
            String sound = sharedPreferences.getString("notificationRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            Log.e("ringtone",sound);
            mNotifyBuilder.setSound(Uri.parse(sound));

            // Vibration and lights stay off unless enabled in settings. Both flags are ORed into
            // one mask, so with both on it is DEFAULT_VIBRATE|DEFAULT_LIGHTS. Sound is set
            // separately above.
            int defaults = 0;
            if (sharedPreferences.getBoolean("notificationVibrate", false)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (sharedPreferences.getBoolean("notificationLight", false)) {
                defaults |= Notification.DEFAULT_LIGHTS;
            }
            mNotifyBuilder.setDefaults(defaults);

            String temas,actuales;
            // The singular or plural resource is picked by count and formatted with the count as a
            // string; a count of 0 uses the plural form.
            if(n==1) temas = getString(R.string.OneNewTheme,""+n); else temas = getString(R.string.NewThemes,""+n);
            if(u==1) actuales = getString(R.string.OneUpdatedTheme,""+u); else actuales = getString(R.string.UpdatedThemes,""+u);

            // With both counts zero, the content text stays the raw themes string set on the
            // builder.
            if(n>0 || u>0) {

                String mensaje = "";
                String[] split=null;
                // Only a list containing ';' is split into tagged entries. For example,
                // "N:Dark;U:Blue" gives the new block "Dark" and the updated block "Blue". Without
                // ';', split stays null.
                if(themes.contains(";")) {
                    String mn = temas + ":\n";
                    String mu = actuales + ":\n";
                    split=themes.split(";");
                    // Entries are tagged "N:" (new) or "U:" (updated); the first two characters are stripped
                    for(int i=0;i<split.length;i++){
                        String temp = split[i];
                        split[i]=split[i].substring(2,split[i].length());
                        if (temp.contains("N:")) mn += split[i] + "\n";
                        else if (temp.contains("U:")) mu += split[i] + "\n";
                    }
                    // Drops the trailing newline of each block; an empty block reduces to its
                    // header followed by a colon.
                    mn = mn.substring(0, mn.length() - 1);
                    mu = mu.substring(0, mu.length() - 1);
                    // The expanded big-text style is used only for two or more entries; with a
                    // single entry, only the collapsed text set below applies.
                    if(split.length>1) {
                        try {
                            NotificationCompat.BigTextStyle notif = new NotificationCompat.BigTextStyle();
                            notif.setBigContentTitle(titulo);

                            mensaje = mn + "\n" + mu;
                            titulo = temas + " " + actuales;
                            // When one count is zero, only the other block and its header are
                            // shown. Both can't be zero here because of the check above.
                            if (n == 0) {
                                mensaje = mu;
                                titulo = actuales;
                            }
                            if (u == 0) {
                                mensaje = mn;
                                titulo = temas;
                            }
                            notif.bigText(mensaje);
                            notif.setSummaryText(titulo);
                            mNotifyBuilder.setStyle(notif);
                        } catch (Exception e) {
                            Log.e("MyGcmListenerService", "" + e.getMessage());
                        }
                    }
                }
                // The collapsed text is chosen apart from the expanded style. Both counts give
                // both headers, and a single count gives its header alone. When that count is
                // exactly one and a ';' list was split, split[0], the first entry with its tag
                // removed, is appended; for example, n=1, u=0 and "N:Dark;" give the one-new-theme
                // text followed by ": Dark".
                mensaje = temas + " " + actuales;
                if(n>0 && u==0){
                    mensaje = temas;
                    if(n==1 && split!=null){
                        mensaje = temas+": "+split[0];
                    }
                    mNotifyBuilder.setContentText(mensaje);
                }
                if(u>0 && n==0){
                    mensaje = actuales;
                    if(u==1 && split!=null){
                        mensaje = actuales+": "+split[0];
                    }
                    mNotifyBuilder.setContentText(mensaje);
                }
                if(n>0 && u>0) mNotifyBuilder.setContentText(mensaje);
            }
            // The counter is incremented before posting, so it counts notifications attempted past
            // this point.
            incrementCounter();
            mNotifyBuilder.setAutoCancel(true);
            App.getInstance().logEvent(""+App.userId,"GcmNotification Themes",""+n+" "+u+" "+themes);
            // Fixed id 9001 makes a new theme notification replace any earlier one.
            notificationManager.notify(9001, mNotifyBuilder.build());
        }catch (Exception e){
            Log.e("MyGcmListenerService",""+e.getMessage());
        }
    }

    /**
     * Posts notification id 1, which opens url in a viewer, and logs the event after posting;
     * exceptions are logged and dropped.
     */
    private void showUpdateNotification(String message, String url) {

        try {
            if (url==null) {
                // Null url and message fall back to this app's store page and a string resource.
                url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            }
            if(message==null) message=getString(R.string.AppUpdate);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            String titulo = getString(R.string.app_name);

            Notification notification  = new NotificationCompat.Builder(this)
                    .setContentTitle(titulo).setContentText(message)
                    .setOnlyAlertOnce(true)
                    .setChannelId("my_channel_01")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setSmallIcon(getNotificationIcon())
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(1, notification);
            App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","Update:"+message+" "+url);

        }catch (Exception e) {
            Log.e("MyGcmListenerService",e.toString());
        }
    }

    /**
     * Payload keys: m is a theme code or an UPDATE/TEST command, n and u are counts, UPDATE and
     * PLUSUPDATE are version codes, and TEST and LOAD are flags. Each branch below returns, so one
     * message triggers one action; for example, a payload with both m and LOAD only handles m.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("MyGcmListenerService", "onMessageReceived: " + message.getData());

        Map<String,String> data = message.getData();
        String code = null;
        // These defaults apply only to an empty payload. With any data, missing keys become null,
        // and null counts are later read as 0.
        String newCount = "0";
        String updatedCount = "0";
        String update = null;
        String test = null;
        String plus = null;
        String load = null;

        Log.d("MyGcmListenerService", "onMessageReceived getFrom: " + message.getFrom());
        if (data.size() > 0) {
            Log.d("MyGcmListenerService", "Message data payload: " + data+" / size: "+data.size());
            code = message.getData().get("m");
            newCount = message.getData().get("n");
            updatedCount = message.getData().get("u");
            update = message.getData().get("UPDATE");
            test = message.getData().get("TEST");
            plus = message.getData().get("PLUSUPDATE");
            load = message.getData().get("LOAD");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyGcmListenerService.this);
        if(code!=null){
            if(code.equals("UPDATE")){
                // For code UPDATE, n carries the latest version code rather than a count. For
                // example, n=57 with installed version 55 posts the update notification with the
                // default text and link.
                if(newCount!=null && Integer.parseInt(newCount)>getVersionCode()){
                    showUpdateNotification(null,null);
                }
                return;
            }else if(code.equals("TEST")){
                App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","TEST 0");
                return;
            }else {
                // Any other code is a theme list. A code equal to the stored lastMsg is a repeated
                // delivery and is dropped; otherwise it is stored before processing, so the next
                // repeat is caught.
                String lastMSG = prefs.getString("lastMsg", "");
                if(code.equals(lastMSG)){
                    return;
                }else{
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastMsg",code);
                    editor.apply();
                }
            }
        }
        else if (update!=null){

            App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","UPDATE:"+update);
            // UPDATE holds a version code. msg and url optionally override the text and link; null
            // values fall back to the defaults in showUpdateNotification.
            int nversion = Integer.parseInt(update);
            String subject = null;
            String url = null;
            try {
                subject = message.getData().get("msg");
            }catch (Exception e){
                Log.e("MyGcmListenerService",e.toString());
            }
            try {
                url = message.getData().get("url");
            }catch (Exception e){
                Log.e("MyGcmListenerService",e.toString());
            }
            if(nversion>getVersionCode()){
                showUpdateNotification(subject,url);
            }
            return;
        }
        else if (plus!=null){

            App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","PLUSUPDATE:"+plus);
            // Same flow as UPDATE, but compared against the other package's version code, which is
            // 0 when that package is absent.
            int nversion = Integer.parseInt(plus);
            String subject = null;
            String url = null;
            try {
                subject = message.getData().get("msg");
            }catch (Exception e){
                Log.e("MyGcmListenerService",e.toString());
            }
            try {
                url = message.getData().get("url");
            }catch (Exception e){
                Log.e("MyGcmListenerService",e.toString());
            }
            if(nversion>getPlusVersionCode()){
                showPlusUpdateNotification(subject,url);
            }
            return;
        }
        else if(test!=null){
            // TEST only logs, and with LOAD it also resets settings; any failure there is logged.
            App.getInstance().logEvent(""+App.userId,"MyGcmListenerService","TEST 1");
            if(load!=null){
                try {
                    loadSettings();
                }catch (Exception e){
                    Log.e("MyGcmListenerService",e.toString());
                }
            }
            return;
        }
        else if(load!=null){
            // LOAD alone resets settings without a surrounding try.
            loadSettings();
            return;
        }
        // An empty payload, or one with none of the known keys, ends here.
        if(code==null) return;
        int n = newCount!=null ? Integer.parseInt(newCount) : 0;
        int u = updatedCount!=null ? Integer.parseInt(updatedCount) : 0;
        // Clears three cached forms of theme data: the last update time goes to 0, the in-memory
        // entries are dropped, and the stored Themes-D.xml is deleted.
        ThemeSettings.getInstance().setLastUpdate(0);
        if(ThemeSettings.entries !=null) ThemeSettings.entries =null;

        String path = getFilesDir()+"/Themes-D.xml";
        File file = new File(path);
        if(file.exists()) file.delete();


        // In the foreground, the UI gets the counts as N and U through a local
        // notificationReceived broadcast. Since notifyWhenForeground is true, the notification
        // still follows unless disableNotify is set.
        if(ForegroundTracker.getInstance().isForeground())
        {
            Intent intent = new Intent("notificationReceived");
            intent.putExtra("N", n);
            intent.putExtra("U", u);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            if(!notifyWhenForeground) return;
        }
        if(prefs.getBoolean("disableNotify",false)) return;

        showThemeNotification(code,n,u);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyGcmListenerService", "Refreshed token: " + token);
        // Hands the new token to RegistrationIntentService in the token extra. startService can
        // fail, for example when background service starts are not allowed; that case is only
        // logged, together with device details.
        Intent intent = new Intent(this,RegistrationIntentService.class);
        intent.putExtra("token",token);
        try {
            startService(intent);
        }catch (Exception e){
            Log.e("MyGcmListenerService",e.toString());
            App.getInstance().logEvent(""+App.userId,"onTokenRefresh "+ ""+Build.VERSION.RELEASE,Build.BRAND+" "+Build.MODEL);
        }
    }

}
