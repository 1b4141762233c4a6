/*
 * Inherits the answer's status fields from MsgResult and adds the student; the same class serves
 * both a list entry and the single-student answer.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.entity.MsgResult;

import java.util.List;

/**
 * A student of an exam (uid, name) as the list of the exam's students gives it; the server's
 * answer for one student adds the student's answers.
 */
public class ExamStd extends MsgResult {

	private long uid;
	private String name;
	/**
	 * Null for entries of the student list, where the server sends no answers.
	 */
	private List<Answer> answers;

	/** A question of the exam, the student's answer and its score. */
	public static class Answer {
		private String question;
		private String answer;
		private int score;

		public String getQuestion() {
			return question;
		}

		public String getAnswer() {
			return answer;
		}

		public int getScore() {
			return score;
		}
	}

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public List<Answer> getAnswers() {
		return answers;
	}
}
