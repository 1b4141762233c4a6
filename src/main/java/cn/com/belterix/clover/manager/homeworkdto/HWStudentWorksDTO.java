/*
 * Holds one row of HWStudentWorksList, which HomeWorkServiceImpl.loadStudentWorks fills with Gson,
 * so each field is matched to the answer by its name. The setters let code change a row after it
 * has been read.
 */
package cn.com.belterix.clover.manager.homeworkdto;

import java.util.ArrayList;

/**
 * One student's work for a homework: who (uid, name, className), when it was handed in
 * (dateline, ms), the answer's text and files, and count (empty while nothing is handed in).
 */
public class HWStudentWorksDTO {

    private String uid;
    private String name;
    private String className;
    /**
     * Kept as text rather than a number, so an empty value can be told apart from "0".
     */
    private String count;
    /**
     * Milliseconds as a long; getDateline and getOrgiDateline both return it as it is.
     */
    private long dateline;
    private String content;
    /**
     * Stays null until the answer or setAnswers gives a list.
     */
    private ArrayList<HomeWorkAttachDTO> answers;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public long getDateline() {
        return dateline;
    }

    /** The hand-in time as it was received or set (ms). */
    public long getOrgiDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<HomeWorkAttachDTO> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<HomeWorkAttachDTO> answers) {
        this.answers = answers;
    }
}
