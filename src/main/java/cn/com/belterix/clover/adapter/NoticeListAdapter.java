/*
 * Binds notice items (TweetItem) into rows showing the sender, a notice-type icon, a title with a
 * read mark, an excerpt, the publish date, a read count and a receipt button. Tapping the read
 * count opens either a per-class list or the notice detail screen, depending on whether the item
 * has a notice id. Tapping the receipt button stores the item in curTweetItem and runs a
 * background task that sends the receipt and parses the reply. On success the shared listener
 * marks that item receipted and redraws; otherwise a toast is shown.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.SuccessMessageModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.manager.tweet.TweetServiceImpl;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.NoticeClassList;
import cn.com.belterix.clover.view.TweetNoticeView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.service.TweetService;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.google.gson.Gson;

public class NoticeListAdapter extends ArrayListAdapter<TweetItem> {

    /**
     * Caches row views in the convert view's tag, so recycled rows skip findViewById.
     */
    static class ContentHolder {
        ImageView readTag;//未读标志
        TextView tvOwenerName;
        TextView tvFunction;
        TextView tvPublishDate;
        TextView tvWords;
        TextView tvReadcount;
        ImageView imageViewType;
        View container;
        Button btnReceipt;
    }
    public interface OnTweetActionListener{
        void onPauseButtonClicked(TweetItem tweetItem, int index);
        void onPlayButtonClicked(TweetItem tweetItem, int index);
        void onStartPlayButtonClicked(TweetItem tweetItem, int index);
        void onLinkButtonClicked(Attachment attachment);
        void onFileButtonClicked(Attachment attachment);
    }

    /**
     * Value 2 is tested as "read" for readStatus and is also written to receiptStatus once a
     * receipt succeeds. getView treats any receipt status other than 0 and 1 as already receipted.
     */
    private static final int HAS_READ = 2;
    private Activity context = null;
    private TweetService tweetService = null;
    private ImageSpanUtils imageSpanUtils = null;
    /**
     * The item whose receipt button was tapped last. The single shared task listener updates this
     * item, so it is set right before each receipt request.
     */
    private TweetItem curTweetItem;

    private BaseTask<String, SuccessMessageModel> receipTask;
    /**
     * One listener instance serves every receipt task this adapter starts.
     */
    private BaseTask.TaskListener<SuccessMessageModel> receipTaskListener = new BaseTask.TaskListener<SuccessMessageModel>() {

        @Override
        public void onSucess(SuccessMessageModel result) {
            // On success the item's receipt status becomes 2, and the redraw turns its button into
            // the disabled receipted state. A reply flagged unsuccessful shows the same failure
            // toast as a connection error.
            if ( result.isSuccess() ) {
                curTweetItem.setReceiptStatus(HAS_READ);
                notifyDataSetChanged();
            } else {
                FoxToast.showException(mContext , R.string.receipt_fail, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            FoxToast.showException(mContext , R.string.receipt_fail, Toast.LENGTH_SHORT);
        }

    };


    /**
     * Keeps the Activity for color lookups; ImageSpanUtils later renders each excerpt into the
     * words TextView.
     */
    public NoticeListAdapter(Activity context) {
        super(context);
        this.context = context;
        imageSpanUtils = new ImageSpanUtils(context, null,null,30,30);
        init();
    }

    private void init() {
        tweetService = new TweetServiceImpl();
        mContext.getResources().getString(R.string.view_tweet_readcount);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContentHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notice_list,null);
            holder = new ContentHolder();
            holder.tvOwenerName = (TextView) convertView.findViewById(R.id.item_tweet_username);
            holder.tvFunction = (TextView) convertView.findViewById(R.id.item_tweet_function);
            holder.tvPublishDate = (TextView) convertView.findViewById(R.id.item_tweet_publish_date);
            holder.tvWords = (TextView) convertView.findViewById(R.id.item_tweet_words);
            holder.tvReadcount = (TextView) convertView.findViewById(R.id.tv_readcount);
            holder.readTag = (ImageView) convertView.findViewById(R.id.imageview_read);
            holder.container = convertView.findViewById(R.id.backgroud);
            holder.imageViewType = (ImageView) convertView.findViewById(R.id.notice_type);
            holder.btnReceipt = (Button) convertView.findViewById(R.id.recept_button);
            convertView.setTag(holder);
        }else {
            holder = (ContentHolder) convertView.getTag();
        }

        final TweetItem tweetItem = mList.get(position);

        // Every " 说" in the owner name is removed. replaceAll treats its first argument as a
        // regex, which here matches only that literal text.
        String userName = tweetItem.getOwenerName().replaceAll(" 说", "");
        holder.tvOwenerName.setText(userName);
        // Only the exact type "school" gets the school icon; any other value, null included, shows
        // the class icon.
        if ("school".equals(tweetItem.getType()))
            holder.imageViewType.setImageResource(R.drawable.notice_school);
        else
            holder.imageViewType.setImageResource(R.drawable.notice_class);
        // Titles are shortened with cutString to a limit of 10, and the read/unread icon is set
        // only for items that have a title.
        if (!StringUtils.isEmpty(tweetItem.getTitle())) {
            holder.tvFunction.setVisibility(View.VISIBLE);
            holder.tvFunction.setText(StringUtils.cutString(tweetItem.getTitle(), 10));
            if (tweetItem.getReadStatus() == HAS_READ) {
                holder.readTag.setImageResource(R.drawable.notice_read);
            } else {
                holder.readTag.setImageResource(R.drawable.notice_unread);
            }
        } else {
            // A recycled row drops the title and read icon of the notice it showed before.
            holder.tvFunction.setVisibility(View.GONE);
            holder.readTag.setImageDrawable(null);
        }
        // Unsent notices show their date in red and hide the read count. Sent ones restore the
        // normal color and the count, which recycled rows need.
        if (!tweetItem.isHasSent()) {
            holder.tvPublishDate.setTextColor(Color.RED);
            holder.tvReadcount.setVisibility(View.GONE);
        } else {
            holder.tvReadcount.setVisibility(View.VISIBLE);
            holder.tvPublishDate.setTextColor(context.getResources().getColor(R.color.brief));
        }
        // The excerpt is cut with a limit of 120 before imageSpanUtils sets it.
        if (StringUtils.isEmpty(tweetItem.getWords())) {
            holder.tvWords.setVisibility(View.GONE);
        } else {
            imageSpanUtils.setImgTextView(holder.tvWords, StringUtils.cutString(tweetItem.getWords(), 120));
            holder.tvWords.setVisibility(View.VISIBLE);
        }
        // The button is hidden first, so a recycled row never keeps another item's button. The
        // branches below show it only when the item's uid differs from the logged-in host id.
        // Status 1 gives an active green button, 0 gives none, and any other value gives a
        // disabled gray receipted button.
        holder.btnReceipt.setVisibility(View.GONE);
        if ( tweetItem.getReceiptStatus() == 1) {
            holder.btnReceipt.setTag(position);
            if (!tweetItem.getUid().equals(AppContext.getInstance().getHost().getId())) {
                holder.btnReceipt.setVisibility(View.VISIBLE);
                holder.btnReceipt.setEnabled(true);
                holder.btnReceipt.setText(R.string.notice_send_receipt);
                holder.btnReceipt.setBackgroundResource(R.color.green);
                // The tapped item is captured before the request, so the shared listener knows
                // which item to mark.
                holder.btnReceipt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        curTweetItem = tweetItem;
                        receiptNotice(tweetItem.getId());

                    }
                });
            }
        } else if ( tweetItem.getReceiptStatus() != 0) {
            if (!tweetItem.getUid().equals(AppContext.getInstance().getHost().getId())) {

                holder.btnReceipt.setVisibility(View.VISIBLE);
                holder.btnReceipt.setEnabled(false);
                holder.btnReceipt.setText(R.string.notice_receipted);
                holder.btnReceipt.setOnClickListener(null);
                holder.btnReceipt.setBackgroundResource(R.color.gray_light);
            }
        }
        int readCount = tweetItem.getReadCount();
        holder.tvReadcount.setText(readCount+"");
        // Items without a notice id open NoticeClassList with the tweet id under the keys "id" and
        // "uid". Others open TweetNoticeView with the notice id under "NOTICEID" and "UID". The
        // key spellings differ per screen and must match what each one reads.
        holder.tvReadcount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( StringUtils.isEmpty(tweetItem.getNoticeId()) ) {
                    goNoticeClassView(tweetItem.getId(), tweetItem.getUid());
                } else {
                    goNoticeView(tweetItem.getNoticeId(), tweetItem.getUid());
                }
            }
        });
        // getCreateDate must be non-null; its milliseconds are formatted by
        // DateUtils.getDateToStr.
        String dateStr = DateUtils.getDateToStr(tweetItem.getCreateDate().getTime());
        holder.tvPublishDate.setText(dateStr);
        return convertView;
    }

    private void goNoticeView(String id, String uid) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("NOTICEID", id);
        b.putString("UID", uid);
        intent.putExtras(b);
        intent.setClass(mContext, TweetNoticeView.class);
        mContext.startActivity(intent);
    }

    private void goNoticeClassView(String id, String uid) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("uid", uid);
        intent.putExtras(b);
        intent.setClass(mContext, NoticeClassList.class);
        mContext.startActivity(intent);
    }

    /**
     * Each tap creates a new task and replaces the reference in receipTask. The listener is
     * attached before execute, so the result reaches it.
     */
    private void receiptNotice(final String id) {

        receipTask  = new BaseTask<String, SuccessMessageModel>(mContext) {

            @Override
            protected SuccessMessageModel doInBackground(String... params) {
                SuccessMessageModel model = null;
                String result = null;
                try {
                    // Sends the logged-in host id and the notice id; the JSON reply is parsed
                    // below.
                    result = tweetService.receiptNotification(AppContext.getInstance().getHost().getId() , params[0], mContext);
                    // Any exception while calling or parsing is printed and null is returned,
                    // which the task hands to the listener's onFailed.
                    model = new Gson().fromJson(result, SuccessMessageModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return model;
            }

        };
        receipTask.setTaskListener(receipTaskListener);
        receipTask.execute(id);
    }


}
