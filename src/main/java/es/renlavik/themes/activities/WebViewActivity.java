package es.renlavik.themes.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import es.renlavik.themes.fragments.WebViewFragment;

/**
 * Shows the page of the "link" extra (the top lists of the options menu) in a WebViewFragment.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment, with its URL.
        if (savedInstanceState != null) return;
        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(getIntent().getStringExtra("link"));
        // android.R.id.content is the window's content frame, so no layout file is needed.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
