/*
 * Read-only class entry filled by Gson through ClassJsonBuilder. With no setters, a field the
 * answer omits stays null.
 */
package cn.com.belterix.clover.album.model;

/**
 * A class the user belongs to.
 */
public class ClassModel {
	private String name;
	private String code;
	private String schoolName;
	private String gradeName;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getGradeName() {
		return gradeName;
	}
}
