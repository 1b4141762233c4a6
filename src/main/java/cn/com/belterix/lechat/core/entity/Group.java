package cn.com.belterix.lechat.core.entity;

/** A chat group of the host as GroupService loads and stores it; no code reads its members yet. */
public class Group {
}
