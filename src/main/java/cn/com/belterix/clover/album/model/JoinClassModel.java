package cn.com.belterix.clover.album.model;

/**
 * A class of a grade offered when joining a class.
 */
public class JoinClassModel {
	private String id;
	private String name;
	private String code;
	private String gradeId;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getGradeId() {
		return gradeId;
	}
}
