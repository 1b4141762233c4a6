package cn.com.belterix.clover.utils;

import android.app.Activity;
import android.content.Intent;

import cn.com.belterix.clover.view.TweetDetailView;
import cn.com.belterix.clover.widget.ViewType;

/** Opens screens that several pages open. */
public class UIUtils {

    /**
     * Opens TweetDetailView on the tweet at index of the feed that viewType names (SQUARE:
     * getSquareTweetItems(), otherwise AppContext.getTweetItems()), at the comment commentId when given.
     */
    public static void toTweetDetailView(int index, String commentId, ViewType viewType, Activity activity) {
        Intent intent = new Intent(activity, TweetDetailView.class);
        intent.putExtra("key_tweet_index", index);
        intent.putExtra("key_comment_id", commentId);
        intent.putExtra("key_view_type", viewType.toString());
        activity.startActivity(intent);
    }
}
