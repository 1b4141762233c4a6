/*
 * Fetches the album list by passing every param straight to findAlbumList, then parses the JSON
 * into AlbumModel objects with AlbumJsonBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.AlbumJsonBuilder;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.model.AlbumModel;

import java.util.List;

public class FindAlbumTask extends BaseTask<String, List<AlbumModel>> {

	public FindAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected List<AlbumModel> doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		 List<AlbumModel> list = null;
		   try {
			   String result = service.findAlbumList(mContext,params);
			   JsonBuilder<List<AlbumModel>> builder = new AlbumJsonBuilder();
			   list = builder.build(result);
		   } catch (AlbumConnectException e){
			   // On a connection failure the exception is published and null is returned, so
			   // callers must handle a null list rather than an empty one.
			   publishProgress(e);
		   }
		   return list;
	}

}
