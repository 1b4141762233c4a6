/*
 * Manages the host's saved phrases through one routine, call. Inside one MsgResultTask it may
 * delete or add a phrase, and then it always fetches the whole list. The answer, parsed as
 * Phrases, refills phrases and the adapter's texts in the same order, so a row's position indexes
 * phrases. A tap returns that phrase's content to the caller with RESULT_OK.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's saved phrases on the server: a tap hands one back to the chat ("key_chat_commons"),
 * a long press deletes it, the box below adds one.
 */
public class CommonsActivity extends FoxIocActivity {

	/**
	 * Gson fills these fields by name from the server's JSON.
	 */
	private static class Phrase {
		String id;
		String content;
	}

	/**
	 * The server's answer: the MsgResult fields plus the phrase list.
	 */
	private static class Phrases extends MsgResult {
		List<Phrase> list;
	}

	private final List<Phrase> phrases = new ArrayList<Phrase>();
	private ArrayAdapter<String> adapter;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_commons);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.commons_title);
		input = (EditText) findViewById(R.id.commons_input);
		// Holds only the texts; phrases holds the matching ids at the same positions.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.class_listview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("key_chat_commons", phrases.get(position).content));
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press deletes at once, with no confirmation, and then reloads the list.
				call(phrases.get(position).id, null);
				return true;
			}
		});
		findViewById(R.id.commons_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				// Text that StringUtils.isValidInput rejects gets a warning and is never sent.
				if (StringUtils.isValidInput(text)) {
					call(null, text);
				} else {
					FoxToast.showWarning(CommonsActivity.this, R.string.warn_invalid_input, Toast.LENGTH_SHORT);
				}
			}
		});
		// With both arguments null, call only loads the list.
		call(null, null);
	}

	/** Deletes the phrase deleteId, or adds the phrase text, when given; then shows the list. */
	private void call(final String deleteId, final String text) {
		MsgResultTask.ask(this, Phrases.class, api -> {
			// When both are given, the delete wins; an add sends the text as both of savePhrase's
			// text arguments.
			String answer = deleteId != null ? api.deletePhrase(this, deleteId)
					: text != null ? api.savePhrase(this, text, text) : null;
			MsgResult done = answer != null ? new Gson().fromJson(answer, MsgResult.class) : null;
			// A failed add or delete throws with the server's message, so the list is not fetched.
			// When nothing was asked, done is null and the check is skipped.
			if (done != null && !done.isSuccess()) {
				throw new AlbumConnectException(done.getMsg());
			}
			return api.getPhrase(this);
		}, result -> {
			// The input is cleared only after an add has gone through.
			if (text != null) {
				input.setText("");
			}
			phrases.clear();
			adapter.clear();
			if (result.list != null) {
				phrases.addAll(result.list);
			}
			for (Phrase phrase : phrases) {
				adapter.add(phrase.content);
			}
		});
	}
}
