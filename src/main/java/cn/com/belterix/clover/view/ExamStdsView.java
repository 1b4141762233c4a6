/*
 * Lists the students for one exam and class, and opens a question view for the student that is
 * tapped. onCreate reads the exam, class id and title from the intent extras, and requestDatas
 * hands requestDatasTask to the application's executor, which calls tweetService.loadExamStds. The
 * task touches the UI only by sending a message code to a static Handler that holds the activity
 * weakly. That Handler replaces datas and redraws, or shows a toast, and in every case ends the
 * list's refresh state. Pull-to-refresh repeats the same request.
 */
package cn.com.belterix.clover.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.ExamDTO;
import cn.com.belterix.clover.manager.dto.ExamStd;
import cn.com.belterix.clover.manager.dto.ExamStds;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;

import com.cysano.foxutils.exception.HttpException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as its own item-click and pull-to-refresh listener.
 */
public class ExamStdsView extends BaseStackActivity implements 
		AdapterView.OnItemClickListener, RefreshListView.OnTaskDoingListener {

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	
	private ExamStdsAdapter adapter;
	private ExamDTO examDTO;
	private HeaderView headerView;
	private ImageView btnBack;
	
	@Inject
	private TweetService tweetService;
	
	/**
	 * Codes sent from requestDatasTask to mHandler. Each path of the task sends exactly one of
	 * them.
	 */
	private static final int NETWORK_ERROR = -1;
	private static final int NOTIFY_DATASET_CHANGED = 0;
	private static final int NO_DATA_REFURBISH = 1;
	
	private LayoutInflater inflater;
	private AppContext appContext;
	private Resources res;
	/**
	 * Null when the extra is absent, and then the header shows a default title.
	 */
	private String headerTitle;
	
	/**
	 * Defaults to "" when the extras lack "classId".
	 */
	private String classId;

	/**
	 * Built during construction, so it is bound to the main thread. It holds the activity only
	 * through a WeakReference.
	 */
	Handler mHandler = new mHandler(this);
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_stds_layout);
		appContext = (AppContext)getApplication();
		res = appContext.getResources();
		// init only configures the list, so it can run before the extras are read.
		init();
		inflater = LayoutInflater.from(this);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// requestDatasTask reads examDTO.getId(), and onItemClick passes the same object on.
			examDTO = b.getParcelable("ExamDTO");
			classId = b.getString("classId", "");
			headerTitle = b.getString("HeaderTitle");
		}
		
		initHeaderView(savedInstanceState);
		
		adapter = new ExamStdsAdapter();
		mListView.setAdapter(adapter);
		requestDatas();
	}
	
	private void requestDatas() {
		appContext.getExecutor().execute(requestDatasTask);
	}
	
	private Runnable requestDatasTask = new Runnable() {
		@Override
		public void run() {
				ExamStds tempExamStds;
				try {
					tempExamStds = tweetService.loadExamStds(classId,examDTO.getId(), ExamStdsView.this);
					
					// A non-null result that is not successful is told as no data, as a null one is.
					if (tempExamStds != null) {
						if (tempExamStds.isSuccess()) {
							Message msg = new Message();
							msg.what = NOTIFY_DATASET_CHANGED;
							msg.obj = tempExamStds.getList();
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(NO_DATA_REFURBISH);
						}
					} else {
						mHandler.sendEmptyMessage(NO_DATA_REFURBISH);
					}
				} catch (TweetException e) {
					mHandler.sendEmptyMessage(NETWORK_ERROR);
					e.printStackTrace();
				} catch (HttpException e) {
					mHandler.sendEmptyMessage(NETWORK_ERROR);
					e.printStackTrace();
				}
		};
	};
	
	static class mHandler extends Handler{
		WeakReference<ExamStdsView> reference;
		public mHandler(ExamStdsView activity){
			reference = new WeakReference<ExamStdsView>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ExamStdsView activity = reference.get();
			// The activity may already have been collected when a late reply arrives
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case NOTIFY_DATASET_CHANGED:
				// Clearing first makes every successful load, including a refresh, a full replace.
				activity.datas.clear();
				activity.datas.addAll((ArrayList<ExamStd>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				break;
			case NO_DATA_REFURBISH:
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				break;
			}
			// Runs after every code, so the refresh indicator stops on success, on no data and on
			// error alike.
			activity.mListView.refreshingDataComplete();
		}
	}
	
	private void init () {
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		// There is no footer, and loadMoreData does nothing. Reloading happens only through
		// pull-to-refresh.
		mListView.removeFooterView();
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);
	}
	
	private void initHeaderView(Bundle savedInstanceState) {
		headerView = new HeaderView(ExamStdsView.this, ViewType.FROM_EXAM);
		headerView.onCreate(savedInstanceState);
		if (headerTitle != null)
			headerView.setTitle(headerTitle);
		else
			headerView.setTitle(R.string.titile_exam_header);
		
		btnBack = headerView.getRivBack();
		// The back arrow finishes only this activity, while the close text calls resertStack from
		// the base class.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerView.getTvClose().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resertStack();
			}
		});
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	public void refreshingData(RefreshListView view) {
		// Repeats the full request, and its result replaces the current rows.
		requestDatas();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
	}

	/**
	 * Written only in mHandler's handleMessage, on the main thread, which the adapter reads from.
	 */
	ArrayList<ExamStd> datas = new ArrayList<ExamStd>();
	class ExamStdsAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return datas.size();
		}
		
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_exam_stds, null);
				holder = new ViewHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.tvName.setText(datas.get(position).getName());
			
			return convertView;
		}

		class ViewHolder {
			private TextView tvName;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracts the header views. For example, with one header, position 1 is datas index 0.
		int mPosition = position - mListView.getHeaderViewsCount();
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// ExamQuestionView receives the student's UID, the same ExamDTO and a StudentFlag of true.
		b.putLong("UID", datas.get(mPosition).getUid());
		b.putParcelable("ExamDTO", examDTO);
		b.putBoolean("StudentFlag", true);
		intent.putExtras(b);
		intent.setClass(this, ExamQuestionView.class);
		startActivity(intent);
	}
	
}
