/*
 * Holds an activity's fields as a tweet carries them. It converts them to the activity list's bean
 * by a Gson round trip: this object is written to JSON, then that JSON is read back as
 * ActivityListItemBean.
 */
package cn.com.belterix.tweet.model;

import cn.com.belterix.clover.bean.ActivityListItemBean;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;

/**
 * The class activity an activity tweet announces, as the tweet carries it (activityJson): the
 * same object the activity list of the class gives.
 */
public class ClassActivity {

	private String id;
	private String uid;
	private int type;
	private String roles;
	private String title;
	private FoxBitmap cover;
	private String location;
	private String start;
	private String end;
	private long attends;
	private long status;

	/** The same activity as an item of the activity list (fields matched by name). */
	public ActivityListItemBean toActivityListItemBean() {
		Gson gson = new Gson();
		// Fields that have no same-named field in the bean are dropped. Bean fields that are
		// missing here keep their defaults.
		return gson.fromJson(gson.toJson(this), ActivityListItemBean.class);
	}
}
