/*
 * Asks the album API to join a class by a code and turns the JSON reply into a JoinClassResult
 * through JoinClassBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JoinClassBuilder;
import cn.com.belterix.clover.entity.JoinClassResult;

/**
 * 
 * <p>Title: JoinClassByCodeTask</p>
 */
public class JoinClassByCodeTask extends BaseTask<String, JoinClassResult> {

	public JoinClassByCodeTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected JoinClassResult doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		JoinClassResult joinClassResult = null;
		try {
			// Only params[0] is sent; any further parameters are ignored.
			String strJson = albumApi.JoinClassByCode(mContext,params[0]);
			joinClassResult = new JoinClassBuilder().build(strJson);
		} catch (AlbumConnectException e) {
			// A connection failure is reported through publishProgress and leaves the result null.
			publishProgress(e);
		}
		return joinClassResult;
	}

}
