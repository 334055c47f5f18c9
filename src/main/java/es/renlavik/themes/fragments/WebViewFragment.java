/*
 * Loads one URL into a JavaScript-enabled WebView while a progress dialog is shown. The URL
 * travels through the fragment arguments: setUrl stores it, onCreate reads it back after any
 * recreation, and onCreateView loads it. The dialog is dismissed when the page finishes loading or
 * when the view is destroyed.
 */
package es.renlavik.themes.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import es.renlavik.themes.R;

/**
 * Shows the page given by setUrl, which the fragment keeps in its arguments. When no URL was set,
 * only the empty layout is returned.
 */
public class WebViewFragment extends Fragment {

    /**
     * Stays null until setUrl or onCreate supplies it; while it is null, onCreateView skips the
     * web view setup entirely.
     */
    private String url;
    private ProgressDialog progressDialog;


    /**
     * Must be called before the fragment is added.
     */
    public void setUrl(String url) {
        this.url = url;
        // Keeping the URL in a new arguments Bundle lets onCreate recover it after the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.web_layout, container, false);


        if (url != null) {
            WebView webView = view.findViewById(R.id.webPage);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // This client is replaced by the anonymous one set below, so only the later client
            // receives callbacks.
            webView.setWebViewClient(new DefaultWebViewClient());


            // Show this page within your WebView.
            webView.loadUrl(url);
            //dialog message

            progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.PleaseWait), true);

            // Besides closing the dialog, this client returns false for addresses outside the
            // site, so the WebView loads those itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        // Any error thrown by dismiss is only logged.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.e("WebViewFragment", e.toString());
                    }
                }

                // Links to the own site open in an external viewer
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && url.startsWith("https://themes.example")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {

                        return false;
                    }

                }


            });

        }

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here stops the dialog from outliving the view when the screen is left before
        // the page finishes.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Keeps all navigation inside the WebView by returning false; onCreateView replaces it before
     * any page callback is handled.
     */
    private class DefaultWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }
    }
}
