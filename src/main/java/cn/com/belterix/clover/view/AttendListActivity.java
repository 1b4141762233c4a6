/*
 * Lists the participants of one class activity. onCreate builds the adapter, then asks
 * ActivityNetImpl for the attendee list, passing the activity id and this screen's handler. The
 * answer comes back as a Message handled on the UI thread. It either replaces the list or toasts a
 * network warning, and in every case it attaches the empty view.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.LikeUser;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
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
 * Who takes part in the class activity "ativityId" (ActivityNet.requestAttendsList).
 */
public class AttendListActivity extends FoxIocActivity {

	@ViewInject(id = R.id.class_listview)
	private ListView listView;
	@ViewInject(id = R.id.emptyView)
	private View emptyView;
	@Inject
	private HttpUtils httpUtils;
	private QuickAdapter<LikeUser> adapter;

	/**
	 * Created as a field, so it binds to the looper of the thread that builds the activity, the UI
	 * thread, and handleMessage may touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A success message with a null obj leaves the list as it is; any other kind of
			// message only falls through to the empty view.
			if (msg.what == ActivityNetImpl.MSG_ATTENDS && msg.obj != null) {
				adapter.replaceAll((List<LikeUser>) msg.obj);
			} else if (msg.what == ActivityNetImpl.MSG_FAILED) {
				FoxToast.showWarning(AttendListActivity.this, R.string.check_network_status, Toast.LENGTH_SHORT);
			}
			// Attached only once an answer arrives, so the empty view does not show while loading.
			listView.setEmptyView(emptyView);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.attend_list_title);
		adapter = new QuickAdapter<LikeUser>(this, R.layout.profile_list_item, new ArrayList<LikeUser>()) {
			@Override
			protected void convert(BaseAdapterHelper helper, LikeUser item) {
				helper.setText(R.id.profile_item_title, item.getName());
			}
		};
		listView.setAdapter(adapter);
		Map<String, Object> params = new HashMap<String, Object>();
		// Read under the key "ativityId"; a missing extra sends id 0.
		params.put("id", getIntent().getLongExtra("ativityId", 0));
		// The handler is passed along so the result comes back as a message this screen checks for
		// MSG_ATTENDS or MSG_FAILED.
		new ActivityNetImpl((AppContext) getApplication(), httpUtils).requestAttendsList(params, handler);
	}
}
