/*
 * Reads users into LikeUser items through buildList. A blank answer, or one lacking a "list"
 * array, gives an empty list.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.LikeUser;

import java.util.List;

/**
 * Reads the "list" of users of an answer; never null.
 */
public class UserBuilder extends JsonBuilder<List<LikeUser>> {

	@Override
	public List<LikeUser> build(String json) throws AlbumConnectException {
		return buildList(json, LikeUser.class);
	}
}
