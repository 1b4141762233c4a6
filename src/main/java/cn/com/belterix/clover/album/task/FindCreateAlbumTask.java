/*
 * Creates an album through findCreatAlbum and parses the reply into a CreateAlbumModel. If the
 * call fails, null is returned and the exception goes to publishProgress.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.CreateAlbumJsonBuilder;
import cn.com.belterix.clover.album.model.CreateAlbumModel;

public class FindCreateAlbumTask extends BaseTask<String, CreateAlbumModel> {

	public FindCreateAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected CreateAlbumModel doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		 CreateAlbumModel modle = null;
		   try {
			   // Needs four params in order: class id, name, description and power.
			   String result = service.findCreatAlbum(mContext,params[0],params[1],params[2],params[3]);
			   CreateAlbumJsonBuilder builder = new CreateAlbumJsonBuilder();
			   modle = builder.build(result);
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return modle;
	}

}
