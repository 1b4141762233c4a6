package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of looking up classes by one or more class codes.
 */
public class ClassList extends MsgResult {
}
