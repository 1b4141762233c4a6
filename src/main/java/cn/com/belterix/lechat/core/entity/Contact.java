package cn.com.belterix.lechat.core.entity;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;

/**
 * A user as the server describes it (read with Gson). type: 3 admin, 4 teacher, 5 parent, 6
 * student. apps: comma-separated keys of the apps the school gives the user.
 */
public class Contact {

	private String id;
	private String userName;
	private String name;
	private int type;
	private String schoolId;
	private String classId;
	private String avatarUrl;
	private boolean director;
	private boolean ecampus;
	private int status;
	private String apps;
	/** Time of the school's latest splash picture. */
	private long loadingLatestTime;

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getClassId() {
		return classId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public boolean isDirector() {
		return director;
	}

	public boolean isEcampus() {
		return ecampus;
	}

	public int getStatus() {
		return status;
	}

	public String getApps() {
		return apps;
	}

	public long getLoadingLatestTime() {
		return loadingLatestTime;
	}

	/** The avatar as a FoxBitmap in JSON (id = user id, url = avatar url), as accounts keep it. */
	public String getAvatarBmpJson() {
		FoxBitmap photo = new FoxBitmap();
		photo.setId(id);
		photo.setUrl(avatarUrl);
		return new Gson().toJson(photo);
	}
}
