/*
 * Describes one local file chosen for upload; every field has a setter and starts as null or 0.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * A local file chosen for upload: its path, name without the extension, extension and size in
 * bytes.
 */
public class ClassFilePathDTO {

	private String path;
	/**
	 * The extension lives in suffix, so name alone is not the full file name.
	 */
	private String name;
	private String suffix;
	private long size;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
