/*
 * Sends the params to AlbumApiImpl.refreshVoteResult, parses the JSON answer into a VoteBean with
 * Gson and returns it only when it reports success; every failure ends in null after one published
 * AlbumConnectException.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.entity.VoteBean;
import cn.com.belterix.tweet.exception.TweetException;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Loads the current results of a vote (AlbumApi.refreshVoteResult). params: the vote id. A failure
 * is published with its cause (the HTTP error, or a TweetException with the server's text).
 */
public class RefreshVoteTask extends BaseTask<String, VoteBean> {

	public RefreshVoteTask(Context context) {
		super(context);
	}

	@Override
	protected VoteBean doInBackground(String... params) {
		try {
			String json = new AlbumApiImpl().refreshVoteResult(mContext, params);
			VoteBean bean = new Gson().fromJson(json, VoteBean.class);
			// Gson gives null for an empty answer; an unsuccessful bean is turned into an error
			// carrying its msg.
			if (bean == null || !bean.isSuccess()) {
				String msg = bean == null ? "empty answer" : bean.getMsg();
				publishProgress(new AlbumConnectException(msg, new TweetException(msg)));
				return null;
			}
			return bean;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		} catch (JsonParseException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		}
		return null;
	}
}
