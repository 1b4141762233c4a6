/*
 * Builds a TweetComment from the signed-in host, the words and the optional answered comment in
 * doInBackground, sends it through the tweetCommentService bean, and on a true result adds it to
 * the tweet's two comment lists in onPostExecute. The fields item and comment carry the tweet and
 * the sent comment from the background step to onPostExecute, so one task instance serves one
 * comment.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.TweetCommentItem;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.tweet.entity.TweetComment;
import cn.com.belterix.tweet.service.TweetCommentService;

import com.cysano.foxutils.data.StringUtils;

import java.util.Date;

/**
 * Publishes a comment of the signed-in user. params: the words, the TweetItem commented on and
 * the comment answered (null for a comment on the tweet). Once the server has it, the comment is
 * put first on the tweet and the feed's cache is written; false when there are no words.
 */
public class PubCommentTask extends BaseTask<Object, Boolean> {

	private TweetItem item;
	private TweetComment comment;

	public PubCommentTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// params[0] and params[1] are required; item is kept even for blank words, but
		// onPostExecute reads it only after a true result.
		String words = (String) params[0];
		item = (TweetItem) params[1];
		if (StringUtils.isBlank(words)) {
			return false;
		}
		ContactItem host = AppContext.getInstance().getHost();
		String server = AppContext.getInstance().getHttpUtils().getHost();
		comment = new TweetComment();
		comment.setTweetId(item.getId());
		// The avatar address is built from the HTTP host and the user's id, not read from the
		// host's profile.
		comment.setPublisher(host.getId(), host.getName(),
				Constants.buildLoadAvatarUrl(server, host.getId()));
		comment.setContent(words);
		comment.setReplyTo(params.length > 2 ? (TweetComment) params[2] : null);
		comment.setCreateDate(new Date());
		TweetCommentService service = (TweetCommentService) BeanFactoryProxy
				.getBean("tweetCommentService");
		try {
			service.publishComment(host.getId(), comment, mContext);
		} catch (Exception e) {
			// A failed send is published as an AlbumConnectException and gives null, which
			// onPostExecute treats like false, so the tweet is left unchanged.
			publishProgress(new AlbumConnectException(e.getMessage(), e));
			return null;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (Boolean.TRUE.equals(result)) {
			// on the main thread, where the feed reads the tweet's lists
			item.getComments().add(0, comment);
			item.getTweetCommentItems().add(0, new TweetCommentItem(comment));
			item.setCommentsCount(item.getCommentsCount() + 1);
			if ("type_square".equals(item.getDataType())) {
				AppContext.getInstance().flushSquareCache(item);
			} else {
				AppContext.getInstance().flushTweetCache();
			}
		}
		super.onPostExecute(result);
	}
}
