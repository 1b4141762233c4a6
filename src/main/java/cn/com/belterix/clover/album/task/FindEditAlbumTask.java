/*
 * Updates the album named by params[0] with the name, description and power in params[1] to
 * params[3] through findEditAlbum.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.DeletePicturesJsonBuilder;
import cn.com.belterix.clover.album.model.DeletePicturesModle;

public class FindEditAlbumTask extends BaseTask<String, DeletePicturesModle> {

	public FindEditAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected DeletePicturesModle doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		   DeletePicturesModle modle = null;
		   try {
			   String result = service.findEditAlbum(mContext,params[0],params[1],params[2],params[3]);
			   DeletePicturesJsonBuilder builder = new DeletePicturesJsonBuilder();
			   // The reply is read with DeletePicturesJsonBuilder into a DeletePicturesModle. A
			   // failed call returns null after the exception is published.
			   modle = builder.build(result);
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return modle;
	}

}
