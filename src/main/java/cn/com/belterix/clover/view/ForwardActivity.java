/*
 * Builds the list of places a message can be forwarded to and opens the chat for the one chosen.
 * Recent conversations are read at once; contacts arrive later from a background task and are
 * appended. Every row goes through add(), which keeps targets, forums and the adapter in step, so
 * a row's position indexes all three. The tap hands the original forwarded content to
 * FleafChatView with the target's id, name and group, then closes this screen.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.LoadContactsTask;
import cn.com.belterix.clover.entity.ServiceBuilder;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards a message ("ForwardContent", an XmppMsg): lists the recent chats, then the contacts
 * (LoadContactsTask); the one picked opens its chat, which sends the message there.
 */
public class ForwardActivity extends FoxIocActivity {

	/** Per row: the chat's id and name, and its group (null for a person). */
	private final List<String[]> targets = new ArrayList<String[]>();
	/**
	 * Group of each row, or null for a person. It keeps the same length and order as targets.
	 */
	private final List<ForumDTO> forums = new ArrayList<ForumDTO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.view_title_tweets_relay);
		AppContext app = AppContext.getInstance();
		ServiceBuilder builder = new ServiceBuilder();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (XmppMsg chat : XmppDbTool.getInstance(this).selectConversations(app.getHost().getId())) {
			// Only conversations whose sys value is 0 are offered; every other conversation is
			// skipped.
			if (chat.getSys() != 0) {
				continue;
			}
			ForumDTO forum = null;
			String name = chat.getUserName();
			if (chat.getGroupId() != null) {
				forum = new ForumDTO();
				forum.setGroupId(chat.getGroupId());
				// The group id's text before the first ":" must be a number. For example,
				// "42:room" gives 42; any other text throws NumberFormatException.
				forum.setId(Long.parseLong(chat.getGroupId().split(":")[0]));
				forum.setName(chat.getGroupName());
				// A group row is named after the group rather than the sender.
				name = chat.getGroupName();
			}
			add(adapter, builder.trimFriendId(chat.getFriendid()), name, forum);
		}
		LoadContactsTask contacts = new LoadContactsTask(this);
		contacts.setTaskListener(new BaseTask.TaskListener<List<ContactGroup>>() {
			@Override
			public void onSucess(List<ContactGroup> groups) {
				for (ContactGroup group : groups) {
					// A group with no user list counts as empty.
					for (User user : group.getList() == null ? new ArrayList<User>() : group.getList()) {
						add(adapter, String.valueOf(user.getUserId()), user.getName(), null);
					}
				}
			}
		});
		// Contacts are added only after the recent chats are already listed, so they always come
		// below them.
		contacts.execute(false);
		ListView list = (ListView) findViewById(R.id.class_listview);
		list.setEmptyView(findViewById(R.id.emptyView));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ForwardActivity.this, FleafChatView.class);
				intent.putExtra("ViewFlag", "forward_view");
				intent.putExtra("ForwardContent", getIntent().getSerializableExtra("ForwardContent"));
				intent.putExtra("key_contact_id", targets.get(position)[0]);
				intent.putExtra("key_contact_name", targets.get(position)[1]);
				intent.putExtra("key_forum_dto", forums.get(position));
				startActivity(intent);
				// Finishing here means going back from the chat skips this list.
				finish();
			}
		});
	}

	/** Adds a chat once (a contact that is a recent chat already is left out). */
	private void add(ArrayAdapter<String> adapter, String id, String name, ForumDTO forum) {
		// Ids are compared as text with equals. A contact's String.valueOf(userId) matches a
		// recent chat only if trimFriendId produced exactly the same text.
		for (String[] target : targets) {
			if (target[0].equals(id)) {
				return;
			}
		}
		targets.add(new String[] { id, name });
		forums.add(forum);
		adapter.add(name);
	}
}
