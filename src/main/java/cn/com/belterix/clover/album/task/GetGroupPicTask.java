/*
 * Requests the picture list of a group album from the album API and maps the JSON reply onto
 * GroupAlbumModel with Gson.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.GroupAlbumModel;

import com.google.gson.Gson;

/**
 * 
 * <p>Title: GetGroupPicTask</p>
 * <p>Description: 请求群相册下数据列表</p>
 */
public class GetGroupPicTask extends BaseTask<Long, GroupAlbumModel> {

	public GetGroupPicTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupAlbumModel doInBackground(Long... params) {
		AlbumApi albumApiImpl = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupAlbumModel groupAlbumModel = null;
		try {
			// Needs at least five Long parameters, taken by position; a shorter array throws, and
			// the catch reports that.
			String strJson = albumApiImpl.getGroupPic(mContext, params[0], params[1], params[2], params[3], params[4]);
			groupAlbumModel = gson.fromJson(strJson, GroupAlbumModel.class);
		}catch(Exception e){
			// Network, index and JSON parsing errors all end up here, are rewrapped as
			// AlbumConnectException with only the message kept, and leave the result null.
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return groupAlbumModel;
	}

}
