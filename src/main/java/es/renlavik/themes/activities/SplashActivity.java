package es.renlavik.themes.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.renlavik.themes.Constants;
import es.renlavik.themes.R;
import es.renlavik.themes.ThemeSettings;
import es.renlavik.themes.callbacks.LoadListener;
import es.renlavik.themes.loader.XmlLoadTask;

/**
 * Launcher screen: loads the theme feed with XmlLoadTask, shows its status and progress, and
 * opens SimpleImageActivity (with this intent's link and extras) once the feed is loaded.
 */
public class SplashActivity extends AppCompatActivity implements LoadListener {

    private TextView statusText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        statusText = findViewById(R.id.splash_status);
        progressBar = findViewById(R.id.splash_progress);

        // The thread pool keeps this load from queueing behind other AsyncTasks on the default
        // serial executor.
        new XmlLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.ServerUrls.THEMES_DEBUG_URL);
    }

    // XmlLoadTask calls showProgress and showStatus from its background thread.
    @Override
    public void showProgress(final String text) {
        runOnUiThread(() -> statusText.setText(text));
    }

    @Override
    public void showStatus(final int status) {
        runOnUiThread(() -> statusText.setText(status));
    }

    // "STOP" (or no message) means the load failed too often to go on.
    @Override
    public void showError(String error) {
        // Unlike the two methods above, this touches views directly, so it must be called on the
        // main thread.
        progressBar.setVisibility(View.GONE);
        if (error == null || error.equals("STOP"))
            statusText.setText(R.string.unableToLoadContent);
        else
            statusText.setText(error);
    }

    @Override
    public void setLoaded(boolean loaded) {
        // Pending changes are cleared and the update time stamped only after a real load. Without
        // one, the main screen still opens.
        if (loaded && ThemeSettings.entries != null) {
            ThemeSettings.pending.clear();
            ThemeSettings.getInstance().setLastUpdate(System.currentTimeMillis());
        }
        Intent intent = new Intent(this, SimpleImageActivity.class);
        // Passing on the data and extras lets a link or notification payload reach the main
        // screen.
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        // Finished so that Back does not return to the splash.
        finish();
    }
}
