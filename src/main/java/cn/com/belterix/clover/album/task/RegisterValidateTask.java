/*
 * Picks validateMobile or validateUsername on AlbumApiImpl by params[0] and turns the JSON answer
 * into a Result with ResultBuilder; a connection failure is published and gives null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.ResultBuilder;
import cn.com.belterix.clover.entity.Result;

/**
 * Asks the server whether an account name is still free. params[0] is the check,
 * "validate_mobile" or else a user name check; params[1] the mobile number or user name.
 * A successful Result means the account is free.
 */
public class RegisterValidateTask extends BaseTask<String, Result> {
	/**
	 * Compared by equals with params[0]; any other value, including null, selects the user name
	 * check.
	 */
	private static final String VALIDATE_MOBILE = "validate_mobile";

	public RegisterValidateTask(Context context) {
		super(context);
	}

	@Override
	protected Result doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		Result result = null;
		try {
			String json;
			if (VALIDATE_MOBILE.equals(params[0])) {
				json = service.validateMobile(mContext, params[1]);
			} else {
				json = service.validateUsername(mContext, params[1]);
			}
			result = new ResultBuilder().build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		// Null when the request failed, so callers check for null before reading success.
		return result;
	}
}
