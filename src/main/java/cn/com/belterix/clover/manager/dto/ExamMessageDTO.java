/*
 * Holds one listed message: its id, the sysType naming its kind, the text and a time.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * An exam's or homework's system message to the user, as the server lists them (sysType newNotice:
 * an exam, newHomework: homework).
 */
public class ExamMessageDTO {

	private long id;
	private String sysType;
	private String msg;
	private long time;
}
