package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of deleting a group album, file or pictures.
 */
public class GroupDeleteNoticeModel extends MsgResult {
}
