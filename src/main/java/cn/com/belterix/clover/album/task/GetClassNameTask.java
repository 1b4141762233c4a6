/*
 * Sends the given parameters to the album API's class-name-by-code request and parses the JSON
 * reply into a Result with ResultBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.entity.Result;

/**
 * 
 * <p>Title: GetClassNameTask</p>
 */
public class GetClassNameTask extends BaseTask<String, Result> {

	public GetClassNameTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Result doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		// Left null when the request throws AlbumConnectException; the exception goes to
		// publishProgress instead, so a null result means the call failed.
		Result result = null;
		try {
			String strJson = albumApi.getClassNameByCode(mContext, params);
			ResultBuilder builder = new ResultBuilder();
			result = builder.build(strJson);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return result;
	}

}
