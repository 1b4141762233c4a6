/*
 * Maps the whole honour-wall answer onto HonourWallModle through buildObject. Malformed JSON
 * reaches the caller as AlbumConnectException.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.HonourWallModle;

/**
 * Reads an answer into a HonourWallModle; null for a blank answer.
 */
public class HonourWallBuilder extends JsonBuilder<HonourWallModle> {

	@Override
	public HonourWallModle build(String json) throws AlbumConnectException {
		return buildObject(json, HonourWallModle.class);
	}
}
