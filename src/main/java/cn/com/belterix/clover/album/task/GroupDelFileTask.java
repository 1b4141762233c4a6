/*
 * Asks the album API to delete a file from a group and parses the JSON reply into
 * GroupDeleteNoticeModel with Gson.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.GroupDeleteNoticeModel;

import com.google.gson.Gson;

public class GroupDelFileTask extends BaseTask<String, GroupDeleteNoticeModel> {

	public GroupDelFileTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupDeleteNoticeModel doInBackground(String... params) {
		AlbumApi albumApiImpl = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupDeleteNoticeModel groupDeleteNoticeModel = null;
		try {
			// Uses the first three String parameters by position; a shorter array throws and is
			// reported by the catch.
			String strJson = albumApiImpl.groupDelFile(mContext, params[0], params[1], params[2]);
			groupDeleteNoticeModel = gson.fromJson(strJson, GroupDeleteNoticeModel.class);
		}catch(Exception e){
			// Any exception, including a JSON parsing error, is reported as an
			// AlbumConnectException with its message, and null is returned.
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return groupDeleteNoticeModel;
	}

}
