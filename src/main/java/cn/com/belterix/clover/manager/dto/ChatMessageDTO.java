package cn.com.belterix.clover.manager.dto;

/** The answer to a sent chat message (ChatMessageService); no code reads its members yet. */
public class ChatMessageDTO {
}
