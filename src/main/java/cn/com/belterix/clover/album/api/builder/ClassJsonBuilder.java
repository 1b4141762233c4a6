/*
 * Maps each element of the answer's array onto ClassModel through buildList. Text that is not JSON
 * throws AlbumConnectException.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ClassModel;

import java.util.List;

/**
 * Reads the "list" of an answer into ClassModels; never null.
 */
public class ClassJsonBuilder extends JsonBuilder<List<ClassModel>> {

	@Override
	public List<ClassModel> build(String json) throws AlbumConnectException {
		return buildList(json, ClassModel.class);
	}
}
