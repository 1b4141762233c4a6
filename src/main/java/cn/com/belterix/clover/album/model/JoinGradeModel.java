/*
 * Plain Gson target with read-only id and name, filled by JoinGradeJsonBuilder.
 */
package cn.com.belterix.clover.album.model;

/**
 * A grade of a school level offered when joining a class.
 */
public class JoinGradeModel {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
