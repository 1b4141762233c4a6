/*
 * A receiver row with getters only, so its id, name and checked state never change through this
 * class.
 */
package cn.com.belterix.clover.model;

/**
 * A possible receiver of a class notice (read with Gson). id is "role:userId", e.g. "parent:42";
 * checked: chosen as a receiver.
 */
public class ClassNoticeReceiver {

    private String id;
    private String name;
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }
}
