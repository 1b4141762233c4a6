/*
 * Shows the supporters of one class for a single day and lets the user page through the last seven
 * days. Every change of day goes through showDay. It recomputes that day's midnight, clears the
 * list, cancels the previous day's request and starts a new ActivenessMainView.Call for the date.
 * Only the latest request is kept in task, so at most one day's request runs at a time.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.ActivenessPowerResult;
import cn.com.belterix.clover.net.impl.ActivenessNetCommUtil;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Who cheered for a class ("classId", a Long) day by day over the last week, today first; the
 * buttons step back and forth between the seven days.
 */
public class ActivenessWeekDetailView extends FoxIocActivity {

	/**
	 * Number of days that can be chosen; daysBack runs from 0 (today) to WEEK_DAYS - 1 (six days
	 * back).
	 */
	private static final int WEEK_DAYS = 7;

	@ViewInject(id = R.id.activeness_detail_prev)
	private Button prev;
	@ViewInject(id = R.id.activeness_detail_next)
	private Button next;
	@ViewInject(id = R.id.activeness_detail_date)
	private TextView dateView;
	@ViewInject(id = R.id.activeness_detail_count)
	private TextView countView;
	@ViewInject(id = R.id.activeness_detail_list)
	private ListView listView;
	@ViewInject(id = R.id.activeness_detail_empty)
	private View emptyView;
	private QuickAdapter<ActivenessPowerResult.Supporter> adapter;
	/**
	 * The single request in flight, replaced on every day change and cancelled in onDestroy.
	 */
	private ActivenessMainView.Call<ActivenessPowerResult> task;
	private long classId;
	/** How many days before today the shown day is (0 to WEEK_DAYS - 1). */
	private int daysBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_activeness_detail);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.activeness_detail_title);
		// -1 is used when the extra is missing, and it is still sent to the server as it is.
		classId = getIntent().getLongExtra("classId", -1L);
		adapter = new QuickAdapter<ActivenessPowerResult.Supporter>(this, R.layout.profile_list_item,
				new ArrayList<ActivenessPowerResult.Supporter>()) {
			@Override
			protected void convert(BaseAdapterHelper helper, ActivenessPowerResult.Supporter item) {
				helper.setText(R.id.profile_item_title, item.getName());
				// Shows only the hour and minute of each cheer; the date is already in the header.
				helper.setText(R.id.profile_item_sub, DateFormat.format("HH:mm", item.getTime()).toString());
				// Set to empty so no extra text ever shows in this list's rows.
				helper.setText(R.id.profile_item_extra, "");
			}
		};
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		View.OnClickListener step = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev goes one day further back and next one day closer to today. The bounds come
				// from the enabled state that showDay sets; for example, at daysBack 6 prev is
				// disabled.
				daysBack += v == prev ? 1 : -1;
				showDay();
			}
		};
		prev.setOnClickListener(step);
		next.setOnClickListener(step);
		showDay();
	}

	private void showDay() {
		// With WEEK_DAYS 7, prev is enabled for daysBack 0 to 5 and next for 1 to 6.
		prev.setEnabled(daysBack < WEEK_DAYS - 1);
		next.setEnabled(daysBack > 0);
		Calendar day = Calendar.getInstance();
		// Truncates to local midnight so the date sent stands for the whole day. For example,
		// daysBack 2 on a Wednesday at 15:30 gives Monday 00:00:00.000.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		dateView.setText(DateFormat.format("yyyy-MM-dd", day));
		// Count and list are cleared at once, so the previous day's data is not shown under the
		// new date while the new day loads.
		countView.setText("");
		adapter.clear();
		// Cancels the earlier day's request before starting the next one, because with quick taps
		// an older answer could otherwise arrive after a newer one.
		if (task != null) {
			task.cancelTask();
		}
		// Must be final so the anonymous Call can read it.
		final long date = day.getTimeInMillis();
		task = new ActivenessMainView.Call<ActivenessPowerResult>(this) {
			@Override
			ActivenessPowerResult call() throws AlbumConnectException {
				return ActivenessNetCommUtil.getClassPowerDetail(mContext, classId, date);
			}

			@Override
			void done(ActivenessPowerResult result) {
				adapter.replaceAll(result.getList());
				// The count is the size of the returned list; for example, 3 supporters fill the
				// format string with 3.
				countView.setText(getString(R.string.activeness_detail_count, result.getList().size()));
			}
		};
		task.execute();
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}
