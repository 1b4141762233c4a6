/*
 * Calls AlbumApiImpl.registerAccout, parses the answer into a ContactDTO and, only on success,
 * runs login, which signs in through ContactServiceImpl, makes the contact the AppContext host,
 * stores an Account row and sets it as the default account. An unsuccessful or null DTO is
 * returned untouched; every caught exception is published as an AlbumConnectException and gives
 * null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.manager.chat.ContactServiceImpl;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.lechat.core.exception.ContactLoginException;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;

/**
 * Registers an account and, when the server accepts it, logs in with it so the following screens
 * (completing the profile) have a host. params: role ("student" or "parent"), account, password
 * and, optionally, an invite code.
 * A failed login after a successful registration is published and gives no result.
 */
public class RegistAccountTask extends BaseTask<String, ContactDTO> {

	public RegistAccountTask(Context context) {
		super(context);
	}

	@Override
	protected ContactDTO doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		// Account and password are read before the try, so params must hold at least role, account
		// and password.
		String account = params[1];
		String password = params[2];
		try {
			String inviteCode = params.length > 3 ? params[3] : null;
			// Only the exact role "parent" sets the parent flag; any other value, such as
			// "student", registers as not parent.
			String json = service.registerAccout(mContext, "parent".equals(params[0]), account, password, inviteCode);
			ContactDTO dto = new Gson().fromJson(json, ContactDTO.class);
			// Short-circuit: login runs only when dto is non-null and successful.
			if (dto != null && dto.isSuccess() && !login(account, password)) {
				publishProgress(new AlbumConnectException(
						mContext.getString(R.string.album_regist_login_failed)));
				return null;
			}
			return dto;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		} catch (JsonParseException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		} catch (ContactLoginException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		}
		return null;
	}

	/**
	 * Returns false when the login yields no contact, leaving the host unchanged; a
	 * ContactLoginException goes up to doInBackground.
	 */
	private boolean login(String username, String password) throws ContactLoginException {
		Contact contact = new ContactServiceImpl().login(username, password, mContext);
		if (contact == null) {
			return false;
		}
		AppContext app = AppContext.getInstance();
		ContactItem host = new ContactItem(contact);
		host.setUserName(contact.getUserName());
		// The host is set before the account is stored, so it is in place even if saving fails.
		app.setHost(host);
		Account account = new Account();
		account.setUserId(host.getId());
		account.setPassword(password);
		account.setPhotoJson(host.getAvatarBmpJson());
		account.setUsername(username);
		account.setName(host.getName());
		account.setRole(host.getType());
		// owenerId takes the host's own id, the same value as userId.
		account.setOwenerId(host.getId());
		// isDirector and isEcampus are stored as 1 or 0.
		account.setDirector(host.isDirector() ? 1 : 0);
		account.setSchoolId(host.getSchoolId());
		account.setStatus(host.getStatus());
		account.setEcampus(host.isEcampus() ? 1 : 0);
		account.setClassId(host.getClassId());
		account.setApps(contact.getApps());
		try {
			DbManager.getCloverDbUtils(mContext).save(account);
		} catch (DbException e) {
			// The account row is only a local cache of the login; the login itself stands.
			android.util.Log.w("RegistAccountTask", "account not saved", e);
		}
		app.setDefaultAccount(AppContext.getSharedPreferenceUtils(), account);
		return true;
	}
}
