/*
 * A list-dialog row whose title is fixed at construction; a new row starts unselected and enabled,
 * and both flags can change afterwards.
 */
package cn.com.belterix.clover.model;

/**
 * One row of a list dialog: a title plus selected and enabled flags.
 */
public class TagItem {

    private String title;
    private boolean selected;
    private boolean enabled = true;

    public TagItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
