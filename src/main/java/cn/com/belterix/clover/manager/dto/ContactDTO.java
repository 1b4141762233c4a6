/*
 * Holds the registration answer with no setters, so its values come only from the parsed JSON; a
 * missing success reads as false.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * The server's answer to a registration, filled by Gson:
 * {"success": true|false, "userId": "...", "message": "...", "msg": "..."}.
 */
public class ContactDTO {
    private boolean success;
    private String userId;
    private String message;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getUserId() {
        return userId;
    }

    /** The text to show the user; "msg" when the server sent no "message". */
    public String getMessage() {
        return message != null ? message : msg;
    }
}
