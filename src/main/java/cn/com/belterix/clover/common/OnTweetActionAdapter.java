/*
 * Implements the tweet gallery action by starting GalleryView from the given activity with the
 * tweet's pictures.
 */
package cn.com.belterix.clover.common;

import android.app.Activity;
import android.content.Intent;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.listener.OnTweetActionListener;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.GalleryView;

/** The feeds' common tweet actions, done from the given activity. */
public class OnTweetActionAdapter implements OnTweetActionListener {

    private final Activity activity;

    public OnTweetActionAdapter(Activity activity) {
        this.activity = activity;
    }

    /** Shows the tweet's pictures, starting at the tapped one. */
    @Override
    public void onGalleryItemClicked(int index, TweetItem tweetItem) {
        Intent intent = new Intent(activity, GalleryView.class);
        // The pictures travel as one JSON string made by the app's expandGson, so the extra
        // carries a string rather than objects.
        intent.putExtra("key_picture", AppContext.getInstance().expandGson().toJson(tweetItem.getPictures()));
        // The index picks the first page shown. The gallery type goes as the enum constant's
        // string form.
        intent.putExtra("key_picture_index", index);
        intent.putExtra("key_picture_download_type", GalleryView.GalleryType.PICTURE.toString());
        activity.startActivity(intent);
    }
}
