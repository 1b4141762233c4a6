package cn.com.belterix.clover.entity;

/** The answer to an uploaded chat attachment (ChatMessageService); no code reads its members yet. */
public class XmppDto {
}
