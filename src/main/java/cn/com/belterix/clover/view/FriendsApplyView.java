/*
 * Lists the friend-request messages stored for the signed-in host and lets the user accept
 * unanswered ones. onCreate marks them, loads them into applies and calls show(). show() rebuilds
 * the adapter's text from applies, so the two always share positions. accept() calls the server;
 * on its answer it writes the new state to the local store, re-reads that one message and redraws.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover.service.xmpp.XmppMsg;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.lidroid.xutils.db.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend requests that came to the host (newest last); tapping one not yet answered accepts
 * it on the server, which makes the two friends. Opened from the requests' conversation.
 */
public class FriendsApplyView extends FoxIocActivity {

	private final List<XmppMsg> applies = new ArrayList<XmppMsg>();
	private ArrayAdapter<String> adapter;
	private XmppDbTool db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.view_title_friends_apply);
		db = XmppDbTool.getInstance(this);
		// Opening the screen updates every new-apply message with the value 1 before anything is
		// listed.
		db.updateAllHistoryReadState(null, null, SysType.NEW_APPLY.getSysTypeValue(), 1);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.class_listview);
		list.setEmptyView(findViewById(R.id.emptyView));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a request whose applyRes is 0 is accepted; tapping an answered one does
				// nothing.
				if (applies.get(position).getApplyRes() == 0) {
					accept(applies.get(position));
				}
			}
		});
		try {
			applies.addAll(db.selectApplyMsgs(AppContext.getInstance().getHost().getId(), null));
		} catch (DbException e) {
			FoxToast.showWarning(this, R.string.ex_network_error, Toast.LENGTH_SHORT);
		}
		show();
	}

	private void show() {
		adapter.clear();
		for (XmppMsg apply : applies) {
			// Answered requests show their message wrapped in the apply_accepted text.
			adapter.add(apply.getApplyRes() == 0 ? apply.getMessage() : getString(R.string.apply_accepted, apply.getMessage()));
		}
	}

	private void accept(final XmppMsg apply) {
		MsgResultTask.ask(this, MsgResult.class, api -> api.acceptFriend(this, apply.getFromUid()), result -> {
			db.updateApplyRes(apply.getFriendid(), 1);
			// The same instance is in applies, so indexOf finds its row. The fresh copy carries
			// the applyRes just written, so show() switches that row's text.
			applies.set(applies.indexOf(apply), db.selectOneMessage(apply.getUuid()));
			show();
		});
	}
}
