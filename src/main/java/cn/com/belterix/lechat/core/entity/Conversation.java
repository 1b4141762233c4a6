package cn.com.belterix.lechat.core.entity;

/** A chat conversation (one-to-one or a group's); no code reads its members yet. */
public class Conversation {
}
