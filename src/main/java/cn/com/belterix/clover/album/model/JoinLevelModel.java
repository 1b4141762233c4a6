/*
 * Plain Gson target with read-only id and name, filled by JoinLevelJsonBuilder.
 */
package cn.com.belterix.clover.album.model;

/**
 * A school level (primary, junior...) offered when joining a class.
 */
public class JoinLevelModel {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
