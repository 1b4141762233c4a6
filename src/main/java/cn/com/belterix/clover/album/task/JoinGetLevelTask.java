/*
 * Fetches join-level data from the album API for a single parameter and parses the JSON reply into
 * a list of JoinLevelModel through JoinLevelJsonBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JoinLevelJsonBuilder;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.model.JoinLevelModel;

import java.util.List;

/**
 * 
 * <p>Title: JoinGetLevelTask</p>
 */
public class JoinGetLevelTask extends BaseTask<String, List<JoinLevelModel>> {

	public JoinGetLevelTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<JoinLevelModel> doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		// Typed as JsonBuilder, so a different parser that produces the same list type can replace
		// this one.
		JsonBuilder<List<JoinLevelModel>> builder = new JoinLevelJsonBuilder();
		List<JoinLevelModel> result = null;
		try {
			// Only params[0] is sent; extra parameters are ignored.
			String strJson = albumApi.getJoinLevelString(mContext, params[0]);
			result = builder.build(strJson);
		} catch (AlbumConnectException e) {
			// A connection failure is reported, and callers receive null instead of an empty list.
			publishProgress(e);
		}
		return result;
	}

}
