/*
 * Fetches a group album from the album API and maps the JSON reply onto GroupAlbumModel with Gson.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.GroupAlbumModel;

import com.google.gson.Gson;

public class GetGroupAlbumTask extends BaseTask<Long, GroupAlbumModel> {

	public GetGroupAlbumTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupAlbumModel doInBackground(Long... params) {
		AlbumApi albumApiImpl = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupAlbumModel groupAlbumModel = null;
		try {
			// Needs at least four Long parameters; a shorter array throws, and the catch below
			// reports that as a failure.
			String strJson = albumApiImpl.getGroupAlbum(mContext, params[0], params[1], params[2], params[3]);
			groupAlbumModel = gson.fromJson(strJson, GroupAlbumModel.class);
		}catch(Exception e){
			// Any exception, whether a network, index or JSON parsing error, is wrapped as an
			// AlbumConnectException carrying only its message, and the task returns null.
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return groupAlbumModel;
	}

}
