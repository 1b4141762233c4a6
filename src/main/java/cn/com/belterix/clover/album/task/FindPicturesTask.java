/*
 * Loads one page of an album's pictures and parses them into PicturesModle objects.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.PicturesJsonBuilder;
import cn.com.belterix.clover.album.model.PicturesModle;

import java.util.List;

public class FindPicturesTask extends BaseTask<String, List<PicturesModle>> {

	public FindPicturesTask(Context context) {
		super(context);
	}

	@Override
	protected List<PicturesModle> doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		 List<PicturesModle> list = null;
		   try {
			   PicturesJsonBuilder builder = new PicturesJsonBuilder();
			   // Params are the album id, then ps and pi, in the order findPictures takes them. On
			   // AlbumConnectException the list stays null.
			   String result = service.findPictures(mContext,params[0],params[1],params[2]);
			   list = builder.build(result);
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return list;
	}

}
