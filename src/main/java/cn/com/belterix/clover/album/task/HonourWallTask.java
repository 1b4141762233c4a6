/*
 * Loads honour-wall data from the album API with all the given parameters and builds a
 * HonourWallModle from the JSON with HonourWallBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.HonourWallBuilder;
import cn.com.belterix.clover.album.model.HonourWallModle;

public class HonourWallTask extends BaseTask<String, HonourWallModle> {

	public HonourWallTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected HonourWallModle doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		// Only AlbumConnectException is caught; it goes to publishProgress, and the task then
		// returns null.
		HonourWallModle modle = null;
		try {
			String strJson = albumApi.findHonour(mContext, params);
			HonourWallBuilder builder = new HonourWallBuilder();
			 modle = builder.build(strJson);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return modle;
	}

}
