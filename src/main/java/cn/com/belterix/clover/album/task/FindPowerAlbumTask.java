/*
 * Fetches the album list from findPowerAlbumList, which takes only the context, so the task never
 * reads its params. The JSON is parsed by AlbumJsonBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.AlbumJsonBuilder;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.model.AlbumModel;

import com.google.gson.Gson;

import java.util.List;

public class FindPowerAlbumTask extends BaseTask<String, List<AlbumModel>> {
	Gson gson = new Gson();
	
	public FindPowerAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected List<AlbumModel> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		List<AlbumModel> list = null;
		try {
			String result = service.findPowerAlbumList(mContext);
			JsonBuilder<List<AlbumModel>> builder = new AlbumJsonBuilder();
			list = builder.build(result);
		} catch (AlbumConnectException e) {
			// A connection failure publishes the exception and returns null.
			publishProgress(e);
		}
		return list;
	}
}
