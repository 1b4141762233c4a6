/*
 * Maps the upload answer onto UploadPicturesModle via buildObject. Callers must handle null as
 * well as AlbumConnectException for malformed JSON.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.UploadPicturesModle;

/**
 * Reads an answer into a UploadPicturesModle; null for a blank answer.
 */
public class UploadPicturesBuilder extends JsonBuilder<UploadPicturesModle> {

	@Override
	public UploadPicturesModle build(String json) throws AlbumConnectException {
		return buildObject(json, UploadPicturesModle.class);
	}
}
