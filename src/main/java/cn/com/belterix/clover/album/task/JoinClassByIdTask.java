/*
 * Asks the album API to join a class by id and returns the raw reply string without parsing it.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;

public class JoinClassByIdTask extends BaseTask<String, String> {

	public JoinClassByIdTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected String doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		String joinClassResult = null;
		try {
			// Takes the first two parameters; on failure the result stays null after
			// publishProgress.
			joinClassResult = albumApi.JoinClassById(mContext,params[0],params[1]);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return joinClassResult;
	}

}
