/*
 * Shows a full-screen list that is rebuilt on every edit of the input from two sources: the
 * contacts AppContext offers for search, then its forum list. Each match goes into found and its
 * label into the adapter at the same position, so a tapped row's index picks its object back out
 * of found. Opening a match starts its chat or card and dismisses the dialog. Every dismissal,
 * whether by cancel, back or a chosen row, sends the handler's message 0.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.User;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover_mmjy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the contact book (AppContext's search items) and the chat groups by name as the user
 * types; a found contact opens its chat (or its card), a group its chat. Closing it sends message
 * 0 to the handler (the page shows its header again).
 */
public class SearchDialog extends Dialog {

	/**
	 * Told after each show, not just the first, so the owner decides each time whether the contact
	 * book still needs loading.
	 */
	public interface LoadContactsListener {
		/** The search opens: the contact book is to be loaded when it is not. */
		void onLoadContactsListener();
	}

	private final AppContext appContext;
	/**
	 * Holds the matched Users and ForumDTOs, parallel to the adapter's rows; only these two types
	 * are ever added, which open relies on when it casts.
	 */
	private final List<Object> found = new ArrayList<Object>();
	private final ArrayAdapter<String> adapter;
	private final EditText input;
	private Activity activity;
	/**
	 * False unless setActivity set it, so by default a found contact opens its chat.
	 */
	private boolean toProfile;
	private LoadContactsListener loadContactsListener;

	public SearchDialog(Activity activity, String host, Handler handler, AppContext appContext) {
		this(activity, handler, appContext);
	}

	public SearchDialog(Activity activity, final Handler handler, AppContext appContext) {
		super(activity, android.R.style.Theme_Light_NoTitleBar);
		this.activity = activity;
		this.appContext = appContext;
		setContentView(R.layout.dialog_search);
		input = (EditText) findViewById(R.id.search_input);
		ListView list = (ListView) findViewById(R.id.search_list);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The key is trimmed and lowercased once here, and search compares it against
				// lowercased names; a key of only spaces becomes empty and clears the list.
				search(s.toString().trim().toLowerCase());
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(found.get(position));
			}
		});
		findViewById(R.id.search_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Set once in the constructor; a later setOnDismissListener would replace it, and the
		// handler would then no longer hear message 0.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				handler.sendEmptyMessage(0);
			}
		});
	}

	/** toProfile: a found contact opens its card instead of its chat. */
	public void setActivity(Activity activity, boolean toProfile) {
		// Later searches format group labels with this activity's strings and open their screens
		// from it.
		this.activity = activity;
		this.toProfile = toProfile;
	}

	public void setLoadContactsListener(LoadContactsListener listener) {
		loadContactsListener = listener;
	}

	@Override
	public void show() {
		// Clearing the text fires afterTextChanged with an empty key, which empties last time's
		// results before the dialog appears.
		input.setText("");
		super.show();
		if (loadContactsListener != null) {
			loadContactsListener.onLoadContactsListener();
		}
	}

	private void search(String key) {
		// found and the adapter are cleared and filled together, so their positions never drift
		// apart.
		found.clear();
		adapter.clear();
		if (key.length() > 0) {
			for (User user : appContext.getContactSearchItems()) {
				if (user.getName() != null && user.getName().toLowerCase().contains(key)) {
					found.add(user);
					adapter.add(user.getName());
				}
			}
			List<ForumDTO> forums = appContext.getForumList();
			// A missing forum list counts as no groups, so contacts are still searched.
			for (ForumDTO forum : forums == null ? new ArrayList<ForumDTO>() : forums) {
				if (forum.getName() != null && forum.getName().toLowerCase().contains(key)) {
					found.add(forum);
					// Group rows are labelled through search_group, while contacts show their bare
					// name. For key li, contact Lily and group Lions give the rows Lily and the
					// formatted Lions, and found holds the User, then the ForumDTO.
					adapter.add(activity.getString(R.string.search_group, forum.getName()));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void open(Object item) {
		if (item instanceof ForumDTO) {
			ForumDTO forum = (ForumDTO) item;
			UIUtils.toChatView(activity, String.valueOf(forum.getId()), forum);
		} else {
			User user = (User) item;
			String id = String.valueOf(user.getUserId());
			if (toProfile) {
				UIhelper.toSinature(activity, id, user.getRole(), user.getName(), true);
			} else {
				Intent intent = new Intent(activity, FleafChatView.class);
				intent.putExtra("key_contact_id", id);
				intent.putExtra("key_contact_name", user.getName());
				activity.startActivity(intent);
			}
		}
		dismiss();
	}
}
