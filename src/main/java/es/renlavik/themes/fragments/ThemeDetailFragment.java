/*
 * Builds a bare ImageView and hands it, with the URL, to the shared Universal Image Loader. The
 * loader shows a stub drawable while loading, an empty one for a missing URL and an error one on
 * failure, and keeps downloads in its disk cache.
 */
package es.renlavik.themes.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import es.renlavik.themes.R;

/**
 * Shows the preview image at the arguments' IMAGE_URL.
 */
public class ThemeDetailFragment extends Fragment {

    public static final String IMAGE_URL = "com.nostra13.example.universalimageloader.IMAGE_URL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheOnDisk(true)
                .build();
        // getArguments is null for a fragment created without arguments, so such a fragment would
        // throw here; ImagePagerActivity always sets them.
        ImageLoader.getInstance().displayImage(getArguments().getString(IMAGE_URL), imageView, options);
        return imageView;
    }
}
