/*
 * Sends login, contact lookup and add-friend calls through the HttpUtils that AppContext holds,
 * and reads every JSON answer with one Gson. login must succeed first: it stores the session token
 * in the static HttpUtils.token and writes the account's feature flags to shared preferences for
 * later screens. Other reads go through fromJson, which turns empty or malformed answers into
 * HttpException; login uses parse, which turns them into null.
 */
package cn.com.belterix.clover.manager.chat;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.lechat.core.entity.Receivers;
import cn.com.belterix.lechat.core.exception.ContactLoginException;
import cn.com.belterix.lechat.core.service.ContactService;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in and contacts over the server's services/lexin API. Calls other than login carry the
 * token that login put into HttpUtils.token.
 */
public class ContactServiceImpl implements ContactService {

	private static final String LOGIN = "services/lexin/account/login";
	private static final String CONTACTS = "services/lexin/contacts";
	private static final String CODE_INVALID_CREDENTIALS = "invalid_credentials";

	private final Gson gson = new Gson();

	private static HttpUtils http() {
		return AppContext.getInstance().getHttpUtils();
	}

	/** The head of every answer, and what login adds to it. */
	private static class Answer {
		/**
		 * Gson leaves missing booleans false, so an answer without success counts as a refusal,
		 * and a login answer without a flag turns that feature off.
		 */
		boolean success;
		String code;
		String msg;
		String message;
		String token;
		Contact user;
		/** Whether this account may create classes (the home pages' "create a class" link). */
		boolean createClass;
		/** Whether course lists come wrapped in an object (LoadWeikTask). */
		boolean newStructCourse;
		/** The plus menu: whether essays, words and pictures may be published, and school notices. */
		boolean publishEssay;
		boolean schoolNotice;
		/** Whether the school uses the app for notices alone, and which chats may be answered then. */
		boolean noticeVersion;
		boolean personReply;
		boolean groupReply;

		/**
		 * Prefers message over msg, so the server may use either key for its text.
		 */
		String text() {
			return message != null ? message : msg;
		}
	}

	@Override
	public Contact login(String username, String password, Context context)
			throws ContactLoginException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password", password);
		String body;
		try {
			body = http().httpPostForString(context, http().getHost() + LOGIN, params, null);
		} catch (HttpException e) {
			// Login reports this as null rather than throwing, so the caller can tell a lost
			// connection from a refusal.
			if (e.getStatusCode() < 0) {
				// no answer at all
				return null;
			}
			// An error status may still carry a JSON answer; its text is shown when present, else
			// the exception's own message, e.g. a refused status with {"msg":"locked"} throws with
			// "locked".
			Answer refusal = parse(e.getBody());
			throw new ContactLoginException(refusal != null && refusal.text() != null
					? refusal.text() : e.getMessage());
		}
		// An empty or unreadable body yields null here, and login returns null as for a lost
		// connection.
		Answer answer = parse(body);
		if (answer == null) {
			return null;
		}
		if (!answer.success) {
			// Only the invalid_credentials code gets the local wrong-password text; any other
			// refusal shows the server's text, or the generic refused text if there is none.
			if (CODE_INVALID_CREDENTIALS.equals(answer.code)) {
				throw new ContactLoginException(context.getString(
						R.string.ex_login_failed_username_or_password_invalide));
			}
			throw new ContactLoginException(answer.text() != null ? answer.text()
					: context.getString(R.string.ex_login_failed_refused));
		}
		// A success without a user id is treated as no answer and nothing is stored, so token and
		// preferences keep whatever an earlier sign-in left.
		if (answer.user == null || answer.user.getId() == null) {
			return null;
		}
		// Set before the flags and the host user, so every call after login returns carries the
		// new token.
		HttpUtils.token = answer.token;
		// Each flag is written on every login, so a flag the server leaves out becomes false
		// instead of keeping an old value.
		AppContext.getSharedPreferenceUtils().put("key_createClass", answer.createClass);
		AppContext.getSharedPreferenceUtils().put("key_new_struct_course", answer.newStructCourse);
		AppContext.getSharedPreferenceUtils().put("key_publish_essay", answer.publishEssay);
		AppContext.getSharedPreferenceUtils().put("key_school_notice", answer.schoolNotice);
		AppContext.getSharedPreferenceUtils().put("key_notice_version", answer.noticeVersion);
		AppContext.getSharedPreferenceUtils().put("key_person_reply", answer.personReply);
		AppContext.getSharedPreferenceUtils().put("key_group_reply", answer.groupReply);
		// the signed-in user, also for a sign-in at the start (CheckAccountTask)
		AppContext.getInstance().setHost(new ContactItem(answer.user));
		return answer.user;
	}

	private Answer parse(String body) {
		try {
			return gson.fromJson(body, Answer.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	@Override
	public Receivers loadContacts(String type, Context context) throws HttpException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		String body = http().httpGetForString(context,
				HttpUtils.formatUrl(http().getHost() + CONTACTS, params));
		return fromJson(body, Receivers.class);
	}

	@Override
	public void addContact(String type, Contact contact, Context context) throws HttpException {
		addContacts(type, Collections.singletonList(contact), context);
	}

	/** Makes the contacts friends of the signed-in user; a refusal throws with the server's text. */
	@Override
	public void addContacts(String type, List<Contact> contacts, Context context)
			throws HttpException {
		// Joins the ids with commas and no trailing one: ids 7 and 9 give "7,9"; an empty list
		// sends an empty ids value.
		StringBuilder ids = new StringBuilder();
		for (Contact contact : contacts) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(contact.getId());
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("ids", ids.toString());
		String body = http().httpPostForString(context, http().getHost() + CONTACTS + "/add",
				params, null);
		// fromJson never returns null, so success can be read without a check.
		Answer answer = fromJson(body, Answer.class);
		if (!answer.success) {
			throw new HttpException(answer.text());
		}
	}

	/** Users whose field named by clause (userName, mobile, email, name, classId, id) is value. */
	@Override
	public List<Contact> listContactsBy(String clause, String value, Context context)
			throws HttpException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clause", clause);
		params.put("value", value);
		return getContacts(context, CONTACTS + "/search", params);
	}

	/** type "parent": the user's parents; "child": the user's children; "all": both. */
	@Override
	public List<Contact> loadRelativeContacts(String type, Context context) throws HttpException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		return getContacts(context, CONTACTS + "/relative", params);
	}

	private List<Contact> getContacts(Context context, String path, Map<String, Object> params)
			throws HttpException {
		String body = http().httpGetForString(context,
				HttpUtils.formatUrl(http().getHost() + path, params));
		// The anonymous TypeToken subclass keeps the element type, which Gson needs to build
		// Contact objects rather than maps.
		List<Contact> list = fromJson(body, new TypeToken<List<Contact>>() {
		}.getType());
		return list == null ? new ArrayList<Contact>() : list;
	}

	private <T> T fromJson(String body, java.lang.reflect.Type type) throws HttpException {
		try {
			// Gson returns null for an empty body or a literal null; that becomes "empty answer",
			// so callers never get null.
			T result = gson.fromJson(body, type);
			if (result == null) {
				throw new HttpException("empty answer");
			}
			return result;
		} catch (JsonParseException e) {
			// Wraps the parse error so callers handle bad JSON and transport failures with the
			// same catch.
			throw new HttpException(e);
		}
	}
}
