/*
 * Loads the host user's contact groups, either straight from the server or from the local database
 * with the server as a fallback. Server replies are parsed by role and saved under the user id, so
 * later local loads find them. Failures are reported through publishProgress as
 * AlbumConnectException.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ConversionContact;
import cn.com.belterix.clover.utils.DBContactsHelper;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;

import java.util.List;

public class LoadContactsTask extends BaseTask<Boolean, List<ContactGroup>>{

	DbUtils db;
	AppContext appContext = AppContext.getInstance();
	/**
	 * The host's id is captured once, at construction; contacts are read and saved under it.
	 */
	String uid;
	
	public LoadContactsTask(Context mContext) {
		super(mContext);
		this.db = DbManager.getCloverDbUtils(mContext);
		this.uid = appContext.getHost().getId();
	}
	
	private List<ContactGroup> loadContactsFromNet() throws HttpException{
		AlbumApiImpl albumApiImpl = new AlbumApiImpl();
		String contactsJson = albumApiImpl.loadContacts(mContext);
		// An empty answer parses to null: no groups, which the task reports as no data.
		if (StringUtils.isBlank(contactsJson)) {
			return null;
		}
		Gson gson = new Gson();
		List<ContactGroup> result = null;
		// The reply's shape depends on the host's role; a host who is none of teacher, parent or
		// student gets null, and nothing is saved.
		if (appContext.getHost().isTeacher()) {
			result = gson.fromJson(contactsJson, ConversionContact.TeacherContact.class).getExGroups();
		} else if (appContext.getHost().isParent()) {
			result = gson.fromJson(contactsJson, ConversionContact.ParentContact.class).getExGroups();
		} else if (appContext.getHost().isStudent()) {
			result = gson.fromJson(contactsJson,ConversionContact.StudentContact.class).getExGroups();
		}
		if(result!=null)
			DBContactsHelper.getInstance().save(db, result, uid);
		return result;
	}

	@Override
	protected List<ContactGroup> doInBackground(Boolean... params) {
		List<ContactGroup> result = null;
		// True forces a server load; false, or a null params array, reads the database first.
		if(params != null && params[0]){
			try {
				result = loadContactsFromNet();
			} catch (HttpException e) {
				publishProgress(new AlbumConnectException(e.getMessage()));
			}
		}else{
			try {
				result = DBContactsHelper.getInstance().findAll(db, uid);
				// A null or empty local list falls back to the server, which also fills the
				// database for next time.
				if (CollectionUtils.isEmpty(result)) {
					result = loadContactsFromNet();
				}
			} catch (Exception e) {
				publishProgress(new AlbumConnectException(e.getMessage()));
			}
		}
		return result;
	}
}
