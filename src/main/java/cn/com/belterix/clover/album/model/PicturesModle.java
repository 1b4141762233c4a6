package cn.com.belterix.clover.album.model;

/**
 * A picture of a class album, with its full and thumbnail urls.
 */
public class PicturesModle {
	private String id;
	private String albumId;
	private String url;
	private String thumbUrl;
	private String description;
	private String uid;
	private String uploadTime;

	public String getId() {
		return id;
	}

	public String getAlbumId() {
		return albumId;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getUid() {
		return uid;
	}

	public String getUploadTime() {
		return uploadTime;
	}
}
