package cn.com.belterix.clover.album.model;

/**
 * A class the user belongs to.
 */
public class ClassModel {
	private String id;
	private String name;
	private String code;
	private String schoolId;
	private String schoolName;
	private String gradeName;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getGradeName() {
		return gradeName;
	}
}
