// Stand-in for the multiselectalbum library's ImageItem (outside code, not served): one picked image or video file.
package com.sslcs.multiselectalbum;

public class ImageItem {

    public String imagePath;
    /** Size in bytes, as text. */
    public String imageSize;

    public ImageItem(String imagePath, String imageSize) {
        this.imagePath = imagePath;
        this.imageSize = imageSize;
    }
}
