/*
 * Reads pictures into PicturesModle items through buildList. A blank answer, or one without a
 * "list" array, yields an empty list.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.PicturesModle;

import java.util.List;

/**
 * Reads the "list" of an answer into PicturesModles; never null.
 */
public class PicturesJsonBuilder extends JsonBuilder<List<PicturesModle>> {

	@Override
	public List<PicturesModle> build(String json) throws AlbumConnectException {
		return buildList(json, PicturesModle.class);
	}
}
