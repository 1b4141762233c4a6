package cn.com.belterix.course;

import cn.com.belterix.clover.entity.MsgResult;

/**
 * The answer to a course material list request (CourseApi), read by Gson.
 */
public class CourseMaterialResult extends MsgResult {
}
