/*
 * Reads class choices into JoinClassModel items through buildList. A bare array and an object's
 * "list" are read the same way.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.JoinClassModel;

import java.util.List;

/**
 * Reads the "list" of an answer into JoinClassModels; never null.
 */
public class JoinClassJsonBuilder extends JsonBuilder<List<JoinClassModel>> {

	@Override
	public List<JoinClassModel> build(String json) throws AlbumConnectException {
		return buildList(json, JoinClassModel.class);
	}
}
