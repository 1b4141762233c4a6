/*
 * Fetches join-grade data from the album API for the first two parameters and parses the JSON
 * reply into a list of JoinGradeModel through JoinGradeJsonBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JoinGradeJsonBuilder;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.model.JoinGradeModel;

import java.util.List;

public class JoinGetGradeTask extends BaseTask<String, List<JoinGradeModel>> {

	public JoinGetGradeTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<JoinGradeModel> doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		// Typed as JsonBuilder, so any parser that produces the same list type fits here.
		JsonBuilder<List<JoinGradeModel>> builder = new JoinGradeJsonBuilder();
		List<JoinGradeModel> result = null;
		try {
			String strJson = albumApi.getJoinGradeString(mContext, params[0], params[1]);
			result = builder.build(strJson);
		} catch (AlbumConnectException e) {
			// On a connection failure the exception is reported, and callers receive null, not an
			// empty list.
			publishProgress(e);
		}
		return result;
	}

}
