package cn.com.belterix.lechat.core.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts of the signed-in user, by role, as the server lists them for one type ("all",
 * "teacher", "parent", "student" or "admin").
 */
public class Receivers {

	private String type;
	private List<Contact> teachers = new ArrayList<Contact>();
	private List<Contact> parents = new ArrayList<Contact>();
	private List<Contact> students = new ArrayList<Contact>();
	private List<Contact> admins = new ArrayList<Contact>();

	public String getType() {
		return type;
	}

	public List<Contact> getTeachers() {
		return teachers;
	}

	public List<Contact> getParents() {
		return parents;
	}

	public List<Contact> getStudents() {
		return students;
	}

	public List<Contact> getAdmins() {
		return admins;
	}
}
