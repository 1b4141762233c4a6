package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The school's class activeness ranking for the last week (GET cs/{schoolId}/last/week/roll). A
 * member of a class can cheer for it once a day (POST cs/{classId}/support), which raises it.
 */
public class ActivenessMainView extends FoxIocActivity {

	@ViewInject(id = R.id.activeness_list)
	private ListView listView;
	@ViewInject(id = R.id.activeness_empty)
	private View emptyView;
	@ViewInject(id = R.id.activeness_cheer)
	private Button cheer;
	private QuickAdapter<RankItem> adapter;
	private BaseTask<String, ? extends MsgResult> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_activeness);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.activeness_main_title);
		adapter = new QuickAdapter<RankItem>(this, R.layout.profile_list_item, new ArrayList<RankItem>()) {
			@Override
			protected void convert(BaseAdapterHelper helper, RankItem item) {
				helper.setText(R.id.profile_item_title, getString(R.string.activeness_main_rank,
						helper.getPosition() + 1, item.className));
				helper.setText(R.id.profile_item_sub, getString(R.string.activeness_main_cheers, item.count));
				helper.setText(R.id.profile_item_extra, item.percent + "%");
			}
		};
		listView.setAdapter(adapter);
		final String classId = AppContext.getInstance().getHost().getClassId();
		cheer.setVisibility(TextUtils.isEmpty(classId) ? View.GONE : View.VISIBLE);
		cheer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cheer(v, classId);
			}
		});
		load();
	}

	private static String url(String path) {
		return AppContext.getInstance().getHttpUtils().getHost() + "services/lexin/" + path;
	}

	private void load() {
		ContactItem host = AppContext.getInstance().getHost();
		if (TextUtils.isEmpty(host.getSchoolId())) {
			listView.setEmptyView(emptyView);
			return;
		}
		BaseTask<String, RankResult> load = new MsgResultTask<RankResult>(this, RankResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				Map<String, Object> query = new HashMap<String, Object>();
				query.put("page", 1);
				query.put("limit", 50);
				return AppContext.getInstance().getHttpUtils().httpGetForString(mContext,
						HttpUtils.formatUrl(url("cs/" + params[0] + "/last/week/roll"), query));
			}
		};
		load.setTaskListener(new BaseTask.TaskListener<RankResult>() {
			@Override
			public void onSucess(RankResult result) {
				adapter.replaceAll(result.list != null ? result.list : new ArrayList<RankItem>());
				listView.setEmptyView(emptyView);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(ActivenessMainView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task = load;
		load.execute(host.getSchoolId());
	}

	private void cheer(View anchor, String classId) {
		BaseTask<String, MsgResult> support = new MsgResultTask<MsgResult>(this, MsgResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return AppContext.getInstance().getHttpUtils().httpPostForString(mContext,
						url("cs/" + params[0] + "/support"), new HashMap<String, Object>());
			}
		};
		support.setFeedListener(new DefaultFeedListener(anchor));
		support.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				FoxToast.showToast(ActivenessMainView.this, R.string.activeness_main_cheered, Toast.LENGTH_SHORT);
				load();
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(ActivenessMainView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task = support;
		support.execute(classId);
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}

	static class RankResult extends MsgResult {
		List<RankItem> list;
	}

	/** A class's cheers in the last week; percent is against the top class. */
	static class RankItem {
		String classId;
		String className;
		int count;
		int percent;
	}
}
