/*
 * Holds the space owner's details as strings read through getters. dateline is kept as a string to
 * compare, not parsed into a time, and a null friendStatus means the two are not friends.
 */
package cn.com.belterix.clover.entity;

/**
 * The owner of a user space: name, the mark of its background picture's last change (dateline)
 * and, for another user's space, the friendship state (null when they are not friends).
 */
public class SpaceInfoDTO {

    private String name;
    private String dateline;
    private String friendStatus;

    public String getName() {
        return name;
    }

    public String getDateline() {
        return dateline;
    }

    public String getFriendStatus() {
        return friendStatus;
    }
}
