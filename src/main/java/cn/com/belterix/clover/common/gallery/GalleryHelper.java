/*
 * Callback interface that binds one GalleryParam to a gallery page's view.
 */
package cn.com.belterix.clover.common.gallery;

import android.view.View;

/**
 * Fills one page of a picture gallery: itemView is the page's view, param the picture it shows.
 */
public interface GalleryHelper {

    void showGalleryItem(View itemView, GalleryParam param);
}
