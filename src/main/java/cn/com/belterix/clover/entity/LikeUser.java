/*
 * Identifies a liker by uid, falling back to name for entries without one. equals and hashCode are
 * kept in step, so like lists and hash sets treat the same person as one entry.
 */
package cn.com.belterix.clover.entity;

import java.io.Serializable;

/**
 * A user who liked a tweet. Two LikeUsers are equal when their uids are equal, so the host can be
 * added to and removed from a like list by id.
 */
public class LikeUser implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uid;
	private String name;
	private String avatar;

	public LikeUser() {
	}

	public LikeUser(String uid, String name, String avatar) {
		this.uid = uid;
		this.name = name;
		this.avatar = avatar;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LikeUser)) {
			return false;
		}
		LikeUser other = (LikeUser) o;
		// Users listed by name only (no uid) are told apart by name.
		if (uid == null || other.uid == null) {
			// Equal only when both uids are null and the names match; a user with a uid never
			// equals one without.
			return uid == other.uid && (name == null ? other.name == null : name.equals(other.name));
		}
		return uid.equals(other.uid);
	}

	@Override
	public int hashCode() {
		// Hashes the same key that equals compares: two users with uid 7 but different names hash
		// alike, as they are equal.
		return uid != null ? uid.hashCode() : (name != null ? name.hashCode() : 0);
	}
}
