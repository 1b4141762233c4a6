package cn.com.belterix.clover.album.model;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * A plain success/msg answer, e.g. of sending a notice receipt.
 */
public class SuccessMessageModel extends MsgResult {
}
