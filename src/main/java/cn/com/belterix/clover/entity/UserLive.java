package cn.com.belterix.clover.entity;

import java.util.List;

/**
 * One page of a user's space: the owner's space info and the tweets. feedError is set when the
 * server refused the page (success false), e.g. because the viewer may not visit this space.
 */
public class UserLive extends MsgResult {
	private SpaceInfoDTO spaceInfo;
	private List<UserLiveDTO> list;
	private transient boolean feedError;

	public SpaceInfoDTO getSpaceInfo() {
		return spaceInfo;
	}

	public List<UserLiveDTO> getList() {
		return list;
	}

	public boolean isFeedError() {
		return feedError;
	}

	public void setFeedError(boolean feedError) {
		this.feedError = feedError;
	}
}
