/*
 * Maps the whole answer onto Result via buildObject. Text that is not JSON throws
 * AlbumConnectException.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.Result;

/**
 * Reads an answer into a Result; null for a blank answer.
 */
public class ResultBuilder extends JsonBuilder<Result> {

	@Override
	public Result build(String json) throws AlbumConnectException {
		return buildObject(json, Result.class);
	}
}
