/*
 * Fetches a user's live information from the album API in the background and turns the JSON reply
 * into a UserLive through UserLiveBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.UserLiveBuilder;
import cn.com.belterix.clover.entity.UserLive;

public class FindUserLiveTask extends BaseTask<String, UserLive> {

	public FindUserLiveTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected UserLive doInBackground(String... params) {
		// Stays null when the request throws AlbumConnectException, which goes to publishProgress,
		// so a null return means the call failed.
		UserLive userLive = null;
		AlbumApiImpl albumApiImpl = new AlbumApiImpl();
		try {
			String strJson = albumApiImpl.findUserLiveInfos(mContext, params);
			UserLiveBuilder builder = new UserLiveBuilder();
			userLive = builder.build(strJson);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return userLive;
	}

}
