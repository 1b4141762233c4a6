package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.VoteBean;
import cn.com.belterix.tweet.exception.TweetException;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the current results of a vote. params: the vote id. A failure is published with its cause
 * (the HTTP error, or a TweetException with the server's text).
 */
public class RefreshVoteTask extends BaseTask<String, VoteBean> {

	public RefreshVoteTask(Context context) {
		super(context);
	}

	@Override
	protected VoteBean doInBackground(String... params) {
		HttpUtils http = AppContext.getInstance().getHttpUtils();
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("uid", AppContext.getInstance().getHost().getId());
		try {
			String json = http.httpGetForString(mContext, HttpUtils.formatUrl(http.getHost()
					+ "services/lexin/vote/" + params[0], query));
			VoteBean bean = new Gson().fromJson(json, VoteBean.class);
			if (bean == null || !bean.isSuccess()) {
				String msg = bean == null ? "empty answer" : bean.getMsg();
				publishProgress(new AlbumConnectException(msg, new TweetException(msg)));
				return null;
			}
			return bean;
		} catch (HttpException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		} catch (JsonParseException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		}
		return null;
	}
}
