package cn.com.belterix.clover.entity;

/** The extras of a group's new file: who added it. */
public class GroupFileExtra extends BaseExtra {
}
