/*
 * Fetches join-class data from the album API for the first two parameters and parses the JSON
 * reply into a list of JoinClassModel through JoinClassJsonBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JoinClassJsonBuilder;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.model.JoinClassModel;

import java.util.List;

public class JoinGetClassTask extends BaseTask<String, List<JoinClassModel>> {

	public JoinGetClassTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<JoinClassModel> doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		// The builder is held through the JsonBuilder interface, so another list parser can
		// replace it here.
		JsonBuilder<List<JoinClassModel>> builder = new JoinClassJsonBuilder();
		List<JoinClassModel> result = null;
		try {
			String strJson = albumApi.getJoinClassString(mContext, params[0], params[1]);
			result = builder.build(strJson);
		} catch (AlbumConnectException e) {
			// Connection failures go to publishProgress, and the list stays null rather than
			// empty.
			publishProgress(e);
		}
		return result;
	}

}
