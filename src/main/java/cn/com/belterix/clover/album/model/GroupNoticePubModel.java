package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of uploading pictures to a group album.
 */
public class GroupNoticePubModel extends MsgResult {
}
