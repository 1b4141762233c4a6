package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of deleting pictures or an album, or of editing an album.
 */
public class DeletePicturesModle extends MsgResult {
}
