/*
 * Loads a user's classes, with params[0] as the uid and params[1] as the role, and parses the
 * response with ClassJsonBuilder.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ClassJsonBuilder;
import cn.com.belterix.clover.album.model.ClassModel;

import java.util.ArrayList;
import java.util.List;

public class FindClassesTask extends BaseTask<String, List<ClassModel>> {

	public FindClassesTask(Context context) {
		super(context);
	}

	@Override
	protected List<ClassModel> doInBackground(String... params) {
		 AlbumApi service = new AlbumApiImpl();
		   // The list starts empty, so a connection failure returns an empty list rather than null
		   // after the exception is published.
		   List<ClassModel> list = new ArrayList<ClassModel>();
		   try {
			   ClassJsonBuilder builder = new ClassJsonBuilder();
			   String result = service.findClassesByUid(mContext,params[0],params[1]);
			   list.addAll(builder.build(result));
		   } catch (AlbumConnectException e){
			   publishProgress(e);
		   }
		   return list;
	}
}
