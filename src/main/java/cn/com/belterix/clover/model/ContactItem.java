package cn.com.belterix.clover.model;

import cn.com.belterix.lechat.core.entity.Contact;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;

/**
 * The signed-in user (the host), made from the Contact that the sign-in returned. Its role
 * follows the contact type: 3 admin, 4 teacher, 5 parent, 6 student.
 */
public class ContactItem {

	private static final int TYPE_ADMIN = 3;
	private static final int TYPE_TEACHER = 4;
	private static final int TYPE_PARENT = 5;
	private static final int TYPE_STUDENT = 6;

	private String id;
	private String userName;
	private String name;
	private int type;
	private String schoolId;
	private String classId;
	private boolean director;
	private boolean ecampus;
	private int status;
	/** One instance for the user's whole session: screens set its bitmap and local uri. */
	private FoxBitmap photo;

	public ContactItem(Contact contact) {
		id = contact.getId();
		userName = contact.getUserName();
		name = contact.getName();
		type = contact.getType();
		schoolId = contact.getSchoolId();
		classId = contact.getClassId();
		director = contact.isDirector();
		ecampus = contact.isEcampus();
		status = contact.getStatus();
		photo = new FoxBitmap();
		photo.setId(id);
		photo.setUrl(contact.getAvatarUrl());
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	/** "admin", "teacher", "parent" or "student" (the same String instances each time), else null. */
	public String getRole() {
		switch (type) {
		case TYPE_ADMIN:
			return "admin";
		case TYPE_TEACHER:
			return "teacher";
		case TYPE_PARENT:
			return "parent";
		case TYPE_STUDENT:
			return "student";
		default:
			return null;
		}
	}

	public boolean isAdmin() {
		return type == TYPE_ADMIN;
	}

	public boolean isTeacher() {
		return type == TYPE_TEACHER;
	}

	public boolean isParent() {
		return type == TYPE_PARENT;
	}

	public boolean isStudent() {
		return type == TYPE_STUDENT;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getClassId() {
		return classId;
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

	public FoxBitmap getPhoto() {
		return photo;
	}

	/** The avatar in JSON, as accounts keep it. */
	public String getAvatarBmpJson() {
		return new Gson().toJson(photo);
	}
}
