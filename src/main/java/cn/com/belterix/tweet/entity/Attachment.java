package cn.com.belterix.tweet.entity;

import com.cysano.foxutils.model.FoxMedia;

import java.io.Serializable;
import java.util.Locale;

/**
 * A link or a file attached to a tweet. For a link, url is the page; for a file, the file's path
 * on the server (Constants.buildFileUrl makes the download address of it).
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		LINK, DOC, PPT, XLS, TXT, ZIP, PNG, VIDEO, PDF;

		/** "link", or else the kind of file a name's extension tells (DOC when unknown). */
		public static Type of(String type, String name) {
			if ("link".equalsIgnoreCase(type)) {
				return LINK;
			}
			String n = name == null ? "" : name.toLowerCase(Locale.ENGLISH);
			String ext = n.substring(n.lastIndexOf('.') + 1);
			if (ext.equals("pdf")) {
				return PDF;
			} else if (ext.matches("pptx?")) {
				return PPT;
			} else if (ext.matches("xlsx?")) {
				return XLS;
			} else if (ext.equals("txt")) {
				return TXT;
			} else if (ext.matches("zip|rar")) {
				return ZIP;
			} else if (ext.matches("png|gif|bmp|jpe?g")) {
				return PNG;
			} else if (ext.matches("mp3|mp4|wav|avi|mov|wmv|rmvb|rm|3gp")) {
				return VIDEO;
			}
			return DOC;
		}
	}

	private String id;
	private String text;
	private String url;
	private Type type;
	private long size;

	public Attachment(String id, String text, String url, Type type, long size) {
		this.id = id;
		this.text = text;
		this.url = url;
		this.type = type;
		this.size = size;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public Type getType() {
		return type;
	}

	/** The file to download: its name and size, and its server path in obj. */
	public FoxMedia toFoxMedia() {
		FoxMedia media = new FoxMedia();
		media.setId(id);
		media.setFileName(text);
		media.setType(type.name().toLowerCase(Locale.ENGLISH));
		media.setSize(size);
		media.obj = url;
		return media;
	}
}
