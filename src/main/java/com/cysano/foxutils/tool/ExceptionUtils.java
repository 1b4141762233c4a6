package com.cysano.foxutils.tool;

/**
 * The "exceptionUtils" bean that FleafChatView is given. No code calls anything on it, so it
 * holds no members yet.
 */
public class ExceptionUtils {
}
