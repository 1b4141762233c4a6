/*
 * Maps the whole answer onto UserLive via buildObject. Malformed JSON throws
 * AlbumConnectException, with the parse error kept as its cause.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.UserLive;

/**
 * Reads a user space page into a UserLive; null for a blank answer.
 */
public class UserLiveBuilder extends JsonBuilder<UserLive> {

    @Override
    public UserLive build(String json) throws AlbumConnectException {
        return buildObject(json, UserLive.class);
    }
}
