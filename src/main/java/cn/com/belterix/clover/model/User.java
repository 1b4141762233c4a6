/*
 * A contact-book person whose server fields are read-only, plus a local checked flag. Identity is
 * the userId alone, so name, role and flags play no part in equals or hashCode.
 */
package cn.com.belterix.clover.model;

/**
 * A person in the contact book (read with Gson). role: "teacher", "parent", "student" or
 * "system"; has: already a member of the group being edited, so not selectable. Two users are
 * equal when their ids are.
 */
public class User {

    private long userId;
    private String name;
    private String role;
    private String mobile;
    private boolean has;
    /** Selected on a member-picking screen; not read from the server nor stored. */
    private transient boolean checked;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isHas() {
        return has;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).userId == userId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the same way Long.hashCode does, so users that are equal by id hash
        // alike and can be used as keys in a set of picked members.
        return (int) (userId ^ (userId >>> 32));
    }
}
