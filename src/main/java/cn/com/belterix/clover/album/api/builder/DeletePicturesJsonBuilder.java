/*
 * Converts a delete or edit answer into DeletePicturesModle via buildObject. Callers must expect
 * null, and AlbumConnectException when the text is not JSON.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.DeletePicturesModle;

/**
 * Reads an answer into a DeletePicturesModle; null for a blank answer.
 */
public class DeletePicturesJsonBuilder extends JsonBuilder<DeletePicturesModle> {

	@Override
	public DeletePicturesModle build(String json) throws AlbumConnectException {
		return buildObject(json, DeletePicturesModle.class);
	}
}
