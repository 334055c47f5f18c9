package es.renlavik.themes;

import android.content.Context;

import java.io.File;

/**
 * Bundles the arguments of ThemeUtils.copyFileInBackground. The cancelCopy array is kept but not
 * handed on: ThemeUtils makes its own cancel flag for the copy.
 */
public final class FileCopyTask implements Runnable {
    public final File file;
    public final Context context;
    public final String fileName;
    public final boolean[] cancelCopy;
    public final String mimeType;
    public final ThemeUtils.DownloadCallback listener;

    public FileCopyTask(File file, Context context, String fileName, boolean[] cancelCopy, String mimeType, ThemeUtils.DownloadCallback listener) {
        this.file = file;
        this.context=context;
        this.fileName=fileName;
        this.cancelCopy=cancelCopy;
        this.mimeType=mimeType;
        this.listener=listener;
    }

    @Override
    public final void run() {
        // ThemeUtils starts the copy on a thread of its own.
        ThemeUtils.copyFileInBackground(file.getPath(),context,fileName, mimeType, listener);
    }
}
