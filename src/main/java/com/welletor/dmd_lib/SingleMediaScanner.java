/*
 * Asks the platform media scanner to index one file path, passing no MIME type and no completion
 * listener.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Starts the media scan of one file, so it shows in the gallery.
 */
public class SingleMediaScanner {
    public SingleMediaScanner(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }
}
