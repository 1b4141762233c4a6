/*
 * Maps the answer onto JoinClassResult with buildObject. Text that is not JSON throws
 * AlbumConnectException, with the parse error as its cause.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.JoinClassResult;

/**
 * Reads an answer into a JoinClassResult; null for a blank answer.
 */
public class JoinClassBuilder extends JsonBuilder<JoinClassResult> {

	@Override
	public JoinClassResult build(String json) throws AlbumConnectException {
		return buildObject(json, JoinClassResult.class);
	}
}
