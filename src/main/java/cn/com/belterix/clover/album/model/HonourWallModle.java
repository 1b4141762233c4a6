package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * Answer of reading a class's honour wall.
 */
public class HonourWallModle extends MsgResult {
}
