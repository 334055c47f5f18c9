/*
 * Downloads a theme list XML in the background, caches it in the app's files directory, parses it
 * and reports the outcome to a LoadListener. doInBackground calls loadXmlFromNetwork. That method
 * returns ThemeSettings.entries at once when it is already filled. Otherwise it calls downloadFile
 * and the parser, and after a parse error it retries the other feed. A static failureCount, shared
 * by all tasks, caps the retries: once it is above 4, loading stops and onPostExecute reports
 * "STOP" instead of the last error. The listener must also be a Context, because it is cast to one
 * for the files directory and string resources.
 */
package es.renlavik.themes.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import es.renlavik.themes.App;
import es.renlavik.themes.Constants;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeListParser;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.callbacks.LoadListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class XmlLoadTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>>
    {
        private long startTime;
        private LoadListener listener;
        /**
         * Static, so failures add up across tasks and between loads.
         */
        private static int failureCount = 0;
        /**
         * Text shown under the percentage; loadXmlFromNetwork picks it according to the feed being
         * loaded.
         */
        private String loadingMessage = "";

        /**
         * The count resets only above 6, so a task can start with 5 or 6 already set. For example,
         * after a missing THEMES_URL file sets it to 5, the next task keeps 5, and its first parse
         * failure makes 6, which ends retries at once.
         */
        public XmlLoadTask(LoadListener listener)
        {
            this.listener = listener;
            // start counting again after many failures
            if (failureCount > 6)
                failureCount = 0;
        }

        /**
         * Returns a stream over a local copy of url and downloads only when the cached copy looks
         * outdated. The file is named after the text following the last '/', so two URLs with the
         * same last segment share one file. Failures are logged and rethrown.
         */
        private InputStream downloadFile(String url) throws IOException
        {
            listener.showStatus(R.string.ConnectingToServer);
            try
            {
                int lengthOfFile = 0;
                // The listener must be a Context; otherwise this throws ClassCastException, which
                // the catch rethrows.
                File dir = ((Context) listener).getFilesDir();
                if (!dir.exists())
                    dir.mkdirs();
                String path = dir + "/";
                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                File file = new File(path + fileName);
                OutputStream output;

                // Sets keep-alive off for the whole process, not only for this connection.
                System.setProperty("http.keepAlive", "false");

                URL mUrl = new URL(url);

                // This connection supplies only the response code, length and Last-Modified; the
                // body comes later from a second connection opened by mUrl.openStream.
                HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("connection", "close");
                connection.setReadTimeout(7000);
                connection.setConnectTimeout(10000);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    listener.showStatus(R.string.Connected);
                }
                // getContentLength gives -1 when the server sends no length; the cache test below
                // then never matches and no progress is shown.
                lengthOfFile = connection.getContentLength();
                // getLastModified gives 0 when the header is absent, which always passes the
                // not-older test, so only the length decides.
                long remoteModified = connection.getLastModified();
                connection.disconnect();
                int dif = 0;
                InputStream input;

                Log.e("LoadXmlAsync", "exists:" + file.exists() + "/" + file.getAbsolutePath() + "/lengthOfFile:" + lengthOfFile);

                // Example: remote 20480 bytes, local 20480 bytes and a local time at or after the
                // remote one return the cached file. A local size of 20000 gives dif 480 and
                // forces a download.
                if (file.exists())
                {
                    long lastModified = file.lastModified();
                    dif = (int) (lengthOfFile - file.length());
                    Log.e("LoadXmlAsync", "lengthOfFile:" + lengthOfFile + "/file.length():" + file.length() + "/difference:" + dif);
                    // reuse the cached copy when it is as long as the remote file and not older
                    if (file.length() == lengthOfFile && remoteModified <= lastModified)
                        return new FileInputStream(file);
                }
                input = new BufferedInputStream(mUrl.openStream(), 8192);

                output = new FileOutputStream(path + fileName);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    // showing progress

                    if (lengthOfFile > 0)
                    {
                        // Progress runs from 0 to 50, not 100: 10240 of 20480 bytes shows 25%.
                        // total is a long, so total * 50 does not overflow.
                        int progress = (int) ((total * 50) / (lengthOfFile));
                        listener.showProgress(progress + "%\n" + loadingMessage);
                    }

                    output.write(data, 0, count);
                }
                output.flush();
                output.close();

                input.close();
                // The stream reads the file just written, not the network; the caller closes it.
                FileInputStream fis = new FileInputStream(file);

                long time = (System.currentTimeMillis() - startTime);
                Log.e("LoadXmlAsync", "Downloaded at: " + path + fileName + "/time:" + time + "" + dif);
                return fis;
            } catch (Exception e)
            {
                Log.e("Error: ", e.getMessage());
                throw e;
            }
        }

        /**
         * Returns the theme entries, or null when parsing fails or another non-IO exception
         * occurs. IOException from the download propagates to doInBackground.
         */
        private ArrayList<HashMap<String, String>> loadXmlFromNetwork(String urlString) throws IOException
        {
            InputStream stream = null;
            ThemeSettings.currentUrl = urlString;
            Log.e("LoadXmlAsync", "loadXmlFromNetwork:" + urlString + "/themesList:" + ThemeSettings.entries);
            if (ThemeSettings.entries != null && ThemeSettings.entries.size() > 0)
                return ThemeSettings.entries;

            List<ThemeListParser.ThemeInfo> items = null;

            // timestamp receives the previous load time (0 on first run) before the preference is
            // overwritten with now.
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
            ThemeSettings.timestamp = mPreferences.getLong("lastTime", 0);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putLong("lastTime", System.currentTimeMillis());

            editor.apply();

            // Reset on every call, recursive retries included, so each attempt starts from the
            // primary server.
            ThemeSettings.baseUrl = Constants.ServerUrls.HTTPS_BASE;

            // A fresh empty list replaces the cache; the method returns this list, not items, so
            // items only tells success from failure.
            ThemeSettings.entries = new ArrayList<HashMap<String, String>>();
            ThemeListParser themeListParser = new ThemeListParser();
            if (urlString.contains("Themes.xml"))
                loadingMessage = ((Context) listener).getString(R.string.LoadingDataBackup);
            else
                loadingMessage = ((Context) listener).getString(R.string.LoadingData);
            try
            {
                stream = downloadFile(urlString);

                listener.showProgress(loadingMessage);
                Log.e("LoadXmlAsync", "loadXmlFromNetwork parsing");
                if (stream != null)
                    items = themeListParser.parse(stream);
                else
                    return null;
            } catch (XmlPullParserException e)
            {
                Log.e(e.toString(), "Error parsing XML " + urlString);
                App.getInstance().logEvent(App.reportTag + "", " XmlPullParserException", "SERVER: " + ThemeSettings.baseUrl + "\n" + e.toString());
                if (stream != null)
                    stream.close();
                App.getInstance().logError(e);
                lastError = e.getMessage();
                if (++failureCount > 4)// both feeds failed too often: stop retrying
                    return null;
                if (urlString.contains("Themes.xml"))// retry from the logs server
                {
                    ThemeSettings.baseUrl = Constants.ServerUrls.HTTPS_BASE_ALT;
                    return loadXmlFromNetwork(ThemeSettings.baseUrl + "logs/Themes-D.xml");
                } else// otherwise retry with Themes.xml on the current server
                    return loadXmlFromNetwork(ThemeSettings.baseUrl + "Themes.xml");
            } catch (IOException e)
            {
                Log.e(e.toString(), "Unable to load content. Check your network connection.");
                App.getInstance().logError(e);
                lastError = e.getMessage();

                // Rethrown so doInBackground can sort it by subtype and count it.
                throw e;
            } catch (Exception e)
            {
                // Swallowed: items stays null, so null is returned without touching failureCount.
                App.getInstance().logEvent(App.reportTag + "", " Exception", "SERVER: " + ThemeSettings.baseUrl + "\n" + e.toString());

                App.getInstance().logError(e);
                lastError = e.getMessage();
            } finally
            {
                if (stream != null)
                    stream.close();
            }
            if (items == null)
                return null;
            return ThemeSettings.entries;
        }

        private void onErrorMessage(String error)
        {
        }

        /**
         * Static, so onPostExecute shows the most recent failure message from any task.
         */
        private static String lastError;

        /**
         * Loads only the first URL. Each IOException subtype adds one to failureCount, while other
         * exceptions are recorded without counting; every failure path returns null.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... paramsUrl)
        {
            try
            {
                startTime = System.currentTimeMillis();
                ArrayList<HashMap<String, String>> result = loadXmlFromNetwork(paramsUrl[0]);

                return result;
            } catch (FileNotFoundException e)
            {
                failureCount++;
                onErrorMessage(e.toString());
                lastError = e.toString();
                // A missing THEMES_URL feed sets the count straight to 5, so onPostExecute shows
                // "STOP".
                if (paramsUrl[0].contains(Constants.ServerUrls.THEMES_URL))// stop retrying when this file is missing
                    failureCount = 5;
            } catch (SocketTimeoutException e)
            {
                failureCount++;
                onErrorMessage(e.toString());
                lastError = e.toString();
                App.getInstance().logEvent(App.reportTag + "", "LoadXmlAsync SocketTimeoutException", "SERVER: " + ThemeSettings.baseUrl + "\n" + e.toString());
                App.getInstance().logError(e);
            } catch (ConnectException e)
            {
                failureCount++;
                onErrorMessage(e.toString());
                lastError = e.toString();
                App.getInstance().logEvent(App.reportTag + "", "LoadXmlAsync ConnectException", "SERVER: " + ThemeSettings.baseUrl + "\n" + e.toString());
                App.getInstance().logError(e);
            } catch (IOException e)
            {
                failureCount++;
                onErrorMessage(e.toString());
                lastError = e.toString();
                App.getInstance().logEvent(App.reportTag + "", "LoadXmlAsync IOException", "SERVER: " + ThemeSettings.baseUrl + "\n" + e.toString());
                App.getInstance().logError(e);

            } catch (Exception e)
            {
                lastError = e.getMessage();
                App.getInstance().logEvent(App.reportTag + "", "LoadXmlAsync Exception", "SERVER: " + ThemeSettings.baseUrl + "\n" + e.toString());
                App.getInstance().logError(e);
            }
            return null;
        }

        /**
         * Runs on the main thread. Success marks the listener loaded. On null it reports "STOP"
         * when failureCount exceeds 4, otherwise lastError, which is null when the exception
         * carried no message.
         */
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result)
        {
            if (result != null)
            {
                listener.setLoaded(true);
            } else
            {
                if (failureCount > 4)
                    listener.showError("STOP");
                else
                    listener.showError(lastError);
            }

            // Recorded whether or not the load succeeded.
            App.lastLoadTime = System.currentTimeMillis();
        }

    }
