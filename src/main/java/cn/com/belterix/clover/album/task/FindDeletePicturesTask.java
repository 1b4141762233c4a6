/*
 * Deletes pictures from an album. params[0] is the album id and params[1] the picture ids as one
 * string, and both go to findDeletePictures.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.DeletePicturesJsonBuilder;
import cn.com.belterix.clover.album.model.DeletePicturesModle;

public class FindDeletePicturesTask extends BaseTask<String,DeletePicturesModle> {

	public FindDeletePicturesTask(Context context) {
		super(context);
	}

	@Override
	protected DeletePicturesModle doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		   DeletePicturesModle modle = null;
		   try {
			   String result = service.findDeletePictures(mContext,params[0],params[1]);
			   DeletePicturesJsonBuilder builder = new DeletePicturesJsonBuilder();
			   // The reply is parsed into a DeletePicturesModle. An AlbumConnectException leaves
			   // the result null and is passed to publishProgress.
			   modle = builder.build(result);
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return modle;
	}

}
