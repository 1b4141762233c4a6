/*
 * Carries one class's activeness values and, through MsgResult, the success and msg of an answer;
 * every field is filled from the server's JSON and read through plain getters.
 */
package cn.com.belterix.clover.entity;

/**
 * A class's activeness: a row of the week's ranking or of the host's classes, or the answer to a
 * cheer (support) for the class, which carries success and msg too.
 */
public class ActivenessClassItem extends MsgResult {
	private Long classId;
	private String className;
	/** The class's rank. */
	private int order;
	/** Activeness in percent, as the ranking and a cheer's answer give it. */
	private Double percent;
	/** Activeness in percent, as the host's class list shows it. */
	private Double precent;
	/** Whether the host has cheered for the class. */
	private boolean isSupport;

	/**
	 * Reads the inherited success flag, the same value isSuccess returns.
	 */
	public boolean getSuccess() {
		return success;
	}

	public Long getClassId() {
		return classId;
	}

	public void setClassId(Long classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Boxed, so it is null when the answer has no percent, whereas order reads 0 when absent.
	 */
	public Double getPercent() {
		return percent;
	}

	public void setPercent(Double percent) {
		this.percent = percent;
	}

	public Double getPrecent() {
		return precent;
	}

	public void setPrecent(Double precent) {
		this.precent = precent;
	}

	public boolean getIsSupport() {
		return isSupport;
	}

	public void setIsSupport(boolean isSupport) {
		this.isSupport = isSupport;
	}
}
