// Stand-in for the multiselectalbum library's Bimp (outside code, not served): the shared selection of picked files.
package com.sslcs.multiselectalbum;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.ArrayList;
import java.util.List;

public class Bimp {

    /** Paths of the pictures picked last in ImageGridActivity, in the order picked. */
    public static final List<String> drr = new ArrayList<String>();

    /** Video files picked for sending. */
    public static final List<ImageItem> videoItems = new ArrayList<ImageItem>();

    /** Asks the media scanner to index the file, so gallery apps show it. */
    public static void scanPhoto(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
    }
}
