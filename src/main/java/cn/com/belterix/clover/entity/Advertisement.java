/*
 * Holds one header advert, read-only after the server's JSON fills it.
 */
package cn.com.belterix.clover.entity;

import java.io.Serializable;

/**
 * An advert of the feed's header: its picture is the server file resourceModuleId; a tap opens
 * url (isMobileClient 1: a screen of the app itself).
 */
public class Advertisement implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized adverts readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String url;
	/**
	 * Reads 0 when the answer does not include it.
	 */
	private long resourceModuleId;
	private int isMobileClient;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public long getResourceModuleId() {
		return resourceModuleId;
	}

	public int getIsMobileClient() {
		return isMobileClient;
	}
}
