package cn.com.belterix.clover.entity;

/** The extras of a group's new notice: who published it. */
public class GroupNoticeExtra extends BaseExtra {
}
