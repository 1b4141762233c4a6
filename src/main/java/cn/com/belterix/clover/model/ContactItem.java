/*
 * Wraps the sign-in Contact as the session's host. The names and the avatar are copied out once,
 * so they can be edited or given a local bitmap during the session. Id, type, school, class,
 * status and apps are always read live from the contact. The role helpers all compare getType()
 * with the four type constants.
 */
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

	private final Contact contact;
	/** The names may change during the session (the user edits them). */
	private String userName;
	private String name;
	/** One instance for the user's whole session: screens set its bitmap and local uri. */
	private FoxBitmap photo;

	public ContactItem(Contact contact) {
		this.contact = contact;
		userName = contact.getUserName();
		name = contact.getName();
		// The avatar starts with the contact's id and avatar url; screens later fill in the rest
		// on this same object.
		photo = new FoxBitmap();
		photo.setId(contact.getId());
		photo.setUrl(contact.getAvatarUrl());
	}

	public String getId() {
		return contact.getId();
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
		return contact.getType();
	}

	/** "admin", "teacher", "parent" or "student" (the same String instances each time), else null. */
	public String getRole() {
		// E.g. type 4 gives "teacher"; any type outside 3 to 6 gives null, so callers must handle
		// a missing role.
		switch (getType()) {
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
		return getType() == TYPE_ADMIN;
	}

	public boolean isTeacher() {
		return getType() == TYPE_TEACHER;
	}

	public boolean isParent() {
		return getType() == TYPE_PARENT;
	}

	public boolean isStudent() {
		return getType() == TYPE_STUDENT;
	}

	public String getSchoolId() {
		return contact.getSchoolId();
	}

	public String getClassId() {
		return contact.getClassId();
	}

	public boolean isDirector() {
		return contact.isDirector();
	}

	public boolean isEcampus() {
		return contact.isEcampus();
	}

	public int getStatus() {
		return contact.getStatus();
	}

	/** Comma-separated keys of the apps the school gives the user; may be null. */
	public String getApps() {
		return contact.getApps();
	}

	public FoxBitmap getPhoto() {
		return photo;
	}

	/** The avatar in JSON, as accounts keep it. */
	public String getAvatarBmpJson() {
		// Serializes the photo as it is now, so changes made by screens since sign-in are
		// included; a new Gson is made on each call.
		return new Gson().toJson(photo);
	}
}
