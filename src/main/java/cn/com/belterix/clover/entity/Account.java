/*
 * Holds one stored account as plain fields, each read or written only by its own getter or setter,
 * with no checks or conversion. The columns of tb_account therefore follow the field names and
 * types. Some values, such as owenerId, photoJson, director and ecampus, can only be set through
 * this class. The int fields read 0 and the String fields null until they are set or loaded.
 */
package cn.com.belterix.clover.entity;

import com.lidroid.xutils.db.annotation.Table;

/**
 * A signed-in account kept on the device; id is the table's key. role is the contact type,
 * director and ecampus are 1 or 0, photoJson is the avatar as FoxBitmap JSON.
 */
@Table(name = "tb_account")
public class Account {

	private int id;
	private String userId;
	private String owenerId;
	private String username;
	private String password;
	private String name;
	private String photoJson;
	private int role;
	private int director;
	private String schoolId;
	private String classId;
	private int status;
	private int ecampus;
	/**
	 * apps is kept as a single string; any structure inside it is for its readers to parse.
	 */
	private String apps;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setOwenerId(String owenerId) {
		this.owenerId = owenerId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void setDirector(int director) {
		this.director = director;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setEcampus(int ecampus) {
		this.ecampus = ecampus;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}
}
