/*
 * Asks the album API to delete a group album and parses the JSON reply into GroupDeleteNoticeModel
 * with Gson.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.GroupDeleteNoticeModel;

import com.google.gson.Gson;

public class GroupDelAlbumTask extends BaseTask<Long, GroupDeleteNoticeModel> {

	public GroupDelAlbumTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupDeleteNoticeModel doInBackground(Long... params) {
		AlbumApi albumApiImpl = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupDeleteNoticeModel groupDeleteNoticeModel = null;
		try {
			// Uses the first three Long parameters by position; a shorter array throws and is
			// reported by the catch.
			String strJson = albumApiImpl.groupDeleteAlbum(mContext, params[0], params[1], params[2]);
			groupDeleteNoticeModel = gson.fromJson(strJson, GroupDeleteNoticeModel.class);
		}catch(Exception e){
			// Network, index and parsing errors are all rewrapped as AlbumConnectException with
			// only the message, and the task returns null.
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return groupDeleteNoticeModel;
	}

}
