package es.renlavik.themes;

import android.net.Uri;

import java.io.File;

/**
 * The second step of the Android 11+ apply. Once the wallpaper copy is saved, the theme copy from
 * the first step is applied.
 */
class WallpaperApplyCallback
    implements ThemeUtils.DownloadCallback
{

    @Override
    public void onFileSaved(String tempFile, Uri uri)
    {
        // themePath is the temporary theme path passed on from ThemeApplyCallback, not the
        // wallpaper that was just saved.
        outer.owner.resultMessage = outer.owner.applyThemeFile(new File(themePath), outer.afterDownload);
        outer.owner.finishFlow(outer.afterDownload);
    }

    WallpaperApplyCallback(ThemeApplyCallback outer, String themePath)
    {
        this.outer = outer;
        this.themePath = themePath;
    }

    final ThemeApplyCallback outer;
    final String themePath;
}
