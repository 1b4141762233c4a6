/*
 * Hands the answer to JsonBuilder.buildList with AlbumModel, so a blank answer or one with no
 * "list" array gives an empty list.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.AlbumModel;

import java.util.List;

/**
 * Reads the "list" of an answer into AlbumModels; never null.
 */
public class AlbumJsonBuilder extends JsonBuilder<List<AlbumModel>> {

	@Override
	public List<AlbumModel> build(String json) throws AlbumConnectException {
		return buildList(json, AlbumModel.class);
	}
}
