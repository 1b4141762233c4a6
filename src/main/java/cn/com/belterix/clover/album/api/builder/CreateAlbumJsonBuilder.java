/*
 * Converts the create-album answer into CreateAlbumModel via buildObject. Callers must handle null
 * as well as AlbumConnectException for malformed JSON.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.CreateAlbumModel;

/**
 * Reads an answer into a CreateAlbumModel; null for a blank answer.
 */
public class CreateAlbumJsonBuilder extends JsonBuilder<CreateAlbumModel> {

	@Override
	public CreateAlbumModel build(String json) throws AlbumConnectException {
		return buildObject(json, CreateAlbumModel.class);
	}
}
