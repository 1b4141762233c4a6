package cn.com.belterix.clover.manager.dto;

import java.io.Serializable;

/** A member of a chat group, as a member picker hands it back. */
public class Members implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public Members(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
