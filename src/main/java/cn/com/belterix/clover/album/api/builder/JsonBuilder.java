/*
 * Base of the answer parsers: each subclass fixes T, and its build calls either buildObject, which
 * maps the whole answer onto one class, or buildList, which maps each element of an array. Both
 * helpers share one Gson and turn parse errors into AlbumConnectException through badAnswer.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a server answer into a model. Answers are JSON objects {"success", "msg", ...}; lists come
 * under "list" (a bare array is read as the list too). A blank answer gives null (an empty list for
 * lists); an answer that is not JSON throws AlbumConnectException.
 */
public abstract class JsonBuilder<T> {
	/**
	 * One instance per builder, shared by buildObject and buildList. It is protected and not
	 * final, so a subclass may replace it.
	 */
	protected Gson gson = new Gson();

	public abstract T build(String json) throws AlbumConnectException;

	protected <E> E buildObject(String json, Class<E> type) throws AlbumConnectException {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			throw badAnswer(e);
		}
	}

	/**
	 * Example: {"success":true,"list":[{..},{..}]} gives two items and [{..}] gives one.
	 * {"success":false,"msg":".."}, a "list" that is not an array, or a bare number all give an
	 * empty list without throwing.
	 */
	protected <E> List<E> buildList(String json, Class<E> type) throws AlbumConnectException {
		List<E> list = new ArrayList<E>();
		if (StringUtils.isBlank(json)) {
			return list;
		}
		try {
			JsonElement root = JsonParser.parseString(json);
			JsonArray array = null;
			if (root.isJsonArray()) {
				array = root.getAsJsonArray();
			} else if (root.isJsonObject()) {
				JsonElement inner = root.getAsJsonObject().get("list");
				if (inner != null && inner.isJsonArray()) {
					array = inner.getAsJsonArray();
				}
			}
			if (array != null) {
				for (JsonElement item : array) {
					list.add(gson.fromJson(item, type));
				}
			}
		} catch (JsonParseException e) {
			throw badAnswer(e);
		} catch (IllegalStateException e) {
			throw badAnswer(e);
		}
		return list;
	}

	/**
	 * The message comes from the album_bad_answer resource, read through the AppContext singleton;
	 * the parse error is kept as the cause.
	 */
	private static AlbumConnectException badAnswer(Exception e) {
		return new AlbumConnectException(AppContext.getInstance().getString(R.string.album_bad_answer), e);
	}
}
