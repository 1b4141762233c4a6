/*
 * Maps the whole answer onto ClassList with buildObject. Text that is not JSON throws
 * AlbumConnectException to the caller.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ClassList;

/**
 * Reads an answer into a ClassList; null for a blank answer.
 */
public class ClassListBuilder extends JsonBuilder<ClassList> {

	@Override
	public ClassList build(String json) throws AlbumConnectException {
		return buildObject(json, ClassList.class);
	}
}
