package cn.com.belterix.clover.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.com.belterix.clover.widget.ViewType;

/** Opens screens that several pages open. */
public class UIUtils {

    /** The action of the screen that shows one tweet with its comments. */
    public static final String ACTION_TWEET_DETAIL = "cn.com.belterix.clover.action.TWEET_DETAIL";

    /**
     * Opens the screen registered for ACTION_TWEET_DETAIL on the tweet at index of the feed that
     * viewType names (MAIN: AppContext.getTweetItems(), SQUARE: getSquareTweetItems()), at the
     * comment commentId when given.
     */
    public static void toTweetDetailView(int index, String commentId, ViewType viewType, Activity activity) {
        Intent intent = new Intent(ACTION_TWEET_DETAIL).setPackage(activity.getPackageName());
        intent.putExtra("key_tweet_index", index);
        intent.putExtra("key_comment_id", commentId);
        intent.putExtra("key_view_type", viewType.toString());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.w("Clover-UIUtils", "no screen shows a tweet's detail");
            return;
        }
        activity.startActivity(intent);
    }
}
