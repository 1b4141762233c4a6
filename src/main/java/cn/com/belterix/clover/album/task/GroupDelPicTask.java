/*
 * Asks the album API to delete pictures from a group and parses the JSON reply into
 * GroupDeleteNoticeModel with Gson.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.GroupDeleteNoticeModel;

import com.google.gson.Gson;

public class GroupDelPicTask extends BaseTask<String, GroupDeleteNoticeModel> {

	public GroupDelPicTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupDeleteNoticeModel doInBackground(String... params) {
		AlbumApi albumApiImpl = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupDeleteNoticeModel groupDeleteNoticeModel = null;
		try {
			// Uses the first four String parameters by position; a shorter array throws and the
			// catch reports it.
			String strJson = albumApiImpl.groupDelPictures(mContext, params[0], params[1], params[2], params[3]);
			groupDeleteNoticeModel = gson.fromJson(strJson, GroupDeleteNoticeModel.class);
		}catch(Exception e){
			// Network, index and parsing errors all become an AlbumConnectException carrying only
			// the message, leaving the result null.
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return groupDeleteNoticeModel;
	}

}
