package com.cysano.foxutils.tool;

/**
 * The "exceptionUtils" bean that FleafChatView is given. The first commit calls nothing on it,
 * so it holds no members yet.
 */
public class ExceptionUtils {
}
