/*
 * Fetches the forum list for the stored user id on a background thread, so the list can be ready
 * before it is asked for. preLoad starts the thread that runs the FutureTask, getGroupInfos waits
 * on that same task for up to the given timeout, and cancel interrupts it.
 */
package cn.com.belterix.clover.common;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.tweet.TweetServiceImpl;
import cn.com.belterix.tweet.service.TweetService;

import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class GroupInfoPreLoader {

	private final  FutureTask<ArrayList<ForumDTO>> future = 
			new FutureTask<ArrayList<ForumDTO>>(new Callable<ArrayList<ForumDTO>>() {
		
		public ArrayList<ForumDTO> call() throws Exception {
			TweetService service = new TweetServiceImpl();
			String userId = AppContext.getSharedPreferenceUtils().getString("key_user_id");
			// mContext is read only when the task runs, which is after the constructor has stored
			// it.
			return service.loadForumList(userId, mContext);
		}
	});

	private final Thread thread = new Thread(future);
	private Context mContext;
	
	public GroupInfoPreLoader(Context context) {
		super();
		this.mContext = context;
	}

	public void preLoad() {
		// A Thread can be started once, so a second preLoad call throws
		// IllegalThreadStateException.
		thread.start();
	}
	
	public void cancel() {
		future.cancel(true);
	}
	
	public ArrayList<ForumDTO> getGroupInfos(long timeout) throws HttpException {
		ArrayList<ForumDTO> forumList;
		try {
			forumList = future.get(timeout,TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new HttpException(e.getMessage());
		}
		return forumList;
	}
}
