/*
 * Loads, for one notice, the list of classes it reached, and shows totals with a row per class.
 * onCreate reads the notice and sender ids and wires the row click, then load requests the classes
 * in the background. On success the rows and the summary are rebuilt from scratch. Row positions
 * index the same classes list that the click handler reads.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes a notice (extra "id"; "uid" its sender) went to, each with how many of it read the
 * notice; tapping a class opens its readers in TweetNoticeView.
 */
public class NoticeClassList extends FoxIocActivity {

	@ViewInject(id = R.id.notice_summary)
	private TextView tvSummary;
	@ViewInject(id = R.id.notice_rows)
	private ListView lvClasses;
	/**
	 * Notice id, sent as the request parameter and passed on as NOTICEID.
	 */
	private String id;
	private String uid;
	/**
	 * Kept in the same order as the adapter's rows, so a clicked row's position picks its class.
	 */
	private final List<NoticeClass> classes = new ArrayList<NoticeClass>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list_screen);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.notice_classes_title);
		id = getIntent().getStringExtra("id");
		uid = getIntent().getStringExtra("uid");
		lvClasses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Intent intent = new Intent(NoticeClassList.this, TweetNoticeView.class);
				intent.putExtra("NOTICEID", id);
				intent.putExtra("UID", uid);
				// The list has no header rows, so the position maps straight to classes.
				intent.putExtra("CLASSID", classes.get(position).classId);
				startActivity(intent);
			}
		});
		load();
	}

	private void load() {
		MsgResultTask<NoticeClasses> task = new MsgResultTask<NoticeClasses>(this, NoticeClasses.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				// params[0] is the notice id given to execute.
				return service.getNoticeClasses(mContext, params[0]);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<NoticeClasses>() {
			@Override
			public void onSucess(NoticeClasses result) {
				// Cleared and refilled on each success. A missing list leaves it empty, and the
				// summary then reads 0 and 0.
				classes.clear();
				if (result.list != null) {
					classes.addAll(result.list);
				}
				// The summary adds up every class. For example, classes with 3 read and 2 not
				// read, and with 5 read and 0 not read, give 8 read and 2 not read.
				int read = 0;
				int notRead = 0;
				List<String> rows = new ArrayList<String>();
				for (NoticeClass c : classes) {
					read += c.readCount;
					notRead += c.notReadCount;
					rows.add(getString(R.string.notice_class_row, c.name, c.readCount, c.notReadCount));
				}
				tvSummary.setText(getString(R.string.notice_readers_summary, read, notRead));
				lvClasses.setAdapter(new ArrayAdapter<String>(NoticeClassList.this,
						android.R.layout.simple_list_item_1, rows));
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// On failure the summary line shows the error. The list keeps its earlier rows.
				tvSummary.setText(exception.getMessage());
			}
		});
		// Nothing is sent until load runs, which is once per onCreate.
		task.execute(id);
	}

	/** Answer of GET notice/{id}/classes. */
	static class NoticeClasses extends MsgResult {
		List<NoticeClass> list;
	}

	static class NoticeClass {
		String classId;
		String name;
		int readCount;
		int notReadCount;
	}
}
