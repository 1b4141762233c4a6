/*
 * Reads grade choices into JoinGradeModel items through buildList. A bare array and an object's
 * "list" are both accepted.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.JoinGradeModel;

import java.util.List;

/**
 * Reads the "list" of an answer into JoinGradeModels; never null.
 */
public class JoinGradeJsonBuilder extends JsonBuilder<List<JoinGradeModel>> {

	@Override
	public List<JoinGradeModel> build(String json) throws AlbumConnectException {
		return buildList(json, JoinGradeModel.class);
	}
}
