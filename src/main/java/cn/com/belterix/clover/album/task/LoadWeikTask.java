/*
 * Loads items from the album API and turns them into TweetWeiKeDTO entries, reading one of two
 * reply shapes chosen by an app-wide flag.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.manager.dto.TweetWeiKeDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * <p>Title: LoadWeikTask</p>
 */
public class LoadWeikTask extends BaseTask<String, ArrayList<TweetWeiKeDTO>> {

	public LoadWeikTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected ArrayList<TweetWeiKeDTO> doInBackground(String... params) {
		
		AlbumApi albumApi = new AlbumApiImpl();
		try 
		{
			String result = albumApi.loadTaWeiKeItems(mContext, params);
			if(result != null)
			{
				JSONArray array;
				// With the flag set, the items sit in a "list" array inside an object; otherwise
				// the whole reply is the array.
				if(AppContext.getInstance().isNewStructCourse()){
					JSONObject jo = new JSONObject(result);
					if(jo.has("list")){
						array = jo.optJSONArray("list");
						if(array!=null&&array.length()>0){
							return TweetWeiKeDTO.getData(array.toString());
						}
					}
				}else{
					array = new JSONArray(result);
					if(array!=null&&array.length()>0){
						return TweetWeiKeDTO.getData(array.toString());
					}
				}
			}
		} catch (Exception e)
		{
			publishProgress(new AlbumConnectException(e.getMessage()));
		}
		// A null reply, a missing or empty array and any failure all end here, so callers get an
		// empty list, never null.
		return new ArrayList<TweetWeiKeDTO>();
	}

}
