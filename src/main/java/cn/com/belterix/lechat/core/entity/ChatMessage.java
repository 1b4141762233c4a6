package cn.com.belterix.lechat.core.entity;

/** A chat message as ChatMessageService loads, stores and sends it; no code reads its members yet. */
public class ChatMessage {
}
