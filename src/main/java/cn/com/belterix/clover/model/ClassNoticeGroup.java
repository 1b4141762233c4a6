/*
 * Holds one receiver group and its selection summary. Only the selection fields have setters, so
 * whoever toggles receivers must keep checked and checkedCount in step with the list.
 */
package cn.com.belterix.clover.model;

import java.util.List;

/**
 * A group of notice receivers (e.g. a class's parents) with how many of them are chosen and
 * whether the whole group is.
 */
public class ClassNoticeGroup {

    private String name;
    private List<ClassNoticeReceiver> list;
    private boolean checked;
    private int checkedCount;

    public String getName() {
        return name;
    }

    public List<ClassNoticeReceiver> getList() {
        return list;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }
}
