/*
 * A contact-book group as parsed from the server, plus the picker's selection state for it.
 */
package cn.com.belterix.clover.model;

import java.util.List;

/**
 * A named group of the contact book (a class, the colleagues, the friends...) with its users.
 * checked and checkedCount are the group's selection on a member-picking screen.
 */
public class ContactGroup {

    private String name;
    private List<User> list;
    /**
     * transient, so Gson skips these fields and every parsed group starts unchecked with a count
     * of zero.
     */
    private transient boolean checked;
    private transient int checkedCount;

    public String getName() {
        return name;
    }

    public List<User> getList() {
        return list;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }
}
