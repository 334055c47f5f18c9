package es.renlavik.themes;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Runs after ThemeUtils has copied the theme file on Android 11+. If a wallpaper for the copied
 * theme exists, it is copied next, and the theme is applied once that copy finishes. Otherwise
 * the copied theme is applied now.
 */
class ThemeApplyCallback
    implements ThemeUtils.DownloadCallback
{

    @Override
    public void onFileSaved(String tempFile, Uri uri)
    {
        File wallpaperFile = new File(ThemeDownloader.getThemesDirectory(owner.context), new File(tempFile).getName().replaceFirst("\\.[^.]*$", "") + "_wallpaper.jpg");
        if(wallpaperFile.exists())
        {
            ThemeUtils.copyFileInBackground(wallpaperFile.getAbsolutePath(), context, wallpaperFile.getName(), mimeType, new WallpaperApplyCallback(this, tempFile));
            return;
        } else
        {
            // Applies the copy through the owning downloader, which must already have its provider
            // authority set by applyTheme.
            owner.resultMessage = owner.applyThemeFile(new File(tempFile), afterDownload);
            owner.finishFlow(afterDownload);
            return;
        }
    }

    ThemeApplyCallback(ThemeDownloader owner, Context context, String mimeType, boolean afterDownload)
    {
        this.owner = owner;
        this.context = context;
        this.mimeType = mimeType;
        this.afterDownload = afterDownload;
    }

    final ThemeDownloader owner;
    final Context context;
    final String mimeType;
    final boolean afterDownload;
}
