/*
 * Wraps the student list with MsgResult's status fields; getList is null when the answer has no
 * list.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.entity.MsgResult;

import java.util.ArrayList;

/**
 * The students of an exam in a class, as the server answers them.
 */
public class ExamStds extends MsgResult {

	private ArrayList<ExamStd> list;

	public ArrayList<ExamStd> getList() {
		return list;
	}
}
