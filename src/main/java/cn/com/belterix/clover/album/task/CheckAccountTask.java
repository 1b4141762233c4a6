/*
 * Logs a user in with the given username and password and stores the returned contact as the app's
 * default account. When the settings say the splash should switch for the contact's latest loading
 * time, it also fetches a new splash image. The Boolean result is false only when the login error
 * message equals the localized invalid-credentials string. Success, a null contact and every other
 * failure return true, and non-credential errors go to publishProgress.
 */
package cn.com.belterix.clover.album.task;

import android.app.Activity;
import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.manager.chat.ContactServiceImpl;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.lechat.core.exception.ContactLoginException;
import cn.com.belterix.lechat.core.service.ContactService;

import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

public class CheckAccountTask extends BaseTask<String, Boolean> {
	private ContactService contactService;
	private String username;
	private String password;
	private SettingManager setting;
	public CheckAccountTask(Context context) {
		super(context);
		contactService = new ContactServiceImpl();
		setting = AppContext.getInstance().getSettingManager();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Expects at least two params, username then password. They are kept in fields because
		// convertToAccount copies them into the account.
		username = params[0];
		password = params[1];
		
		SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
		AppContext app = AppContext.getInstance();
		Contact contact = null;
		
		try {
			contact = contactService.login(username, password, mContext);
			if (contact == null) {
				// A null contact cancels the task and returns true without storing any account.
				cancel (true);
				return true;
			}
			
			app.setDefaultAccount(prefer , convertToAccount(contact));
			
			long latestTime = contact.getLoadingLatestTime();
			if (setting.isSwitchSplash(latestTime)) {
				AlbumApi service = new AlbumApiImpl();
				String schoolId = app.getHost().getSchoolId();
				// mContext must be an Activity here, or these casts throw ClassCastException.
				String width = String.valueOf(PhoneUtils.getWindowWidth((Activity) mContext));
				String height = String.valueOf(PhoneUtils.getWindowHeight((Activity) mContext));
				// Its boolean result is ignored. An AlbumConnectException from it is published
				// below after the account is already saved.
				service.getSplashImage(mContext, schoolId, width, height, String.valueOf(latestTime));
			}
			
		}catch (ContactLoginException e) {
			if (mContext.getString(R.string.ex_login_failed_username_or_password_invalide).equals(e.getMessage())) {
				return false;
			}else {
				publishProgress(new AlbumConnectException(e.getMessage()));
			}
		}catch (AlbumConnectException e){
            publishProgress(e);
		}
		return true;
	}
	
	private Account convertToAccount (Contact contact) {
		Account account = new Account();
		account.setUserId(contact.getId());
		account.setPassword(password);
		account.setPhotoJson(contact.getAvatarBmpJson());
		account.setUsername(username);
		account.setName(contact.getName());
		account.setRole(contact.getType());
		account.setOwenerId(contact.getId());
		// The director and ecampus booleans are stored as 1 or 0. User id and owner id both take
		// the contact id.
		account.setDirector(contact.isDirector()?1:0);
		account.setSchoolId(contact.getSchoolId());
		account.setStatus(contact.getStatus());
		account.setEcampus(contact.isEcampus() ? 1 : 0);
		account.setClassId(contact.getClassId());
		account.setApps(contact.getApps());
		return account;
	}
}
