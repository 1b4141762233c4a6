/*
 * Declares the network calls for activities: listing them and their attendees, comments and
 * replies, attending, publishing, editing and deleting activities, and uploading, listing,
 * praising and deleting opus entries and their results. Most calls take request fields as a
 * string-to-object map and an Android Handler that receives the outcome, and those that send
 * images also take a map of Files.
 */
package cn.com.belterix.clover.net;

import android.os.Handler;

import cn.com.belterix.clover.manager.dto.ClassFilePathDTO;

import java.io.File;
import java.util.Map;

public interface ActivityNet{
	public void requestActivityList(Map<String, Object> params,Handler handler);
	public void requestAttendsList(Map<String, Object> params,Handler handler);
	public void publishComment(Map<String, Object> params,Map<String, File> imgPathMap,Handler handler);
	public void requestCommentList(Map<String, Object> params, Handler handler);
	public void replyComment(Map<String, Object> params,Map<String, File> imgPathMap, Handler handler);
	public void requesReplyList(Map<String, Object> params, Handler handler);
	public void deleteComment(Map<String, Object> params, Handler handler);
	public void deleteReply(Map<String, Object> params, Handler handler);
	
	public void attendActivity(Map<String, Object> params,Handler handler);
	public void publishActivity(Map<String, Object> params,Map<String, File> imgPathMap,Handler handler);
	/**
	 * The activity id is passed apart from the params map.
	 */
	public void editActivity(Map<String, Object> params,Map<String, File> imgPathMap,String activityId,Handler handler);
	public void deleteActivity(Map<String, Object> params,Handler handler);
	
	/**
	 * The upload calls take no Handler, so this interface gives them no channel for a result. The
	 * picture variant takes a plain path; the video and general variants take a ClassFilePathDTO.
	 */
	public void uploadOpusPicture(Map<String, Object> params,String filePath);
	public void uploadOpusVideo(Map<String, Object> params,ClassFilePathDTO fileUrl);
	public void uploadOpus(Map<String, Object> params,ClassFilePathDTO fileUrl);
	public void requestOpusList(Map<String, Object> params,Handler handler);
	/**
	 * Delete and praise take their ids as arguments instead of a params map.
	 */
	public void deleteOpus(String activityId,String rid,Handler handler);
	public void praiseOpus(String fileId,String rid,Handler handler);
	
	public void uploadOpusResultPicture(Map<String, Object> params,String filePath);
	public void uploadOpusResultVideo(Map<String, Object> params,ClassFilePathDTO fileUrl);
	public void uploadOpusResult(Map<String, Object> params,ClassFilePathDTO fileUrl);
	/**
	 * Results are looked up by pid alone.
	 */
	public void requestOpusResultList(String pid,Handler handler);
	public void deleteOpusResult(String activityId,String id,Handler handler);
	
	
}
