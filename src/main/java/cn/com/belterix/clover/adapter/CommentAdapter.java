/*
 * Binds a list view of comments under one activity. Position 0 is a single reused header showing
 * the activity's title, time, place, cover and attend, discuss and result counts. Each later
 * position shows one CommentBean with its avatar, text, up to three reply previews, picture
 * thumbnails and an optional voice clip. A parallel list of TweetItem objects, built in the same
 * order as the comments, holds each clip's play state so recycled rows can be redrawn to match.
 * Clicking a play icon records the row index and binds that item to the application's media
 * player, whose listener callbacks then update the stored state and any on-screen row.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.bean.ActivityListItemBean;
import cn.com.belterix.clover.bean.BriefReplyBean;
import cn.com.belterix.clover.bean.CommentBean;
import cn.com.belterix.clover.bean.CommentListBean;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.media.MediaplayerListener;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.utils.ViewHolderUtil;
import cn.com.belterix.clover.view.AttendListActivity;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FleafTextView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.LinkTextView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxui.menu.gallery.GoogleGallery;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Several fields (mBitmapList, mAudio, mTweetItem, mPosition) are scratch values overwritten per
 * call rather than kept per row, so each reader must refill them just before use, as getView and
 * the picture click handler do.
 */
public class CommentAdapter extends BaseAdapter {

    /**
     * Comments in display order; never null after construction or setmList, since both pass
     * through getNoNullList.
     */
    private List<CommentBean>       mList;
    /**
     * Holds one TweetItem per entry of mList at the same index, with that comment's voice clip and
     * play state; rebuilt whenever mList is replaced, which resets every state to READY.
     */
    private List<TweetItem>         mTweentList;
    private Context                 mContext;
    private ActivityListItemBean    mLastActivityBean;
    private CommentListBean         mMainComment;
    private boolean                 canReply;
    /**
     * Header view for position 0, inflated on the first request and returned for that position
     * every time afterwards, so the header fields below always point into this one view.
     */
    private View                    firstItem;
    /**
     * Number of rows before the first comment in this adapter: adapter position p shows mList
     * index p - 1.
     */
    private final int               SPCIFIC_NUM      = 1;
    /**
     * Used twice: as the row count when there are no comments (header plus placeholder), and as
     * the offset added to a comment index to get its position in mRlvList when locating on-screen
     * rows.
     */
    private final int               HEADER_NUM       = 2;
    /**
     * Sentinel returned by getStopViewPosition when no TweetItem holds the stopped clip.
     */
    private final int               INDEX_FLAG       = -1001;
    private RelativeLayout          rl_activity_comments_details;
    private TextView                tv_activity_comments_title;
    private ImageView               iv_activity_comments_details_image;
    private TextView                tv_activity_comments_time;
    private TextView                tv_activity_comments_loacation;
    private TextView                tv_activity_result;
    private TextView                tv_activity_attends_num;
    private TextView                tv_activity_comments_num;
    private TextView                tv_activity_opus_num;
    private RelativeLayout          rl_activity_attends_num;
    private RelativeLayout          rl_activity_opus_num;
    /**
     * The player callbacks dereference this to find visible rows, so it must be set through
     * setmRlvList before any clip plays.
     */
    private RefreshListView         mRlvList;
    /**
     * Output of initMedia: the image attachments of the comment last passed to it.
     */
    private List<FoxBitmap>         mBitmapList;
    /**
     * True until the header's one-time setup has run; setmList sets it back so the next header
     * bind redoes the title, time, place, cover and click handlers.
     */
    private boolean                 mFirstFlag       = true;
    private CommentAdapterBack      mCallBackListenner;
    private AppContext              mApplication;
    /**
     * Output of initMedia: the audio attachment of the comment last passed to it, or null.
     */
    private FoxAudio                mAudio;
    /**
     * Item chosen by the latest play-icon click; compared by reference with the player's bound
     * source in playAudioInstance.
     */
    private TweetItem               mTweetItem;
    /**
     * Comment index of the latest play-icon click. The prepare, start and pause callbacks update
     * this index, so they assume the player is reporting on the item clicked last.
     */
    private int                     mPosition;
    /**
     * Host used for avatar URLs; thumbnails and the cover use httpUtils.getHost() instead.
     */
    private String                  mHost;
    private HttpUtils               httpUtils;
    private BitmapManager           bitmapManager;
    private ImageSpanUtils          imageSpanUtils;

    /**
     * Requires an Activity whose application is an AppContext, because of the casts below. The
     * listener field is initialized before this body runs, so a non-null listener is registered
     * with the application at once. A null comment list becomes an empty one before the tweet list
     * is built from it.
     */
    public CommentAdapter(List<CommentBean> mList, Context mComtext, String host,
                          HttpUtils httpUtilsTemp, ActivityListItemBean lastActivityBean,
                          CommentListBean mainComment) {
        this.mList = getNoNullList(mList);
        this.mContext = mComtext;
        this.mLastActivityBean = lastActivityBean;
        this.mMainComment = mainComment;
        mTweentList = initTweentList(this.mList);
        mApplication = (AppContext) (((Activity) mComtext).getApplication());
        mApplication.bindPlayerListener(mMediaplayerListener);
        this.mHost = host;
        this.httpUtils = httpUtilsTemp;
        this.bitmapManager = AppContext.getInstance().getBitmapManager();
        // Passes the same medium emoticon dimension for both size arguments, and the emoticon tags
        // and names from EmotionUtils, for rendering emoticons in comment text and reply previews.
        imageSpanUtils = new ImageSpanUtils(mComtext, EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), mComtext.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium), mComtext.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium));
    }

    /**
     * Only read while binding rows, so a change shows once the rows are rebound, for example after
     * notifyDataSetChanged.
     */
    public void setCanReply(boolean canReply) {
        this.canReply = canReply;
    }

    /**
     * Replaces the comments and the header's source together. Every play state in the rebuilt
     * tweet list starts at READY, and mFirstFlag is reset so the header is set up again on its
     * next bind.
     */
    public void setmList(List<CommentBean> mList, ActivityListItemBean lastActivityBean) {
        this.mLastActivityBean = lastActivityBean;
        this.mList = getNoNullList(mList);
        mFirstFlag = true;
        mTweentList = initTweentList(this.mList);
    }

    private List<CommentBean> getNoNullList(List<CommentBean> list) {
        return list == null ? new ArrayList<CommentBean>() : list;
    }

    public void setmRlvList(RefreshListView mRlvList) {
        this.mRlvList = mRlvList;
    }

    /**
     * Splits an attachment list by type into the shared fields: "image" entries go, in order, into
     * a fresh mBitmapList, and an "audio" entry becomes mAudio, a later one replacing an earlier
     * one. Other types, including null, are ignored; a null or empty list leaves an empty
     * mBitmapList and a null mAudio. Example: [image A, audio B, image C] gives mBitmapList [A, C]
     * and mAudio built from B.
     */
    private void initMedia(List<FoxBitmap> list) {
        mBitmapList = new ArrayList<FoxBitmap>();
        mAudio = null;
        if (list != null && !list.isEmpty()) {
            String type = null;
            for (FoxBitmap fox : list) {
                type = fox.getType();
                if ("image".equals(type)) {
                    mBitmapList.add(fox);
                } else if ("audio".equals(type)) {
                    mAudio = ActivityConstant.toFoxAudio(fox);
                }
            }
        }
    }

    public MediaplayerListener<TweetItem> getmMediaplayerListener() {
        return mMediaplayerListener;
    }

    /**
     * Receives events from the application's player. Prepare, start and pause act on mPosition;
     * stop finds its row from the item passed in. Each first updates the stored MediaState, so
     * getView draws the right state when the row is next bound, and then changes the on-screen row
     * only if checkVisible says it is showing.
     */
    private MediaplayerListener<TweetItem> mMediaplayerListener = new MediaplayerListener<TweetItem>() {

                                                                    @Override
                                                                    public void onVoiceChanged() {
                                                                    }

                                                                    @Override
                                                                    public boolean onVoicePrepare() {
                                                                        mTweentList.get(mPosition).setVoiceState(MediaState.PREPARING);
                                                                        if (checkVisible(mPosition)) {
                                                                            // Converts a comment index to a child index of
                                                                            // mRlvList, whose children start at its first
                                                                            // visible position. Example: comment 3 with first
                                                                            // visible position 4 gives child 3 + 2 - 4 = 1.
                                                                            int screenPositon = mPosition + HEADER_NUM - mRlvList.getFirstVisiblePosition();
                                                                            View view = mRlvList.getChildAt(screenPositon);
                                                                            if (view != null) {
                                                                                ImageView iv_icon = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_icon);
                                                                                ImageView iv_play = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_animation);
                                                                                if (iv_icon != null) {
                                                                                    iv_icon.clearAnimation();
                                                                                    iv_icon.setImageResource(R.drawable.icon_media_loading_round_black);
                                                                                    Animation animCircle = AnimationUtils.loadAnimation(mContext, R.anim.circle);
                                                                                    iv_icon.startAnimation(animCircle);
                                                                                    // The waveform stops while the clip loads; the cast
                                                                                    // needs the animation view's background to be an
                                                                                    // AnimationDrawable, as getView also assumes.
                                                                                    AnimationDrawable animationDrawable = (AnimationDrawable) iv_play.getBackground();
                                                                                    animationDrawable.stop();
                                                                                }
                                                                            }
                                                                        }
                                                                        return true;
                                                                    }

                                                                    @Override
                                                                    public boolean onVoiceStart() {
                                                                        mTweentList.get(mPosition).setVoiceState(MediaState.PLAYING);
                                                                        if (checkVisible(mPosition)) {
                                                                            int screenPositon = mPosition + HEADER_NUM - mRlvList.getFirstVisiblePosition();
                                                                            View view = mRlvList.getChildAt(screenPositon);
                                                                            if (view != null) {
                                                                                ImageView iv_icon = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_icon);
                                                                                ImageView iv_play = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_animation);
                                                                                if (iv_icon != null) {
                                                                                    iv_icon.clearAnimation();
                                                                                    iv_icon.setImageResource(R.drawable.ic_tweet_voice_pause);
                                                                                    AnimationDrawable animationDrawable = (AnimationDrawable) iv_play.getBackground();
                                                                                    animationDrawable.start();
                                                                                    // Starts the waveform and then shows its first
                                                                                    // frame.
                                                                                    animationDrawable.selectDrawable(0);
                                                                                }
                                                                            }
                                                                        }
                                                                        return true;
                                                                    }

                                                                    @Override
                                                                    public void onVoiceStop(TweetItem t) {
                                                                        // The player passes back the item it stopped, which
                                                                        // need not be the one at mPosition if another clip
                                                                        // was clicked since, so the row is found by matching
                                                                        // its FoxAudio object by reference.
                                                                        int index = getStopViewPosition(t);
                                                                        // Nothing is changed when no current item holds that
                                                                        // clip.
                                                                        if (index != INDEX_FLAG) {
                                                                            mTweentList.get(index).setVoiceState(MediaState.READY);
                                                                            if (checkVisible(index)) {
                                                                                int screenPositon = index + HEADER_NUM - mRlvList.getFirstVisiblePosition();
                                                                                View view = mRlvList.getChildAt(screenPositon);
                                                                                if (view != null) {
                                                                                    ImageView iv_icon = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_icon);
                                                                                    ImageView iv_play = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_animation);
                                                                                    if (iv_icon != null) {
                                                                                        iv_icon.clearAnimation();
                                                                                        iv_icon.setImageResource(R.drawable.ic_tweet_voice_play);
                                                                                        AnimationDrawable animationDrawable = (AnimationDrawable) iv_play.getBackground();
                                                                                        // Stops and rewinds to the first frame, unlike
                                                                                        // onVoicePause, which leaves the waveform on its
                                                                                        // current frame.
                                                                                        animationDrawable.stop();
                                                                                        animationDrawable.selectDrawable(0);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onVoiceProgress(int progress) {
                                                                    }

                                                                    @Override
                                                                    public void onVoicePause() {
                                                                        mTweentList.get(mPosition).setVoiceState(MediaState.PAUSED);
                                                                        if (checkVisible(mPosition)) {
                                                                            int screenPositon = mPosition + HEADER_NUM - mRlvList.getFirstVisiblePosition();
                                                                            View view = mRlvList.getChildAt(screenPositon);
                                                                            if (view != null) {
                                                                                ImageView iv_icon = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_icon);
                                                                                ImageView iv_play = ViewHolderUtil.get(view, R.id.iv_comment_item_play_record_animation);
                                                                                if (iv_icon != null) {
                                                                                    iv_icon.clearAnimation();
                                                                                    iv_icon.setImageResource(R.drawable.ic_tweet_voice_play);
                                                                                    AnimationDrawable animationDrawable = (AnimationDrawable) iv_play.getBackground();
                                                                                    animationDrawable.stop();
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onVoiceStreamError() {
                                                                        // Shows a short error toast; the stored play states
                                                                        // are left as they are.
                                                                        FoxToast.showException(mContext, R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
                                                                    }
                                                                };

    /**
     * Builds one TweetItem per comment in the same order, so index i here matches mList index i.
     * Calls initMedia for each comment and keeps only its audio, so a comment without audio gets
     * an item with a null voice. As a side effect, mBitmapList and mAudio are left holding the
     * last comment's attachments.
     */
    private List<TweetItem> initTweentList(List<CommentBean> list) {
        List<TweetItem> tweetList = new ArrayList<TweetItem>();
        TweetItem item;
        for (CommentBean bean : list) {
            initMedia(bean.getAttachments());
            item = new TweetItem();
            item.setVoice(mAudio);
            item.setVoiceState(MediaState.READY);
            tweetList.add(item);
        }
        return tweetList;
    }

    /**
     * Returns the live list, so changes a caller makes are seen by getView and the player
     * callbacks.
     */
    public List<TweetItem> getmTweentList() {
        return mTweentList;
    }

    /**
     * Takes effect on the next header bind, since changeFirstItemUI reads the field each time.
     */
    public void setmMainComment(CommentListBean mMainComment) {
        this.mMainComment = mMainComment;
    }

    /**
     * Runs on every header bind: the one-time setup first, then the three counts, refreshed each
     * time so new totals from setmMainComment show. Each count sits above its label, e.g.
     * getAttends() of 12 gives 12, a CR LF break, then the attends string. With no main comment
     * the previous text stays.
     */
    private void changeFirstItemUI() {
        initOneTimeUI();
        if (mMainComment != null) {
            tv_activity_attends_num.setText(mMainComment.getAttends() + "\r\n" + mContext.getString(R.string.attends));
            tv_activity_comments_num.setText(mMainComment.getDiscuss() + "\r\n" + mContext.getString(R.string.discuss));
            tv_activity_opus_num.setText(mMainComment.getResults() + "\r\n" + mContext.getString(R.string.opus));
        }
    }

    /**
     * Sets the header's fixed content and click handlers once per data set. Needs a non-null
     * mLastActivityBean and the header fields already looked up by getView.
     */
    private void initOneTimeUI() {
        if (mFirstFlag) {// 一次性UI初始化
            tv_activity_comments_title.setText(mLastActivityBean.getTitle());
            // A start-to-end range is shown only when both ends exist; otherwise the text falls
            // back to DateUtils.getDate().
            if (mLastActivityBean.getStart() != null && mLastActivityBean.getEnd() != null) {
                tv_activity_comments_time.setText(mLastActivityBean.getStart() + mContext.getString(R.string.to) + mLastActivityBean.getEnd());
            } else {
                tv_activity_comments_time.setText(DateUtils.getDate());
            }
            tv_activity_comments_loacation.setText(mLastActivityBean.getLocation());
            FoxBitmap cover = mLastActivityBean.getCover();
            if (cover == null) {
                iv_activity_comments_details_image.setImageResource(R.drawable.activity_no_picture_thumb);
            } else if (cover.getId() == null && cover.getResPath() == null) {
                iv_activity_comments_details_image.setImageResource(R.drawable.activity_no_picture_thumb);
            } else {
                String thumbPictureUrl = Constants.buildThumbPictureUrl(httpUtils.getHost(), cover);
                bitmapManager.loadBitmap(thumbPictureUrl, cover.getFilePath(), cover.getFileName(), iv_activity_comments_details_image);
            }
            // The handler is attached even when the placeholder shows, so it repeats the cover
            // check and returns early if there is no picture. Otherwise it opens GalleryView with
            // a one-picture JSON list at index 0, passed as both the picture extra and the
            // original-picture extra.
            iv_activity_comments_details_image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    FoxBitmap fox = mLastActivityBean.getCover();
                    if (fox == null || (fox.getId() == null && fox.getResPath() == null)) {
                        return;
                    } else {
                        Gson gson = new Gson();
                        List<FoxBitmap> foxs = new ArrayList<FoxBitmap>();
                        foxs.add(fox);
                        String json = gson.toJson(foxs);
                        Intent intent = new Intent(mContext, GalleryView.class);
                        intent.putExtra("key_picture", json);
                        intent.putExtra("key_orgin_picture", json);
                        intent.putExtra("key_picture_index", 0);
                        mContext.startActivity(intent);
                    }
                }
            });
            // 参与人数
            rl_activity_attends_num.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The activity id is sent under the key "ativityId", which the receiving side
                    // must read exactly.
                    Intent intent = new Intent(mContext, AttendListActivity.class);
                    intent.putExtra("ativityId", mLastActivityBean.getId());
                    mContext.startActivity(intent);
                }
            });
            // 互动成果
            rl_activity_opus_num.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Header taps go out through the callback and are dropped when none is set;
                    // false marks this results-count tap, while the result button below passes
                    // true.
                    if (mCallBackListenner != null) {
                        mCallBackListenner.onOpusClick(false);
                    }
                }
            });
            // 活动详情
            rl_activity_comments_details.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (mCallBackListenner != null) {
                        mCallBackListenner.onIntoDetailClick();
                    }
                }
            });
            // 参与过，我要互动
            tv_activity_result.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCallBackListenner != null) {
                        mCallBackListenner.onOpusClick(true);
                    }

                }
            });
            // Cleared last, so the setup repeats only after setmList sets the flag again.
            mFirstFlag = false;
        }
    }

    @Override
    public int getCount() {
        // With no comments the list still has two rows, the header and the no-comment placeholder;
        // otherwise it has the header plus one row per comment. Example: 0 comments gives 2, 5
        // comments gives 6.
        return mList.size() == 0 ? HEADER_NUM : mList.size() + SPCIFIC_NUM;
    }

    @Override
    public Object getItem(int position) {
        // Removes the header offset for a comment row, e.g. position 1 gives mList index 0.
        return mList.get(position - SPCIFIC_NUM);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View converView, ViewGroup parent) {
        // Position 0 ignores converView and always returns the single header view.
        if (position == 0) {
            if (firstItem == null) {
                firstItem = View.inflate(mContext, R.layout.comment_adpter_first_item, null);
            }
            // The header fields are looked up again on every bind so that changeFirstItemUI writes
            // into the view being returned.
            rl_activity_comments_details = ViewHolderUtil.get(firstItem, R.id.rl_activity_comments_details);
            tv_activity_comments_title = ViewHolderUtil.get(firstItem, R.id.tv_activity_comments_title);
            iv_activity_comments_details_image = ViewHolderUtil.get(firstItem, R.id.iv_activity_comments_details_image);
            tv_activity_comments_time = ViewHolderUtil.get(firstItem, R.id.tv_activity_comments_time);
            tv_activity_comments_loacation = ViewHolderUtil.get(firstItem, R.id.tv_activity_comments_loacation);
            tv_activity_result = ViewHolderUtil.get(firstItem, R.id.tv_activity_result);
            tv_activity_attends_num = ViewHolderUtil.get(firstItem, R.id.tv_activity_attends_num);
            tv_activity_comments_num = ViewHolderUtil.get(firstItem, R.id.tv_activity_comments_num);
            tv_activity_opus_num = ViewHolderUtil.get(firstItem, R.id.tv_activity_opus_num);
            rl_activity_attends_num = ViewHolderUtil.get(firstItem, R.id.rl_activity_attends_num);
            rl_activity_opus_num = ViewHolderUtil.get(firstItem, R.id.rl_activity_opus_num);
            changeFirstItemUI();
            return firstItem;
        }
        // When the list is empty only position 1 reaches here, since getCount is 2 then; the
        // placeholder is inflated fresh on each call.
        if (mList.size() == 0) {
            View view = View.inflate(mContext, R.layout.item_no_content, null);
            TextView tvNo = ViewHolderUtil.get(view, R.id.tv_no_content);
            tvNo.setText(mContext.getString(R.string.no_comment_new));
            return view;
        }
        if (converView == null) {
            converView = View.inflate(mContext, R.layout.comment_item, null);
        }

        RelativeLayout rlMain = ViewHolderUtil.get(converView, R.id.rl_comment_item_main);
        if (rlMain == null) { // 复用的视图不是评论项时重新加载
            converView = View.inflate(mContext, R.layout.comment_item, null);
        }
        // Looked up again from the view now in use, so this is found even when the check above
        // replaced the view.
        RelativeLayout rlMain1 = ViewHolderUtil.get(converView, R.id.rl_comment_item_main);
        ImageView ivIcon = ViewHolderUtil.get(converView, R.id.iv_comment_item_icon);
        TextView tvName = ViewHolderUtil.get(converView, R.id.tv_comment_item_name);
        TextView tvTime = ViewHolderUtil.get(converView, R.id.tv_comment_item_time);
        LinkTextView tvContent = ViewHolderUtil.get(converView, R.id.ltv_comment_item_content);
        GoogleGallery ggPictures = ViewHolderUtil.get(converView, R.id.gg_comment_list_pictures);
        LinearLayout llTvReply = ViewHolderUtil.get(converView, R.id.ll_comment_item_reply);
        TextView tvReply = ViewHolderUtil.get(converView, R.id.tv_comment_item_reply);
        LinearLayout llReply = ViewHolderUtil.get(converView, R.id.ll_reply_panel);
        final RelativeLayout rlPlayRecord = ViewHolderUtil.get(converView, R.id.rl_comment_item_play_record_box);
        final ImageView ivRecordIcon = ViewHolderUtil.get(converView, R.id.iv_comment_item_play_record_icon);
        final ImageView ivRecordAnimation = ViewHolderUtil.get(converView, R.id.iv_comment_item_play_record_animation);
        final TextView tvRecodrLength = ViewHolderUtil.get(converView, R.id.tv_reply_main_play_record_length);
        // Comment index for this row; every handler below captures it instead of the adapter
        // position.
        final int listPosition = position - SPCIFIC_NUM;
        final CommentBean bean = mList.get(listPosition);
        tvName.setText(bean.getName());
        // dateline is in seconds and is scaled to milliseconds; the long literal makes the product
        // a long, e.g. 1,000,000 seconds gives 1,000,000,000 ms.
        tvTime.setText(DateUtils.getDateToStr(bean.getDateline() * 1000L));
        rlMain1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Row taps call the callback with no null check, so setCommentAdapterBackListenner
                // must be called before rows can be tapped.
                mCallBackListenner.onItemClick(listPosition);
            }
        });
        tvContent.setLinkText(imageSpanUtils, bean.getContent());
        // The shared long-click listener offers a copy popup; the plain click below forwards to
        // onItemClick like the row itself.
        tvContent.setOnLongClickListener(mCopyLongClickListener);
        tvContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mCallBackListenner.onItemClick(listPosition);
            }
        });
        // Refills the shared mAudio and mBitmapList from this comment. The voice and picture
        // sections below read them, so nothing in between may call initMedia for another comment.
        initMedia(bean.getAttachments());
        if (mAudio == null) {
            rlPlayRecord.setVisibility(View.GONE);
        } else {
            rlPlayRecord.setVisibility(View.VISIBLE);
            tvRecodrLength.setText(DateUtils.formatTimeLong(Long.valueOf(mAudio.getDuration()), Calendar.MINUTE));
            // The state comes from the tweet list rather than the player, so a recycled row shows
            // what the player callbacks last stored for this comment.
            MediaState state = mTweentList.get(listPosition).getVoiceState();
            switch (state) {
            case READY:
                ivRecordIcon.clearAnimation();
                ivRecordIcon.setImageResource(R.drawable.ic_tweet_voice_play);
                AnimationDrawable animationDrawable = (AnimationDrawable) ivRecordAnimation.getBackground();
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
                break;
            // A spinning loader on the icon and the waveform resting on its first frame, as
            // onVoicePrepare sets for a visible row.
            case PREPARING:
                ivRecordIcon.setImageResource(R.drawable.icon_media_loading_round_black);
                Animation animCircle = AnimationUtils.loadAnimation(mContext, R.anim.circle);
                ivRecordIcon.startAnimation(animCircle);
                AnimationDrawable play = (AnimationDrawable) ivRecordAnimation.getBackground();
                play.stop();
                play.selectDrawable(0);
                break;
            case PLAYING:
                ivRecordIcon.clearAnimation();
                ivRecordIcon.setImageResource(R.drawable.ic_tweet_voice_pause);
                AnimationDrawable playing = (AnimationDrawable) ivRecordAnimation.getBackground();
                playing.start();
                break;
            case PAUSED:
                ivRecordIcon.clearAnimation();
                ivRecordIcon.setImageResource(R.drawable.ic_tweet_voice_play);
                AnimationDrawable notPlay = (AnimationDrawable) ivRecordAnimation.getBackground();
                notPlay.stop();
                break;
            default:
                break;
            }
            // mTweetItem and mPosition change only here, on click, so the player callbacks that
            // use mPosition refer to the row clicked last.
            ivRecordIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mTweetItem = mTweentList.get(listPosition);
                    // The item's own voice is checked; if it is null a file-not-found toast shows
                    // and nothing is played.
                    if (mTweetItem.getVoice() == null) {
                        FoxToast.showToast(mContext, mContext.getString(R.string.ex_file_file_not_found), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        mPosition = listPosition;
                        playAudioInstance();
                    }
                }
            });
        }
        final long uid = bean.getUid();
        final String name = bean.getName();
        // The avatar URL is built from mHost and the uid, and the uid string is passed to the
        // loader in two further arguments.
        String url = Constants.buildLoadAvatarUrl(mHost, uid + "");
        bitmapManager.loadAvatarBitmap(mContext, url, uid + "", uid + "", ivIcon);
        // 点击头像
        ivIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the author's page with the uid and name captured at bind time.
                Intent intent = new Intent();
                intent.putExtra("key_user_center_id", uid + "");
                intent.putExtra(SignatureActivity.NAME, name);

                intent.setClass(mContext, SignatureActivity.class);
                mContext.startActivity(intent);
            }
        });
        List<BriefReplyBean> comments = bean.getComments();
        // The number shown is getCommentCount(), which may exceed the previews shown; a null reply
        // list shows 0 and hides the panel.
        long commentCount = bean.getCommentCount();
        if (comments != null) {
            int size = comments.size();
            tvReply.setText(commentCount + "");
            llReply.setVisibility(View.VISIBLE);
            // Shows at most three previews and needs llReply to have at least three FleafTextView
            // children. Example: 5 replies fill children 0 to 2; 1 reply fills child 0 and the
            // loop below hides children 1 and 2.
            int length = size < 3 ? size : 3;
            for (int i = 0; i < length; i++) {
                String str = null;
                FleafTextView childText = (FleafTextView) llReply.getChildAt(i);
                childText.setVisibility(View.VISIBLE);
                BriefReplyBean replyBean = comments.get(i);
                String replyContent = replyBean.getContent();
                // Without a reply target the preview uses the two-argument format (author, text);
                // with one it uses the three-argument format (author, target, text).
                if (StringUtils.isEmpty(replyBean.getReplyName())) {
                    str = String.format(mContext.getString(R.string.item_tweet_content), replyBean.getName(), replyContent);
                } else {
                    str = String.format(mContext.getString(R.string.item_tweet_comment_reply_content_user), replyBean.getName(), replyBean.getReplyName(), replyContent);
                }
                // Emoticon tags in the formatted preview are rendered through imageSpanUtils.
                imageSpanUtils.setImgTextView(childText, str);
            }
            if (length < 3) {
                for (int i = length; i < 3; i++) {
                    FleafTextView childText = (FleafTextView) llReply.getChildAt(i);
                    childText.setVisibility(View.GONE);
                }
            }
        } else {
            tvReply.setText("0");
            llReply.setVisibility(View.GONE);
        }
        // mBitmapList holds this comment's images here, from the initMedia call above.
        if (mBitmapList == null || mBitmapList.isEmpty()) {
            ggPictures.setVisibility(View.GONE);
        } else {
            ggPictures.setVisibility(View.VISIBLE);
            // Every gallery child gets a click handler, and children past the image count are
            // hidden. Example: 4 children and 2 images show children 0 and 1 and hide 2 and 3.
            for (int i = 0; i < ggPictures.getChildCount(); i++) {
                ImageView view = (ImageView) ggPictures.getChildAt(i);
                view.setScaleType(ScaleType.CENTER_CROP);
                final int pictureIndex = i;
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Rebuilds mBitmapList from this comment's attachments at click time,
                        // because later binds of other rows overwrite the shared list; without it
                        // the gallery could open another comment's pictures.
                        initMedia(bean.getAttachments());
                        Gson gson = new Gson();
                        String json = gson.toJson(mBitmapList);
                        Intent intent = new Intent(mContext, GalleryView.class);
                        intent.putExtra("key_picture", json);
                        intent.putExtra("key_orgin_picture", json);
                        // Index of the tapped thumbnail, so the gallery opens on that picture.
                        intent.putExtra("key_picture_index", pictureIndex);
                        mContext.startActivity(intent);
                    }
                });
                if (i < mBitmapList.size()) {
                    view.setVisibility(View.VISIBLE);
                    FoxBitmap foxBitmap = mBitmapList.get(i);
                    String buildThumbPictureUrl = Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap);
                    bitmapManager.loadBitmap(buildThumbPictureUrl, foxBitmap.getFilePath(), foxBitmap.getFileName(), view);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
        // Comment id captured for the reply callback; the reply id sent from here is always 0.
        final long moduleId = bean.getId();
        // The reply button is hidden when replies are off, but its handler is attached either way.
        if (canReply) {
            llTvReply.setVisibility(View.VISIBLE);
        } else {
            llTvReply.setVisibility(View.GONE);
        }
        llTvReply.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 回复
                mCallBackListenner.onReplyClick(listPosition, moduleId, 0);
            }
        });

        return converView;
    }

    /**
     * Toggles playback on the application's player. If it is playing the clicked item, or has no
     * bound source, it pauses. If it is playing another item, it rebinds to the clicked one and
     * plays. If it is not playing, it binds and plays. Items are compared by reference.
     */
    private void playAudioInstance() {
        if (getMediaPlayerInstance().isPlaying()) {
            if (getMediaPlayerInstance().getBindedAudioSource() == null || (getMediaPlayerInstance().getBindedAudioSource() == mTweetItem)) {
                getMediaPlayerInstance().pause();
            } else {
                getMediaPlayerInstance().bindAudioSource(mTweetItem);
                getMediaPlayerInstance().play();
            }
        } else {
            getMediaPlayerInstance().bindAudioSource(mTweetItem);
            getMediaPlayerInstance().play();
        }
    }

    /**
     * Fetched from the application on each use rather than kept in a field.
     */
    private FleafMediaPlayer<TweetItem> getMediaPlayerInstance() {
        return mApplication.getOpenMediaPlayer();
    }

    /**
     * True when the comment's list-view position, index + HEADER_NUM, lies within the visible
     * range, ends included. Example: first visible 3 and last visible 8 accept indexes 1 to 6.
     */
    private boolean checkVisible(int index) {
        if (index + HEADER_NUM > mRlvList.getLastVisiblePosition() || index + HEADER_NUM < mRlvList.getFirstVisiblePosition()) {
            return false;
        }
        return true;
    }

    /**
     * Linear search by FoxAudio reference, returning the first matching index or INDEX_FLAG; equal
     * but distinct FoxAudio objects do not match.
     */
    private int getStopViewPosition(TweetItem t) {
        FoxAudio lastAudio = t.getVoice();
        FoxAudio audio = null;
        int index = INDEX_FLAG;
        for (int i = 0; i < mTweentList.size(); i++) {
            audio = mTweentList.get(i).getVoice();
            if (audio == lastAudio) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * There is a single callback slot; a later call replaces the earlier listener.
     */
    public void setCommentAdapterBackListenner(CommentAdapterBack callBackListenner) {
        this.mCallBackListenner = callBackListenner;
    }

    public interface CommentAdapterBack {

        public void onItemClick(int position);

        /**
         * position is the comment index and mId the comment's id; reId is a reply id, which this
         * adapter always passes as 0.
         */
        public void onReplyClick(int position, long mId, long reId);

        public void onOpusClick(boolean isJoin); // 互动成果 参与过 当前为成果为true

        public void onIntoDetailClick();
    }

    /**
     * One listener is shared by every comment text view. Returning true consumes the long press,
     * so the view's click handler does not also fire.
     */
    private OnLongClickListener mCopyLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(final View tv) {
            final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(mContext, tv);
            copyPopuWindow.setTvOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the text produced by imageSpanUtils from the pressed view, with false
                    // as the second argument, and then closes the popup.
                    clipboardManager.setText(imageSpanUtils.getImageSpan((TextView) tv, false));
                    copyPopuWindow.dismiss();
                }
            });
            copyPopuWindow.show();
            return true;
        }
    };
}
