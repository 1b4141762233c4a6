/*
 * Holds one page of a user space as read from the server's JSON.
 */
package cn.com.belterix.clover.entity;

import java.util.List;

/**
 * A page of a user's space: who it belongs to (spaceInfo) and the tweets on it (list).
 * feedError is set when the viewer may not see the tweets; the list is then missing.
 */
public class UserLive extends MsgResult {

    private SpaceInfoDTO spaceInfo;
    private List<UserLiveDTO> list;
    private boolean feedError;

    public SpaceInfoDTO getSpaceInfo() {
        return spaceInfo;
    }

    public List<UserLiveDTO> getList() {
        // Can be null, for example when feedError is set, so callers check before iterating.
        return list;
    }

    public boolean isFeedError() {
        return feedError;
    }
}
