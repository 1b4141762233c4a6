/*
 * Holds the upload's url and thumb, each null when the answer omits it.
 */
package cn.com.belterix.clover.entity;

/** The answer to an uploaded chat attachment: the addresses of the file and of a picture's thumbnail. */
public class XmppDto extends MsgResult {

	private String url;
	private String thumb;

	public String getUrl() {
		return url;
	}

	public String getThumb() {
		return thumb;
	}
}
