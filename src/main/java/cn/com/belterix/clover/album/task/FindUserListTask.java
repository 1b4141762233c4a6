/*
 * Fetches a user list by forwarding all params to findUserList and builds LikeUser objects from
 * the response with UserBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.UserBuilder;
import cn.com.belterix.clover.entity.LikeUser;

import java.util.List;

public class FindUserListTask extends BaseTask<String, List<LikeUser>> {

	public FindUserListTask(Context context) {
		super(context);
	}

	@Override
	protected List<LikeUser> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		List<LikeUser> list = null;
		try {
			String response = service.findUserList(mContext,params);
			list = new UserBuilder().build(response);
		} catch (AlbumConnectException e) {
			// If the call fails, the exception is published and null is returned instead of a
			// list.
			publishProgress(e);
		}
		return list;
	}

}
