/*
 * Requests class names for a code from the album API in the background and builds a ClassList from
 * the JSON reply with ClassListBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ClassListBuilder;
import cn.com.belterix.clover.album.model.ClassList;

/**
 * 
 * <p>Title: GetClassNamesTask</p>
 * <p>Description: 班级名称相关信息请求</p>
 */
public class GetClassNamesTask extends BaseTask<String, ClassList> {
	
	public GetClassNamesTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected ClassList doInBackground(String... params) {
		AlbumApi albumApi = new AlbumApiImpl();
		ClassList classList = null;
		try {
			// The whole params array is forwarded, so the caller decides how many values the
			// request receives.
			String strJson = albumApi.getClassNamesByCode(mContext, params);
			ClassListBuilder builder = new ClassListBuilder();
			classList = builder.build(strJson);
		} catch (AlbumConnectException e) {
			// On a connection failure the exception is reported and classList stays null.
			publishProgress(e);
		}
		return classList;
	}

}
