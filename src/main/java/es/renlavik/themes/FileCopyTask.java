package es.renlavik.themes;

import android.content.Context;

import java.io.File;

/**
 * Bundles the arguments of ThemeUtils.copyFileInBackground. The flags array is kept but not handed
 * on: ThemeUtils makes its own cancel flag for the copy.
 */
public final class FileCopyTask implements Runnable {
    public final File file;
    public final Context context;
    public final String key;
    public final boolean[] flags;
    public final String name;
    public final ThemeUtils.DownloadCallback listener;

    public FileCopyTask(File file, Context context, String key, boolean[] flags, String name, ThemeUtils.DownloadCallback listener) {
        this.file = file;
        this.context=context;
        this.key=key;
        this.flags=flags;
        this.name=name;
        this.listener=listener;
    }

    @Override
    public final void run() {
        // ThemeUtils starts the copy on a thread of its own.
        ThemeUtils.copyFileInBackground(file.getPath(),context,key, name, listener);
    }
}
