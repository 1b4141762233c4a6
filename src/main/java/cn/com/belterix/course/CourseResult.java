package cn.com.belterix.course;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * The answer to a course list request (CourseApi), read by Gson.
 */
public class CourseResult extends MsgResult {
}
