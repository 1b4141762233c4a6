/*
 * Reads a teacher's micro lessons from a JSON array into TweetWeiKeDTO objects.
 */
package cn.com.belterix.clover.manager.dto;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A micro lesson of a teacher's weike list (LoadWeikTask), with a WeiKeDTO's fields.
 */
public class TweetWeiKeDTO extends WeiKeDTO {

    /** Reads a JSON array of micro lessons, e.g. [{"suffix":"mp4","playUrl":"..."}]. */
    public static ArrayList<TweetWeiKeDTO> getData(String json) {
        ArrayList<TweetWeiKeDTO> list = new Gson().fromJson(json,
                new TypeToken<ArrayList<TweetWeiKeDTO>>() {}.getType());
        // Gson returns null for empty or null input, so callers always get a list, maybe empty;
        // malformed JSON still throws a JsonParseException.
        return list == null ? new ArrayList<TweetWeiKeDTO>() : list;
    }
}
