package cn.com.belterix.clover.album.model;

/**
 * A class album: its name, description, picture count and cover picture url.
 */
public class AlbumModel {
	private String id;
	private String name;
	private String description;
	private int count;
	private String cover;
	private String classId;
	private String creator;
	private String createTime;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getCount() {
		return count;
	}

	public String getCover() {
		return cover;
	}

	public String getClassId() {
		return classId;
	}

	public String getCreator() {
		return creator;
	}

	public String getCreateTime() {
		return createTime;
	}
}
