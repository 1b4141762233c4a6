/*
 * Lists the receivers of a notice with their read state. load runs a MsgResultTask whose call does
 * a plain HTTP GET through AppContext's HttpUtils instead of an AlbumApiImpl method, and the task
 * turns the reply into Readers. The listener builds one line per receiver and a summary of read
 * and unread counts. On failure it shows the error message in the summary instead.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who has read a notice (extra "NOTICEID"; "UID" its sender) and who has not, from
 * GET services/lexin/notice/{id}/readers; the extra "CLASSID" keeps to one class.
 */
public class TweetNoticeView extends FoxIocActivity {

	@ViewInject(id = R.id.notice_summary)
	private TextView tvSummary;
	@ViewInject(id = R.id.notice_rows)
	private ListView lvReaders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list_screen);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.notice_readers_title);
		// A null CLASSID leaves the classId query parameter out of the request.
		load(getIntent().getStringExtra("NOTICEID"), getIntent().getStringExtra("CLASSID"));
	}

	private void load(String noticeId, String classId) {
		MsgResultTask<Readers> task = new MsgResultTask<Readers>(this, Readers.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				HttpUtils httpUtils = AppContext.getInstance().getHttpUtils();
				Map<String, String> query = new HashMap<String, String>();
				// params follow execute(noticeId, classId): params[0] goes into the path and
				// params[1] into the query.
				if (params[1] != null) {
					query.put("classId", params[1]);
				}
				// formatUrl joins the host, the path holding the notice id and the query map; the
				// returned body is what the task parses.
				return httpUtils.httpGetForString(mContext, HttpUtils.formatUrl(
						httpUtils.getHost() + "services/lexin/notice/" + params[0] + "/readers", query));
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Readers>() {
			@Override
			public void onSucess(Readers result) {
				int read = 0;
				List<String> rows = new ArrayList<String>();
				// A null list gives no rows and a summary of 0 read and 0 unread.
				if (result.list != null) {
					for (Reader r : result.list) {
						// Unread takes precedence: a receiver with read false shows as unread
						// whatever receipted holds.
						int format = !r.read ? R.string.notice_reader_unread
								: r.receipted ? R.string.notice_reader_receipted : R.string.notice_reader_read;
						rows.add(getString(format, r.name));
						read += r.read ? 1 : 0;
					}
				}
				// Unread is the row count minus the read count, so 10 receivers with 7 read give 7
				// and 3.
				tvSummary.setText(getString(R.string.notice_readers_summary, read, rows.size() - read));
				lvReaders.setAdapter(new ArrayAdapter<String>(TweetNoticeView.this,
						android.R.layout.simple_list_item_1, rows));
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				// The message replaces the summary, and the list keeps no adapter.
				tvSummary.setText(exception.getMessage());
			}
		});
		task.execute(noticeId, classId);
	}

	/** Answer of GET notice/{id}/readers: the receivers, those who read it first. */
	static class Readers extends MsgResult {
		/**
		 * May be null, which onSucess handles as an empty list.
		 */
		List<Reader> list;
	}

	/**
	 * Each flag is false unless the parsed reply sets it.
	 */
	static class Reader {
		String name;
		boolean read;
		boolean receipted;
	}
}
