/*
 * Holds the process-wide state and services that every screen reaches through getInstance().
 * onCreate must run first: it sets the instance, the preference store, the settings, the executor,
 * the Gson, the tweet cache and the players, and getInstance() and getSharedPreferenceUtils()
 * return null until it has run. A sign-in sets the host, and the host-based methods (the cache
 * file name, the contact search, the operations checks) depend on it. The feed lists are final and
 * are handed out live, so the adapters and pages that show them see every change made here.
 * clearAllContextData undoes the sign-in.
 */
package cn.com.belterix.clover;

import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;

import cn.com.belterix.clover.chat.MessageManager;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.ExecutorProxy;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.common.listener.OnPubNoticeListener;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.dto.UpdateData;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.ConversationItem;
import cn.com.belterix.clover.model.ThreadStatus;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.utils.DBContactsHelper;
import cn.com.belterix.clover.utils.remote.RemoteManager;
import cn.com.belterix.clover.utils.upload.UploadManager;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.model.TweetListModel;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.CacheUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: the signed-in user (the host), the default account, the settings, the
 * shared services that the screens reach through {@link #getInstance()}, and the feeds the
 * pages share (tweets, square tweets, notices) with the tweet cache file.
 */
public class AppContext extends Application {

    /**
     * The preference key under which the default account's user id is stored; removeDefaultAccount
     * drops it together with "key_password".
     */
    private static final String KEY_DEFAULT_ACCOUNT = "key_user_id";
    /**
     * Only read in onCreate here, into the static latestTweetId.
     */
    private static final String KEY_MAX_TWEET_ID = "key_max_tweet_id";
    /** The status of an account that is in a class (0: not yet, -1: disabled). */
    private static final int STATUS_ACTIVE = 1;
    /** How many likers getPraiseString names. */
    private static final int PRAISE_NAMES = 5;

    /** The largest tweet id loaded (kept as the "key_max_tweet_id" setting). */
    public static String latestTweetId;

    /**
     * Set in onCreate; null before it runs.
     */
    private static AppContext instance;
    /**
     * Static so that getSharedPreferenceUtils can be called without the instance; it is still null
     * until onCreate.
     */
    private static SharedPreferenceUtils sharedPreferenceUtils;

    private ExecutorProxy executor;
    private SettingManager settingManager;
    private BitmapManager bitmapManager;
    private ContactItem host;

    /**
     * Never replaced, only changed in place, so any page that holds this list keeps seeing the
     * current feed.
     */
    private final List<TweetItem> tweetItems = new ArrayList<TweetItem>();
    private final List<TweetItem> squareTweetItems = new ArrayList<TweetItem>();
    /** The notice page's list (NoticeFragment's own instance). */
    private List<TweetItem> noticeItems;
    /** Praise requests by tweet id. */
    private final Map<String, ThreadStatus> praiseIdMap = new ConcurrentHashMap<String, ThreadStatus>();
    /** Changes of shown tweets that the last feed answer gave, by tweet id. */
    private final Map<String, UpdateData> updataMaps = new ConcurrentHashMap<String, UpdateData>();
    /**
     * Writes the class feed to a file through flushTweetCache; the file name comes from
     * getTweetCacheName.
     */
    private CacheUtils tweetCache;
    private Gson gson;
    private RemoteManager remoteManager;
    private UploadManager<Tweet> uploadManager;
    private FleafMediaPlayer<TweetItem> mediaPlayer;
    private OnSendMessageListener onSendMessageListener;
    private OnPubNoticeListener onPubNoticeListener;
    /** The tweet a user's space opened on another screen (UIUtils.tweetOf, ViewType.USER_CENTER). */
    private TweetItem tempTweetItem;
    private MessageManager messageManager;
    /** The host's contact book (groups of users) and the users in it, for the search. */
    private final List<ContactGroup> groupList = new ArrayList<ContactGroup>();
    private final List<User> contactSearchItems = new ArrayList<User>();
    /** The host's chat groups; null until loaded. */
    private ArrayList<ForumDTO> forumList;
    private final List<ConversationItem> conversationItems = new ArrayList<ConversationItem>();

    /**
     * Returns null if called before the application's onCreate.
     */
    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        settingManager = new SettingManager(this);
        executor = new ExecutorProxy();
        // Depends on sharedPreferenceUtils being made first.
        latestTweetId = sharedPreferenceUtils.getString(KEY_MAX_TWEET_ID);
        tweetCache = new CacheUtils(0L, this);
        gson = new Gson();
        remoteManager = new RemoteManager();
        uploadManager = new UploadManager<Tweet>();
        mediaPlayer = new FleafMediaPlayer<TweetItem>(this);
    }

    public static SharedPreferenceUtils getSharedPreferenceUtils() {
        return sharedPreferenceUtils;
    }

    public ExecutorProxy getExecutor() {
        return executor;
    }

    public SettingManager getSettingManager() {
        return settingManager;
    }

    /** The `httpUtils` bean of assets/beans.xml, which knows the server. */
    public HttpUtils getHttpUtils() {
        // The bean is looked up again on every call rather than kept in a field.
        return (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
    }

    /**
     * Synchronized lazy creation, so threads calling it at the same time still share one manager.
     */
    public synchronized BitmapManager getBitmapManager() {
        if (bitmapManager == null) {
            bitmapManager = new BitmapManager(this);
        }
        return bitmapManager;
    }

    /** The signed-in user. */
    public ContactItem getHost() {
        return host;
    }

    public void setHost(ContactItem host) {
        this.host = host;
    }

    /** "teacher", "parent", ... (see ContactItem.getRole()); null without a host. */
    public String getHostRole() {
        return host == null ? null : host.getRole();
    }

    /** The keys of the apps the school gives the host, comma-separated; "" when none. */
    public String getApps() {
        // A host whose apps value is null reads the same as having no host: "".
        return host == null || host.getApps() == null ? "" : host.getApps();
    }

    public String getUserMobile() {
        return settingManager.getString("key_mobile");
    }

    public String getUserEmail() {
        return settingManager.getString("key_email");
    }

    /** Whether the host may act in a class (praise, comment, groups): an active account in a class. */
    public boolean OperAuthorVerify() {
        // With status 1 and class id "c1" this gives true; status 0 or -1, or a blank class id,
        // gives false.
        return host != null && host.getStatus() == STATUS_ACTIVE && StringUtils.isNotBlank(host.getClassId());
    }

    /** Whether the host is a teacher of a class (whose account the school may still have to confirm). */
    public boolean isAuthTeacherAccount() {
        // Unlike OperAuthorVerify, this also passes status 0 (not yet active) for a teacher;
        // status -1 still fails, and a class id is still required.
        return host != null && host.isTeacher() && host.getStatus() >= 0
                && StringUtils.isNotBlank(host.getClassId());
    }

    /** Whether the host may publish essays, words and pictures (the plus menu), as sign-in said. */
    public boolean isPublishEssay() {
        return sharedPreferenceUtils.getBoolean("key_publish_essay", false);
    }

    /** Whether the host may publish school notices beside class notices, as sign-in said. */
    public boolean isSchoolNotice() {
        return sharedPreferenceUtils.getBoolean("key_school_notice", false);
    }

    /** Whether the school uses the notice edition (no friends; chat replies as allowed), as sign-in said. */
    public boolean isNoticeVersion() {
        return sharedPreferenceUtils.getBoolean("key_notice_version", false);
    }

    /** Whether the server keeps courses in its newer form (lists wrapped in an object), as sign-in said. */
    public boolean isNewStructCourse() {
        return sharedPreferenceUtils.getBoolean("key_new_struct_course", false);
    }

    /**
     * Makes the account the one that the app signs in with at its start, and keeps its profile
     * values in the settings.
     */
    public void setDefaultAccount(SharedPreferenceUtils prefer, Account account) {
        // The user id and password go to the caller's preference store, while the profile values
        // go to the settings manager.
        prefer.putString(KEY_DEFAULT_ACCOUNT, account.getUserId());
        prefer.putString("key_password", account.getPassword());
        settingManager.putConfig("key_account_name", account.getUsername());
        settingManager.putConfig("key_name", account.getName());
        settingManager.putConfig("key_user_school_id", account.getSchoolId());
    }

    /** The stored default account, or null. */
    public Account getDefaultAccount() {
        // With no stored user id there is no database query; otherwise the first Account row with
        // that userId is returned, or null when there is none.
        String userId = sharedPreferenceUtils.getString(KEY_DEFAULT_ACCOUNT);
        if (userId == null) {
            return null;
        }
        try {
            return DbManager.getCloverDbUtils(this).findFirst(Account.class,
                    WhereBuilder.b("userId", "=", userId));
        } catch (DbException e) {
            // A database error is reported the same way as having no account, so AppStart then
            // opens the login screen.
            return null;
        }
    }

    public void removeDefaultAccount() {
        // Only the two preference keys are removed; the Account row stays in the database.
        sharedPreferenceUtils.remove(KEY_DEFAULT_ACCOUNT, "key_password");
    }

    /** Forgets the signed-in user and what the app keeps for them. */
    public void clearAllContextData() {
        // The feeds, the praise and update maps, the contact search list and the conversations are
        // not cleared here.
        host = null;
        latestTweetId = null;
        // Drops the static token that HttpUtils holds for the whole process.
        HttpUtils.token = null;
        settingManager.clear();
        groupList.clear();
        // Set back to null, not to an empty list, so that readers see the groups as not yet
        // loaded.
        forumList = null;
    }

    /** Drops every table of the database. */
    public void dropAllTable(DbUtils db) throws DbException {
        // Drops the whole database that db refers to, not only this account's tables.
        db.dropDb();
    }

    /** The class feed (TweetView's list). */
    public List<TweetItem> getTweetItems() {
        return tweetItems;
    }

    public void addTweetItem(TweetItem item) {
        // Appends to the end of the class feed without checking for duplicates.
        tweetItems.add(item);
    }

    /** The square feed (SquareView's list). */
    public List<TweetItem> getSquareTweetItems() {
        return squareTweetItems;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up here.
     */
    public void setNoticeItems(List<TweetItem> noticeItems) {
        this.noticeItems = noticeItems;
    }

    public List<TweetItem> getNoticeItems() {
        return noticeItems;
    }

    /**
     * Both maps are concurrent, so worker threads and the UI thread can read and change them.
     */
    public Map<String, ThreadStatus> getPraiseIdMap() {
        return praiseIdMap;
    }

    public Map<String, UpdateData> getUpdataMaps() {
        return updataMaps;
    }

    /** The host's tweet cache file, e.g. cache_tweet_42.data. */
    public String getTweetCacheName() {
        // Requires a host; with none this throws NullPointerException. The name carries the host's
        // id, so each account on the device has its own file.
        return "cache_tweet_" + host.getId() + ".data";
    }

    /** Writes the class feed to the tweet cache file. */
    public synchronized void flushTweetCache() {
        // Synchronized so that two flushes never write the file at the same time.
        tweetCache.saveObject(new TweetListModel(tweetItems), getTweetCacheName());
    }

    /** Gives the same tweet of the class feed the praise of item (praised on another page). */
    public void flushTweetCache(TweetItem item) {
        // Despite the name, this only copies the praise into the class feed; it does not write the
        // file.
        copyPraise(item, tweetItems);
    }

    /** Gives the same tweet of the square feed the praise of item. */
    public void flushSquareCache(TweetItem item) {
        copyPraise(item, squareTweetItems);
    }

    private static void copyPraise(TweetItem from, List<TweetItem> items) {
        // indexOf goes by TweetItem.equals. When the found item is the same object as from,
        // nothing needs copying. For example, a tweet praised on the square page whose equal twin
        // sits in the class feed gives that twin its love flag, its count and its own copy of the
        // likers, so the two items never share one list.
        int index = items.indexOf(from);
        if (index >= 0 && items.get(index) != from) {
            TweetItem to = items.get(index);
            to.setLove(from.isLove());
            to.setPraiseCount(from.getPraiseCount());
            to.setLikeUsers(new ArrayList<LikeUser>(from.getLikeUsers()));
        }
    }

    /** Takes a deleted tweet out of the feeds; whether it was in the class feed. */
    public boolean refreshDeletedCache(TweetItem item) {
        // The tweet is removed from the square feed in every case, but only the class feed result
        // is returned, so the caller can tell whether the cache file needs rewriting; this method
        // does not write it.
        squareTweetItems.remove(item);
        return tweetItems.remove(item);
    }

    /**
     * Takes a tweet deleted on one page (from: SQUARE, or the class feed's page) out of the other
     * feed; the tweet cache is rewritten when the class feed changed.
     */
    public void syncDeleteTweet(ViewType from, TweetItem item) {
        // The square feed is never written to the file, so a delete from the class feed's page
        // just drops the tweet there. A delete from SQUARE rewrites the file only when the class
        // feed really held the tweet.
        if (from != ViewType.SQUARE) {
            squareTweetItems.remove(item);
        } else if (tweetItems.remove(item)) {
            flushTweetCache();
        }
    }

    /** The names of the first likers of the tweet, then a "praised it" ending. */
    public String getPraiseString(TweetItem item) {
        // Names are joined with ',' and the ending is appended only when a fifth name is reached.
        // For example, likers A, B and C give "A,B,C" with no ending, while seven likers give
        // "A,B,C,D,E" plus the think_praise text, and the other two are dropped.
        StringBuilder names = new StringBuilder();
        int count = 0;
        for (LikeUser user : item.getLikeUsers()) {
            if (count > 0) {
                names.append(',');
            }
            names.append(user.getName());
            // Pre-increment, so count is 1 after the first name and the loop stops right after the
            // fifth.
            if (++count == PRAISE_NAMES) {
                names.append(getString(R.string.think_praise));
                break;
            }
        }
        return names.toString();
    }

    /** The app's Gson. */
    public Gson expandGson() {
        return gson;
    }

    /** The class file downloads. */
    public RemoteManager getRemoteManager() {
        return remoteManager;
    }

    /** The uploads of tweets being published. */
    public UploadManager<Tweet> getUploadManager() {
        return uploadManager;
    }

    /** The voice player that the feeds and comments share. */
    public FleafMediaPlayer<TweetItem> getOpenMediaPlayer() {
        return mediaPlayer;
    }

    public TweetItem getCurrentAudioSource() {
        // The tweet whose voice the shared player is bound to.
        return mediaPlayer.getBindedAudioSource();
    }

    /** The screen told about the voice player (the visible one); replaces the one before. */
    public void bindPlayerListener(MediaplayerListener<TweetItem> listener) {
        // The player holds one listener at a time.
        mediaPlayer.setListener(listener);
    }

    public void unbindPlayerListener(MediaplayerListener<TweetItem> listener) {
        mediaPlayer.removeListener(listener);
    }

    /** Asks the other players (other apps, ...) to be quiet for a voice about to play. */
    public void stopPlayOtherVoice() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(null,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Takes the status bar notification of that id away (0: new tweets). */
    public void dismissMsgState(int id) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
    }

    /** The screen that gets what the user writes in the input screen (ViewSoftInput). */
    public void setOnSendMessageListener(OnSendMessageListener listener) {
        // Only one receiver at a time; UserLiveAdapter saves the one before and puts it back when
        // the words arrive.
        onSendMessageListener = listener;
    }

    public OnSendMessageListener getOnSendMessageListener() {
        return onSendMessageListener;
    }

    /** The page told when the user has published a notice. */
    public void setOnPubNoticeListener(OnPubNoticeListener listener) {
        onPubNoticeListener = listener;
    }

    public OnPubNoticeListener getOnPubNoticeListener() {
        return onPubNoticeListener;
    }

    public void setTempTweetItem(TweetItem item) {
        tempTweetItem = item;
    }

    public TweetItem getTempTweetItem() {
        return tempTweetItem;
    }

    /** The uploads of chat attachments. */
    public synchronized MessageManager getMessageManager() {
        if (messageManager == null) {
            messageManager = new MessageManager(this);
        }
        return messageManager;
    }

    public List<ContactGroup> getGroupList() {
        return groupList;
    }

    /** Replaces the contact book in the one list that the pages show. */
    public void setGroupList(List<ContactGroup> groups) {
        // Guards against being handed groupList itself: clearing it first would leave nothing to
        // copy back, and the list would end up empty. groups must not be null.
        if (groups != groupList) {
            groupList.clear();
            groupList.addAll(groups);
        }
    }

    /** The contact book by class (grade), as it is held in memory. */
    public List<ContactGroup> getGradeList() {
        // The same list object that getGroupList returns.
        return groupList;
    }

    /** Makes the search list of the contact book that is stored for the account: each user once. */
    public synchronized void initContactSearchItems() {
        // Rebuilt from the database on every call, from the groups stored for the host's id, so a
        // host must be set.
        contactSearchItems.clear();
        for (ContactGroup group : DBContactsHelper.getInstance().findAll(DbManager.getCloverDbUtils(this), getHost().getId())) {
            if (group.getList() != null) {
                for (User user : group.getList()) {
                    // Goes by User.equals, so a user who is in several groups is listed once, at
                    // the position of the first group that holds them.
                    if (!contactSearchItems.contains(user)) {
                        contactSearchItems.add(user);
                    }
                }
            }
        }
    }

    public synchronized List<User> getContactSearchItems() {
        // Returns a copy, so callers can walk it while initContactSearchItems rebuilds the list
        // under the lock.
        return new ArrayList<User>(contactSearchItems);
    }

    public ArrayList<ForumDTO> getForumList() {
        // Null until setForumList is called, and again after clearAllContextData.
        return forumList;
    }

    public void setForumList(ArrayList<ForumDTO> forumList) {
        this.forumList = forumList;
    }

    public void addConversationItem(ConversationItem item) {
        conversationItems.add(item);
    }

    /** A value of the app's settings (e.g. "key_user_id", the default account's user id). */
    public String getPreferenceValue(String key) {
        return sharedPreferenceUtils.getString(key);
    }

    /** In the notice version: whether one-to-one chats may be answered. */
    public boolean hasPersonReply() {
        return sharedPreferenceUtils.getBoolean("key_person_reply", false);
    }

    /** In the notice version: whether group chats may be answered. */
    public boolean hasGroupReply() {
        return sharedPreferenceUtils.getBoolean("key_group_reply", false);
    }

    /** Whether the host may make chat groups (a teacher). */
    public boolean isCreateForum() {
        // Unlike isAuthTeacherAccount, this does not check the class or the status.
        return host != null && host.isTeacher();
    }
}
