/*
 * Holds the joined class's id and name plus the verify flag; verify reads false when the answer
 * omits it.
 */
package cn.com.belterix.clover.entity;

/**
 * Answer of joining a class by its code. verify is true while the class teacher still has to
 * approve the request.
 */
public class JoinClassResult extends MsgResult {
	private String classId;
	private String className;
	private boolean verify;

	public String getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	public boolean isVerify() {
		return verify;
	}
}
