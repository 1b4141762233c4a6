/*
 * Deletes the class album whose id is in params[0] and returns the raw response string. On
 * AlbumConnectException the error goes to publishProgress and the result is null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;

public class DeleteClassAlbumTask extends BaseTask<String, String> {

	public DeleteClassAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected String doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		 String result = null;
		   try {
			   result = service.deleteClassAlbum(mContext,params[0]);
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return result;
	}

}
