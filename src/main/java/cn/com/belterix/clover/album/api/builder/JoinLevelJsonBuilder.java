/*
 * Reads school-level choices into JoinLevelModel items through buildList. An answer whose "list"
 * is not an array gives an empty list rather than an error.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.JoinLevelModel;

import java.util.List;

/**
 * Reads the "list" of an answer into JoinLevelModels; never null.
 */
public class JoinLevelJsonBuilder extends JsonBuilder<List<JoinLevelModel>> {

	@Override
	public List<JoinLevelModel> build(String json) throws AlbumConnectException {
		return buildList(json, JoinLevelModel.class);
	}
}
