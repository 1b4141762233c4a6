/*
 * Immutable pair of a picture's full url and its thumbnail url, both set once in the constructor.
 */
package cn.com.belterix.clover.common.gallery;

/**
 * A picture of a gallery: the full picture's url and its thumbnail's (shown while the full one
 * loads).
 */
public class GalleryParam {

    private final String url;
    private final String thumbUrl;

    public GalleryParam(String url, String thumbUrl) {
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
