/*
 * Holds one web app of the class: its id, its name and the address of its page; only the address
 * has a setter here.
 */
package cn.com.belterix.appstore.bean;

/**
 * A web app of the user's class as the server lists it (u/{uid}/new/web/apps): its id, name and
 * the address of its page.
 */
public class ClassApp {

	private String id;
	private String name;
	private String url;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
