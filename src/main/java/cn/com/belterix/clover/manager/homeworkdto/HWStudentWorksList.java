/*
 * Read by HomeWorkServiceImpl.loadStudentWorks through TweetServiceImpl.read, which returns it
 * only when MsgResult reports success; list stays null when the answer has none.
 */
package cn.com.belterix.clover.manager.homeworkdto;

import cn.com.belterix.clover.entity.MsgResult;

import java.util.ArrayList;

/**
 * A page of the students' works for one homework.
 */
public class HWStudentWorksList extends MsgResult {

    private ArrayList<HWStudentWorksDTO> list;

    public ArrayList<HWStudentWorksDTO> getList() {
        return list;
    }
}
