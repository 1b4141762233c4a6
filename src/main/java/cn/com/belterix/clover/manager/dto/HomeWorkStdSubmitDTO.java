/*
 * Adds the handed-in text and attached files to MsgResult's status fields, so one object can show
 * a submission and carry the server's answer to it.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkAttachDTO;

import java.util.ArrayList;

/**
 * A student's handed-in homework as the submit screen shows it (and the server answers it): the
 * text and the files.
 */
public class HomeWorkStdSubmitDTO extends MsgResult {

    private String content;
    /**
     * Holds the attached files, not the text; it stays null until set or filled.
     */
    private ArrayList<HomeWorkAttachDTO> answer;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<HomeWorkAttachDTO> getAnswer() {
        return answer;
    }

    public void setAnswer(ArrayList<HomeWorkAttachDTO> answer) {
        this.answer = answer;
    }
}
