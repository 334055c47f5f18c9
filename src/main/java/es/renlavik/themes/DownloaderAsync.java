/*
 * Downloads a theme file into the Themes folder on external storage behind a progress dialog, then
 * chains a wallpaper download and applies the theme through another app's content provider. The
 * constructor runs launch, which checks the app's signature and shows the dialog. doInBackground
 * streams the URL to disk and asks the server, by a HEAD request, whether the next file exists.
 * onPostExecute then picks the next step from the byte count, dstatus and applyTheme. The file
 * name, URL, flags and dialog are static, so every task in a chain, and any task created
 * alongside, reads and overwrites the same values.
 */
package es.renlavik.themes;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import es.renlavik.themes.activities.SimpleImageActivity;

public class DownloaderAsync extends AsyncTask<String, Integer, Integer> {
	/**
	 * The name joined both to the server URL and to the Themes folder; onPostExecute rewrites it
	 * to the wallpaper name before starting the next task, which reads it from here.
	 */
	private static String downloadFileName;
	/**
	 * 0 means a theme download, 1 its wallpaper, and 2 applying an already stored file without
	 * downloading; it picks the dialog style, the messages and the branch taken in onPostExecute.
	 */
	static int dstatus = 0;
	/**
	 * Set to null by onPostExecute after dismissal; each constructor except the status-2 path
	 * creates a new one before the task runs.
	 */
	private static ProgressDialog mProgressDialog;
	Context mContext;
	/**
	 * Decides whether a finished chain ends by applying the theme through the provider or only
	 * with a "downloaded" toast.
	 */
	private static boolean applyTheme;
	private static String plusURL;
	/**
	 * Base of the current attempt; onPostExecute resets it to ThemeSettings.themesUrl, and once it
	 * contains HTTPS_BASE_ALT a failure ends with an error toast instead of a retry.
	 */
	private static String URL = ThemeSettings.themesUrl;
	File downloadedFile;
	/** Whether the server has the file onPostExecute goes on with; doInBackground asks. */
	private boolean nextExists;
	/**
	 * getGroupData keeps only providers whose read permission equals this value or
	 * PERMISSION_BETA.
	 */
	private static final String PERMISSION = "org.telegram.plus.android.provider.ACCESS";
	private static final String PERMISSION_BETA = "org.telegram.plus.beta.android.provider.ACCESS";
	private static final String FIELD_LABEL = "label";
	private static final String FIELD_AUTHORITY = "authority";
	/**
	 * Theme name without its extension, used to build the wallpaper file name.
	 */
	static String sTitle;
	/**
	 * Length reported by the server, or -1 when unknown; used as the dialog maximum and in the
	 * wallpaper size text.
	 */
	int fileSizeBytes;

	/**
	 * Starts a theme chain: dstatus is reset to 0 and a dialog is created here, so one exists even
	 * when launch returns without creating its own.
	 */
	public DownloaderAsync(Context c, String sTheme, boolean b) {
		mContext = c;
		mProgressDialog = new ProgressDialog(mContext);
		downloadFileName = sTheme;
		applyTheme = b;
		dstatus = 0;
		launch();
	}

	public DownloaderAsync(Context c, String sTheme, int status, boolean b) {
		mContext = c;
		downloadFileName = sTheme;
		applyTheme = b;
		dstatus = status;
		// Status 2 skips downloading: the task cancels itself and applies the stored file without
		// posting a count.
		if (status == 2) {
			this.cancel(true);
			downloadedFile = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"Telegram/Themes/" + downloadFileName);
			applyIt(c, downloadedFile, false);
		} else {
			// as the first constructor does: onPreExecute needs a dialog even when launch makes none
			mProgressDialog = new ProgressDialog(mContext);
			launch();
		}
	}

	/**
	 * Confirms the app's signature and, when storage is mounted, shows the dialog; on a mismatch
	 * it shows an error toast and cancels the task.
	 */
	private void launch() {
		try {
			String packName = mContext.getPackageName();
			// Flag 64 is PackageManager.GET_SIGNATURES; the hash of the first certificate is
			// compared with a fixed value.
			if (mContext.getPackageManager().getPackageInfo(packName, 64).signatures[0]
					.hashCode() != -599910650) {
				Toast.makeText(mContext,
						"ERROR: " + mContext.getString(R.string.badServerResponse),
						Toast.LENGTH_SHORT).show();
				this.cancel(true);
			} else {

				// Without mounted storage only a toast appears and the task is not cancelled.
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					try {
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setCancelable(true);
						mProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Wallpaper downloads (dstatus 1) use a horizontal bar because their size
						// and progress are shown; every other download keeps the spinner.
						if (dstatus == 1)
							mProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

						if (dstatus == 1)
							mProgressDialog
									.setMessage(mContext.getString(R.string.gettingWallpaper));
						mProgressDialog.setProgress(0);
						mProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext,
							"ERROR: " + mContext.getString(R.string.noMediaMessage),
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Theme downloads get their message here; wallpaper messages come from onProgressUpdate.
		if (dstatus != 2) {
			if (dstatus != 1)
				mProgressDialog.setMessage(mContext.getString(R.string.downloading)
						+ downloadFileName);
			mProgressDialog.setProgress(0);
			// Cancelling the dialog cancels the task, which the read loop checks after every
			// chunk.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DownloaderAsync.this.cancel(true);
				}
			});
		}
	}

	@Override
	protected Integer doInBackground(String... fileurl) {
		// Returns the number of bytes written, or 0 on any failure. The URL is connected once to
		// read its length and then opened a second time for the copy.
		long total = 0;
		InputStream input = null;
		OutputStream output = null;
		try {

			URL url = new URL(fileurl[0]);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			fileSizeBytes = conexion.getContentLength();
			mProgressDialog.setMax(fileSizeBytes);

			downloadedFile = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"Telegram/Themes/");
			// Creates the folder when it is missing; an existing folder is left as it is.
			downloadedFile.mkdirs();

			downloadedFile = new File(downloadedFile, downloadFileName);

			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(downloadedFile);

			byte data[] = new byte[1024];

			int count;
			// A 3000-byte file arrives in chunks of up to 1024 bytes, so progress is published as
			// 1024, 2048 and then 3000.
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				publishProgress((int) total);
				output.write(data, 0, count);
				// A cancelled download deletes its partial file and leaves the loop.
				if (isCancelled()) {
					mProgressDialog.dismiss();
					downloadedFile.delete();
					output.close();
					break;
				}
			}
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			Log.d("Exception", e.toString());
			// a download cut off partway is a failure, and its partial file is not kept
			if (output != null)
				downloadedFile.delete();
			// Zero sends onPostExecute into its retry branch.
			total = 0;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Exception e) {
				Log.d("Exception", e.toString());
			}
		}

		// onPostExecute goes on with the same file again after a failure (unless it is already on
		// the backup server), or with the theme's wallpaper; whether the server has it is asked
		// here, off the UI thread.
		if (total < 1) {
			if (!URL.contains(Constants.ServerUrls.HTTPS_BASE_ALT))
				nextExists = urlexists(ThemeSettings.themesUrl + downloadFileName);
		} else if (dstatus == 0 && downloadFileName.contains("."))
			nextExists = urlexists(ThemeSettings.themesUrl
					+ downloadFileName.substring(0, downloadFileName.lastIndexOf(".")) + "_wallpaper.jpg");

		return (int) total;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Progress values are byte counts, matching the maximum set from the content length.
		if (progress != null && mProgressDialog != null) {
			try {
				super.onProgressUpdate(progress);
				// The wallpaper message is rebuilt on every update so it carries the formatted
				// size from getSizeAsString.
				if (dstatus == 1)
					mProgressDialog
							.setMessage(mContext.getString(R.string.downloadFile) + "\n"
									+ downloadFileName + "\n\n"
									+ mContext.getString(R.string.downloadSize)
									+ getSizeAsString(fileSizeBytes) + "\n\n"
									+ mContext.getString(R.string.downloading));
				mProgressDialog.setProgress(progress[0]);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		try {
			// Nulling the static dialog keeps later callbacks (onProgressUpdate checks for null)
			// from touching a dismissed dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// After a failure, one retry is made against themesUrl, unless the current URL is already
		// on the backup server.
		if (result < 1) {
			// try other servers if available
			if (URL.contains(Constants.ServerUrls.HTTPS_BASE_ALT))
				Toast.makeText(mContext,
						"ERROR: " + mContext.getString(R.string.badServerResponse),
						Toast.LENGTH_LONG).show();
			else {
				// The retry reuses the same name and dstatus but starts only when doInBackground
				// found the file on themesUrl.
				URL = ThemeSettings.themesUrl;
				plusURL = URL + downloadFileName;
				if (nextExists) {
					this.cancel(true);
					new DownloaderAsync(mContext, downloadFileName, dstatus,
							applyTheme).execute(plusURL);
				} else
					Toast.makeText(mContext,
							"ERROR: " + mContext.getString(R.string.badServerResponse),
							Toast.LENGTH_LONG).show();
			}
		}

		if (result > 0) {
			if (!applyTheme) {
				// For "Blue.xml" sTitle becomes "Blue" and the next task fetches
				// "Blue_wallpaper.jpg" with dstatus 1. A name without a dot makes lastIndexOf
				// return -1, so substring throws and the unableToFinishDownload toast is shown.
				if (dstatus == 0) {
					try {
						// download the matching wallpaper if the server has one
						sTitle = downloadedFile.getName().substring(0,
								downloadedFile.getName().lastIndexOf("."));
						downloadFileName = sTitle + "_wallpaper.jpg";
						URL = ThemeSettings.themesUrl;
						plusURL = URL + downloadFileName;
						if (nextExists) {
							dstatus = 1;
							applyTheme = false;
							this.cancel(true);
							new DownloaderAsync(mContext, downloadFileName, dstatus,
									applyTheme).execute(plusURL);
						} else {
							toastCenter(mContext,
									mContext.getString(R.string.fileDownloaded)
											+ downloadedFile.getName());
							sendCount(downloadedFile);
						}
					} catch (StringIndexOutOfBoundsException e) {
						Toast.makeText(mContext,
								mContext.getString(R.string.unableToFinishDownload),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				// This line runs after the dstatus 0 branch above, which may have set dstatus to 1
				// when it chained a wallpaper. In that case the theme's toast and count are also
				// shown here. When the wallpaper task itself finishes, its toast appears, but
				// sendCount skips wallpaper files.
				if (dstatus == 1) {
					toastCenter(mContext,
							mContext.getString(R.string.fileDownloaded)
									+ downloadedFile.getName());
					sendCount(downloadedFile);
				}
			}

			if (applyTheme) {
				// When a wallpaper exists, applying waits for the wallpaper task; otherwise the
				// theme is applied now and its count is posted.
				if (dstatus == 0) {
					try {
						// download the matching wallpaper if the server has one
						sTitle = downloadedFile.getName().substring(0,
								downloadedFile.getName().lastIndexOf("."));
						downloadFileName = sTitle + "_wallpaper.jpg";
						URL = ThemeSettings.themesUrl;
						plusURL = URL + downloadFileName;
						if (nextExists) {
							dstatus = 1;
							applyTheme = true;
							this.cancel(true);
							new DownloaderAsync(mContext, downloadFileName, dstatus,
									applyTheme).execute(plusURL);
						} else {
							applyIt(mContext, downloadedFile, true);
						}
					} catch (StringIndexOutOfBoundsException e) {
						Toast.makeText(mContext,
								mContext.getString(R.string.unableToFinishDownload),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else {
					// get xml file
					downloadFileName = downloadFileName.replaceAll(
							"_wallpaper.jpg", "");
					downloadedFile = new File(
							android.os.Environment.getExternalStorageDirectory(),
							"Telegram/Themes/" + downloadFileName + ".xml");

					applyIt(mContext, downloadedFile, true);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Status-2 tasks cancel themselves on purpose, so they show no toast.
		if (dstatus < 2)
			Toast.makeText(mContext, mContext.getString(R.string.cancelled),
					Toast.LENGTH_SHORT).show();
	}

	/** Returns a List of ALL telegram plus installed on device */
	private List<Map<String, String>> getGroupData() {
		// Each matching provider adds one map holding its label and authority. An exception keeps
		// whatever entries were collected so far, so the result is never null.
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		try {
			PackageManager packageManager = mContext.getPackageManager();
			List<PackageInfo> packs = packageManager
					.getInstalledPackages(PackageManager.GET_PROVIDERS);
			String authority;
			String label;
			if (packs != null) {
				for (int i = 0; i < packs.size(); i++) {
					PackageInfo p = packs.get(i);
					ProviderInfo[] providerInfo = p.providers;
					if (providerInfo != null) {
						for (int j = 0; j < providerInfo.length; j++) {
							ProviderInfo info = providerInfo[j];
							String readPermission = info.readPermission;
							if (readPermission != null
									&& (readPermission.equals(PERMISSION) || readPermission
											.equals(PERMISSION_BETA))) {
								label = info.loadLabel(packageManager).toString();
								Map<String, String> group = new HashMap<String, String>();
								group.put(FIELD_LABEL, label);
								group.put(FIELD_AUTHORITY, info.authority);
								groupData.add(group);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("PlusThemes", e.toString());
		}
		return groupData;
	}

	/**
	 * Counts downloads per theme name without its extension in the default preferences, and posts
	 * a record while the stored count was 0, 1 or 2. A fourth download reads 3, stores 4 and posts
	 * nothing. Wallpaper files are never counted.
	 */
	private void sendCount(File f) {
		String fName = f.getName();
		// if files is different than a background continue
		if (!fName.contains("wallpaper.jpg")) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// check theme send log
			String key = fName.substring(0, fName.lastIndexOf('.'));
			int timesSent = prefs.getInt(key, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, timesSent + 1);
			editor.commit();
			// send at most 3 records per theme
			if (timesSent <= 2) {
				postJsonData post = new postJsonData();
				post.execute(fName);
			}
		}
	}

	/**
	 * Shows a short toast centred on screen instead of at the default position.
	 */
	private void toastCenter(Context c, String message) {
		Toast toast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	// //
	// APPLY THEME
	// //
	public void applyIt(Context c, File file, boolean sendCount) {

		// send log
		if (sendCount)
			sendCount(file);

		// When storage is not mounted nothing is shown, although the count, if requested, has
		// already been posted.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (file.exists()) {
				// Each call to getGroupData scans every installed package again; this block may
				// scan up to four times.
				if (getGroupData() != null && getGroupData().size() > 0) {
					String authorities = getGroupData().get(0)
							.get(FIELD_AUTHORITY);
					// Takes the first provider unless its authority contains "beta" and a second
					// provider exists.
					if (authorities.contains("beta") && getGroupData().size()>1)
						authorities = getGroupData().get(1).get(FIELD_AUTHORITY);					
					Uri uriTo = Uri.parse("content://" + authorities
							+ "/theme:" + file.getAbsolutePath());
					ContentValues updateData = new ContentValues();
					updateData.putNull("");
					try {
						int result = c.getContentResolver().update(uriTo,
								updateData, null, null);
						// The provider's update result is read as a status: 10 shows themeApplied
						// with the name, 20 themeNotFound, and anything else errorApplyingTheme.
						if (result == 10) {
							String t = file.getName().substring(0,
									file.getName().lastIndexOf("."));
							toastCenter(c, c.getString(R.string.themeApplied, t));
						} else if (result == 20) {
							Toast.makeText(c, R.string.themeNotFound, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(c, R.string.errorApplyingTheme, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (SecurityException s) {
						Toast.makeText(c, "Security Exception: Permission Denial", Toast.LENGTH_SHORT)
								.show();
					} catch (IllegalArgumentException e) {
						Toast.makeText(c, "IllegalArgumentException", Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						Toast.makeText(c, e.toString(), Toast.LENGTH_SHORT)
								.show();
					}
				} else
					SimpleImageActivity.checkPlus(c);
			} else
				Toast.makeText(c,
						R.string.themeNotFound, Toast.LENGTH_SHORT)
						.show();
		}
	}

	/**
	 * Blocks the calling thread until a HEAD request finishes, and returns false on any exception.
	 * doInBackground calls it, so the wait is off the UI thread.
	 */
	private boolean urlexists(String URLName) {
		boolean x = false;

		try {
			// From Honeycomb on, plain execute uses a serial executor that is busy with the
			// calling doInBackground, so get() would never return; the thread pool avoids that
			// wait.
			int sdk = Build.VERSION.SDK_INT;
			if (sdk >= Build.VERSION_CODES.HONEYCOMB)
				x = new urlexistsAsync().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, URLName).get();
			else
				x = new urlexistsAsync().execute(URLName).get();

		} catch (Exception e) {
		}
		return x;
	}

	private class urlexistsAsync extends AsyncTask<String, Void, Boolean> {
		protected Boolean doInBackground(String... URL) {
			boolean x = false;
			try {
				// Redirects are turned off for this request only, so only a direct 200 counts as an
				// existing file.
				HttpURLConnection con = (HttpURLConnection) new URL(URL[0])
						.openConnection();
				con.setInstanceFollowRedirects(false);
				con.setRequestMethod("HEAD");

				// Any other status, including redirects, yields false.
				x = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
			} catch (Exception e) {
				Log.e("EXCEPTION", e.toString());
			}
			return x;
		}
	}

	// posts a download record for the theme to the server
	public class postJsonData extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String CountryISOCode = "";

				TelephonyManager telephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				// The country code stays empty when the device has no telephony service.
				if (telephonyManager != null) {
					CountryISOCode = telephonyManager.getNetworkCountryIso()
							.toUpperCase();
				}

				JSONObject json = new JSONObject();
				json.put("CC", CountryISOCode);
				json.put("theme", params[0]);
				HttpClient httpclient = new DefaultHttpClient();
				String urlScript = Constants.ServerUrls.HTTPS_BASE + "logs/logcounter.php";
				try {
					HttpPost httppost = new HttpPost(urlScript);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("json", json
							.toString()));

					String appName = params[0].substring(0,
							params[0].lastIndexOf('.'));
					String androidId = Settings.Secure.getString(
							mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (androidId != null)
						httppost.addHeader("Referer", appName + ":" + androidId);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					// The response body is opened and closed without being read; failures are only
					// printed.
					InputStream is = null;
					if (response != null) {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					}

					is.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Divides by the largest power of 1024, from 1024^6 down to 1024, that is strictly below the
	 * size. For example, 1572864 bytes exceeds 1048576, so the result is "1.50Mb". Sizes of 1024
	 * or less, including -1 for an unknown length, are returned as plain numbers, such as "1024".
	 */
	private static String getSizeAsString(long size) {
		String[] quantifiers = new String[] { "", "KB", "Mb", "Gb", "Tb", "Pb", "E" };
		String fileSize = "";
		long index = 6;
		while (index > 0) {
			double unit = Math.pow(1024, index);
			if (size > unit) {
				fileSize = String.format("%3.2f%s", (size / unit),
						quantifiers[(int) index]);
				break;
			}
			index--;
		}
		if (fileSize.equals("")) {
			fileSize = Long.toString(size);
		}
		return fileSize;
	}

}
