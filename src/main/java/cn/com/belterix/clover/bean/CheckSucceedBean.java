package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * A plain yes/no answer of an activity call (delete a comment, a reply or an opus): {success, msg}.
 */
public class CheckSucceedBean extends MsgResult {
}
