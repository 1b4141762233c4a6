/*
 * Uploads pictures to a group through the album API's groupUpPicture call and parses the JSON
 * reply into GroupNoticePubModel with Gson.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.GroupNoticePubModel;

import com.google.gson.Gson;

import java.util.List;

public class GroupAlbumTask extends BaseTask<Object, GroupNoticePubModel> {

	public GroupAlbumTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupNoticePubModel doInBackground(Object... params) {
		AlbumApi albumApiImpl = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupNoticePubModel groupNoticePubModel = null;
		try {
			// Parameters are positional: indexes 0 to 4 must be Strings and index 5 a List, and
			// the last argument is always passed as null. A wrong type throws ClassCastException,
			// which the catch reports like a network error.
			String strJson = albumApiImpl.groupUpPicture(mContext, (String) params[0], (String) params[1], (String) params[2],
					(String) params[3], (String) params[4], (List) params[5],
					null);
			groupNoticePubModel = gson.fromJson(strJson, GroupNoticePubModel.class);
		}catch(Exception e){
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		return groupNoticePubModel;
	}

}
