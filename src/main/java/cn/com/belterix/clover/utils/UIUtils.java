/*
 * Starts the tweet detail and chat screens with their extras, and works out from those same extras
 * which tweet a detail screen was opened for. toTweetDetailView and tweetOf share the keys
 * key_tweet_index and key_view_type, so the two must stay in step. The tweet itself travels only
 * as an index into a feed that AppContext keeps, so the feed must not change between the two
 * calls.
 */
package cn.com.belterix.clover.utils;

import android.app.Activity;
import android.content.Intent;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.TweetDetailView;
import cn.com.belterix.clover.widget.ViewType;

import java.util.List;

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
        // The view type travels as its toString text, which tweetOf compares against.
        intent.putExtra("key_view_type", viewType.toString());
        activity.startActivity(intent);
    }

    /**
     * The tweet that a screen was opened on: "key_tweet_index" in the feed that "key_view_type"
     * names (SQUARE: the square's, otherwise the class's; USER_CENTER: the space's tweet that
     * AppContext.setTempTweetItem kept); null when there is none.
     */
    public static TweetItem tweetOf(Intent intent) {
        AppContext app = AppContext.getInstance();
        // USER_CENTER ignores the index and returns the kept tweet.
        if (ViewType.USER_CENTER.toString().equals(intent.getStringExtra("key_view_type"))) {
            return app.getTempTweetItem();
        }
        // Any other view type, or none at all, reads the class feed.
        List<TweetItem> items = ViewType.SQUARE.toString().equals(intent.getStringExtra("key_view_type"))
                ? app.getSquareTweetItems() : app.getTweetItems();
        int index = intent.getIntExtra("key_tweet_index", -1);
        // A missing index (-1), an index past the end, or a feed that is not loaded give null;
        // index 2 of a three-item feed gives its last tweet.
        return items == null || index < 0 || index >= items.size() ? null : items.get(index);
    }

    /** Opens the chat of a group (forum), or of the contact contactId when forum is null. */
    public static void toChatView(Activity activity, String contactId, ForumDTO forum) {
        Intent intent = new Intent(activity, FleafChatView.class);
        intent.putExtra("key_contact_id", contactId);
        // A contact chat passes a null name, and only a group passes one.
        intent.putExtra("key_contact_name", forum == null ? null : forum.getName());
        intent.putExtra("key_forum_dto", forum);
        activity.startActivity(intent);
    }
}
