package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.UserLive;

/**
 * Reads a page of a user's space. An answer with success false is kept, marked as a feed error.
 */
public class UserLiveBuilder extends JsonBuilder<UserLive> {

	@Override
	public UserLive build(String json) throws AlbumConnectException {
		UserLive live = buildObject(json, UserLive.class);
		if (live != null) {
			live.setFeedError(!live.isSuccess());
		}
		return live;
	}
}
