package cn.com.belterix.lechat.core.service;

import android.content.Context;

import cn.com.belterix.lechat.core.entity.Group;

import java.util.List;

public interface GroupService {
	
	public static final String TAG = "LeChat-GroupService";

	List<Group> loadGroups(Context context, String user_id);

	void addGroups(List<Group> groups, Context context);

	void addGroup(Group group, Context context);

}
