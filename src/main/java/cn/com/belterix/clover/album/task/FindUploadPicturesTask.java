/*
 * Uploads picture files with an id and a description through findUploadPictures and parses the
 * reply into an UploadPicturesModle.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.UploadPicturesBuilder;
import cn.com.belterix.clover.album.model.UploadPicturesModle;

import java.io.File;
import java.util.List;

public class FindUploadPicturesTask extends BaseTask<Object,UploadPicturesModle> {

	public FindUploadPicturesTask(Context context) {
		super(context);
	}

	@Override
	protected UploadPicturesModle doInBackground(Object... params) {
		 AlbumApi service = new AlbumApiImpl();
		 UploadPicturesModle modle = null;
		   try {
			   // Params are untyped. params[0] and params[1] are turned into strings with
			   // toString, so a null there throws NullPointerException, and params[2] is cast
			   // unchecked to List<File>.
			   String result = service.findUploadPictures(mContext,params[0].toString(),params[1].toString(),(List<File>)params[2]);
			   UploadPicturesBuilder builder = new UploadPicturesBuilder();
			   modle = builder.build(result);
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return modle;
	}

}
