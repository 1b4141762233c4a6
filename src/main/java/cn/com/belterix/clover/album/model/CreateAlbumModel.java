package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of creating a class album.
 */
public class CreateAlbumModel extends MsgResult {
}
