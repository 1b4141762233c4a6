/*
 * Shows the list of student submissions for one homework, fetched 15 at a time into a
 * RefreshListView. onCreate reads the homework, class and title extras, wires up the list and
 * header, then starts the first fetch. Pull-to-refresh, load-more and a RESULT_OK from
 * HomeWorkSiftActivity lead to requestStudentWorks or requestMoreStudentWorks. Each of those runs
 * a Runnable on the app executor that calls HomeWorkService.loadStudentWorks and posts the outcome
 * to MyHandler. The handler updates the shared datas list on the main thread and tells the list
 * view whether more pages remain; tapping a submitted row opens HomeWorkStdSubmitActivity.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.ActivityManager;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksList;
import cn.com.belterix.clover.manager.homeworkdto.HWTeacherSiftDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HWStudentWorksActivity extends FoxIocActivity implements
		RefreshListView.OnTaskDoingListener {

	private AppContext appContext;
	private LayoutInflater inflater;
	private Resources res;
	private StudentWorksAdapter adapter;
	private String attachCountStr;// 附件显示

	private String homeWorkId;
	private int flag;
	private String classId;
	private String headerTitle;

	private HeaderView headerView;
	private RotateImageView headerBack;
	private TextView headerSift;

	/**
	 * Page number used by load-more: reset to 1 by every refresh and incremented before each
	 * load-more fetch.
	 */
	private int currentPage = 1; // 当前页
	private String teacherId = null; // 教师id
	/**
	 * Cleared before each fetch starts, then set by the worker task from the size of the page it
	 * fetched, and read by requestMoreComplete on the main thread.
	 */
	private boolean isExistMoreData = true; // 判定是否有更多列表记录
	/**
	 * Both fetch tasks synchronize on this one instance, so their bodies never run at the same
	 * time even if the executor starts them together.
	 */
	private String obj = new String(); // 进行同步实例
	/**
	 * Rows shown by the adapter; only MyHandler changes it, on the main thread, replacing it on
	 * refresh and appending to it on load-more.
	 */
	private ArrayList<HWStudentWorksDTO> datas = new ArrayList<HWStudentWorksDTO>();
	private boolean isStudent; // 判定是否为学生
	/**
	 * Handed to HomeWorkSiftActivity only when it holds at least one entry.
	 */
	private ArrayList<HWTeacherSiftDTO> teachers;

	/**
	 * Message codes sent from the fetch tasks to MyHandler: first page loaded, further page
	 * loaded, null result or list, and a service or HTTP exception.
	 */
	private static final int REQUEST_SUSSECC = 1000;
	private static final int REQUEST_MORE_SUSSECC = 1001;
	private static final int REQUEST_ERROR = 1002;
	private static final int NETWORK_ERROR = 1003;

	private MyHandler mHandler = new MyHandler(this);
	private BitmapManager bitmapManager;// 加载的图片管理类
	/**
	 * Comes from the MsgNotification extra; when true, both tasks drop students whose answers list
	 * is present but empty.
	 */
	private boolean isMsgNotice = false; // 信息服务进入标识
	@Inject
	private HomeWorkService homeWorkService;
	/**
	 * Page size; a page holding exactly this many rows is taken to mean another page may exist.
	 */
	private static final int limit = 15;
	@Inject
	public HttpUtils httpUtils;

	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;

	/**
	 * Ends the pull-to-refresh state and redraws the rows; the handler calls it after every
	 * refresh outcome, errors included.
	 */
	private void requestComplete() {
		mListView.refreshingDataComplete();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Chooses the footer state from isExistMoreData as the task left it. Example: after a page of
	 * 15 the footer stays ready for more, after a page of 9 the list reports no more data.
	 */
	private void requestMoreComplete() {
		if (isExistMoreData) {
			mListView.setExistMoreData(true);
			mListView.loadMoreDataComplete();
		} else {
			mListView.noMoreDataToBeLoaded();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with ActivityManager, because the back key and the header back and close
		// buttons all finish screens through that manager.
		ActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.homework_sift_list_layout);
		appContext = (AppContext) getApplication();
		res = appContext.getResources();
		// Only students see the sort button in the header.
		isStudent = appContext.getHost().isStudent();// 区分是否为学生
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.photo_default));
		attachCountStr = res.getString(R.string.hw_tv_attach_count);
		// Extras may be absent; then homeWorkId, classId and headerTitle stay null and the header
		// falls back to the default title.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			homeWorkId = b.getString("HomeWorkId");
			headerTitle = b.getString("HeaderTitle");
			isMsgNotice = b.getBoolean("MsgNotification");
			classId = b.getString("classId");

		}
		adapter = new StudentWorksAdapter();
		mListView.setAdapter(adapter);
		// The list starts with its header shown, its footer removed and the loading animation
		// running, so the first fetch looks like a pull-to-refresh that requestComplete later
		// ends.
		mListView.showHeaderView();
		mListView.removeFooterView();
		mListView.startLoadingAnimation();
		mListView.setOnTaskDoingListener(this);
		mListView.setOnItemClickListener(new mOnItemClickListener());
		// Header setup reads headerTitle and isStudent, so it must come after the extras and the
		// host have been read.
		initHeader(savedInstanceState);
		requestStudentWorks();
	}

	/**
	 * Builds the header: the title comes from the extra or a default string, back finishes this
	 * screen, close finishes every activity the manager tracks, and sort opens
	 * HomeWorkSiftActivity for a result.
	 */
	void initHeader(Bundle savedInstanceState) {

		headerView = new HeaderView(this, ViewType.FROM_HOMEWORK);
		headerView.onCreate(savedInstanceState);
		if (headerTitle != null) {
			headerView.setTitle(headerTitle);
		} else {
			headerView.setTitle(R.string.hw_homework_stu_content_title);

		}
		headerBack = headerView.getRivBack();
		headerSift = headerView.getOperateTextView();
		headerSift.setText(R.string.tv_sort);
		if (isStudent) {
			headerSift.setVisibility(View.VISIBLE);
		} else {
			headerSift.setVisibility(View.INVISIBLE);
		}


		headerBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityManager.getInstance().finishActivity();
			}
		});
		headerView.getTvClose().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityManager.getInstance().finishAllActivity();

			}
		});

		headerSift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(appContext, HomeWorkSiftActivity.class);
				// Without any teachers the sift screen starts with no extras at all.
				if (teachers != null && teachers.size() > 0) {
					Bundle b = new Bundle();
					b.putParcelableArrayList("TempTeachers", teachers);
					intent.putExtras(b);
				}
				// Request code 0; onActivityResult ignores the code and reloads on any RESULT_OK.
				startActivityForResult(intent, 0);
			}
		});
	}

	

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		// Back is consumed (the method returns true) and finishes this activity through
		// ActivityManager instead of the default handling; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isExit = true;
			ActivityManager.getInstance().finishActivity();
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}

	/** HomeWorkSiftActivity's choice (kept in the settings) lists the works anew. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			requestStudentWorks();
		}
	}

	/**
	 * 获取当前页学生作业列表
	 */
	private void requestStudentWorks() {
		// Resetting to 1 makes the next load-more ask for page 2; the flag stays false until the
		// task reports the page size.
		currentPage = 1;
		isExistMoreData = false;
		appContext.getExecutor().execute(requestStudentWorksTask);
	}

	/**
	 * 获取更多学生作业列表
	 */
	private void requestMoreStudentWorks() {
		// Incremented before the task reads it. Example: after a refresh currentPage is 1, so this
		// fetch asks for page 2.
		currentPage++;
		isExistMoreData = false;
		appContext.getExecutor().execute(requestMoreStudentWorksTask);
	}

	/**
	 * 获取bean配置文件位置
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	/**
	 * 获取当前页面class
	 */
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * 实现接口，重新获取列表
	 */
	@Override
	public void refreshingData(RefreshListView view) {
		requestStudentWorks();
	}

	/**
	 * 实现接口，加载更多列表
	 */
	@Override
	public void loadMoreData(RefreshListView view) {
		requestMoreStudentWorks();
	}

	/**
	 * 获取当前页列表的线程
	 */
	private Runnable requestStudentWorksTask = new Runnable() {

		@Override
		public void run() {
			// Holds the shared lock for the whole fetch, so it cannot interleave with a load-more
			// fetch.
			synchronized (obj) {
				try {
					// Always asks for page 1 with the page size, for this class and homework and
					// the current user's id.
					HWStudentWorksList tempDatas = homeWorkService.loadStudentWorks(classId,
							appContext.getHost().getId(), homeWorkId, 1, limit,
							appContext);
					
				if (tempDatas != null && tempDatas.getList() != null) {
						int fetched = tempDatas.getList().size();
						if (isMsgNotice) {
							// Loops backwards so that removing an element does not shift indexes
							// still to be checked. A null answers list is kept; only an empty one
							// is removed.
							for (int i = tempDatas.getList().size() - 1; i > -1; i--) {
								if (tempDatas.getList().get(i).getAnswers() != null
										&& tempDatas.getList().get(i).getAnswers().size() == 0) {
									tempDatas.getList().remove(
											tempDatas.getList().get(i));
								}
							}
						}
						// The check counts the page as fetched, before filtering. Example: 15
						// fetched and 2 filtered leaves 13, and more data is still assumed.
						if (fetched > (limit - 1)) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						// The flag is set before the message is posted, so requestMoreComplete in
						// the handler sees the new value.
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						msg.obj = tempDatas.getList();
						mHandler.sendMessage(msg);
					} else {
						// A null result or null list counts as no data rather than as a network
						// error.
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	/**
	 * 获得更多学生列表线程
	 */
	private Runnable requestMoreStudentWorksTask = new Runnable() {

		@Override
		public void run() {
			synchronized (obj) {
				try {
					// Works like the first-page task except that it asks for currentPage and the
					// handler appends to the rows instead of replacing them.
					HWStudentWorksList tempDatas = homeWorkService.loadStudentWorks(classId,
							appContext.getHost().getId(), homeWorkId,
							currentPage, limit, appContext);
					if (tempDatas != null && tempDatas.getList() != null) {
						int fetched = tempDatas.getList().size();
						if (isMsgNotice) {
							for (int i = tempDatas.getList().size() - 1; i > -1; i--) {
								if (tempDatas.getList().get(i).getAnswers() != null
										&& tempDatas.getList().get(i).getAnswers().size() == 0) {
									tempDatas.getList().remove(
											tempDatas.getList().get(i));
								}
							}
						}
						// Example: a page 2 with 15 rows keeps load-more available; a page 2 with
						// 7 rows ends it.
						if (fetched > (limit - 1)) {
							isExistMoreData = true;
						} else {
							isExistMoreData = false;
						}
						Message msg = new Message();
						msg.what = REQUEST_MORE_SUSSECC;
						msg.obj = tempDatas.getList();
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};

	/**
	 * 配置异步加载信息的handler
	 */
	static class MyHandler extends Handler {
		// 持有弱引用HWStudentWorksActivity,GC回收时会被回收掉.
		WeakReference<HWStudentWorksActivity> reference;

		public MyHandler(HWStudentWorksActivity activity) {
			reference = new WeakReference<HWStudentWorksActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler holds the activity only weakly; once the activity is collected, pending
			// results are dropped.
			HWStudentWorksActivity activity = reference.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case REQUEST_SUSSECC:
				// A refresh replaces all rows, then ends both the refresh and the load-more
				// states.
				activity.datas.clear();
				activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
				activity.requestComplete();
				activity.requestMoreComplete();

				break;
			case REQUEST_MORE_SUSSECC:
				// Load-more appends and leaves the pull-to-refresh state alone.
				activity.datas.addAll((ArrayList<HWStudentWorksDTO>) msg.obj);
				activity.adapter.notifyDataSetChanged();
				activity.requestMoreComplete();

				break;
			// Errors still call both completion methods so no spinner is left running.
			// isExistMoreData was cleared before the fetch and stays false, so the list reports no
			// more data.
			case REQUEST_ERROR:
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				activity.requestComplete();
				activity.requestMoreComplete();

				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				activity.requestComplete();
				activity.requestMoreComplete();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * listview适配adapter
	 */
	class StudentWorksAdapter extends BaseAdapter {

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
			// Row ids are just positions.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated once and its views are cached in a ViewHolder tag. Recycled rows
			// reuse them, so each branch below must set every view it changes.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_hw_studentwork_layout, null);
				holder = new ViewHolder();
				holder.img_photo = (ImageView) convertView
						.findViewById(R.id.img_photo);
				holder.img_photo_default = (ImageView) convertView
						.findViewById(R.id.img_photo_default);
				holder.item_conversation_arrow = (ImageView) convertView
						.findViewById(R.id.item_conversation_arrow);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_cls_name = (TextView) convertView
						.findViewById(R.id.tv_cls_name);
				holder.tv_attach_count = (TextView) convertView
						.findViewById(R.id.tv_attach_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The avatar URL is built from the HTTP client's host and the student's uid; the uid
			// and "student" are passed along with the target view.
			bitmapManager.loadAvatarBitmap(
					appContext,
					Constants.buildLoadAvatarUrl(httpUtils.getHost(), datas.get(
							position).getUid()), datas.get(position).getUid(),
					"student", holder.img_photo);
			holder.tv_cls_name.setText(datas.get(position).getClassName());
			holder.tv_name.setText(datas.get(position).getName());
			holder.tv_attach_count.setVisibility(View.VISIBLE);
			// An empty count marks a student who has not submitted: no arrow or date, the HTML
			// "not submitted" text and the default photo overlay. Otherwise the date, the
			// "submitted" text and the arrow show and the overlay is hidden.
			if (StringUtils.isEmpty((datas.get(position).getCount()))) {
				holder.item_conversation_arrow.setVisibility(View.INVISIBLE);
				holder.tv_date.setVisibility(View.GONE);
				holder.tv_attach_count
						.setText(Html.fromHtml(getResources().getString(
								R.string.hw_item_no_submit)));
				holder.img_photo_default.setVisibility(View.VISIBLE);
			} else {
				holder.item_conversation_arrow.setVisibility(View.VISIBLE);
				holder.tv_attach_count.setVisibility(View.VISIBLE);
				holder.tv_date.setVisibility(View.VISIBLE);
				// The dateline is passed unchanged to DateUtils.getDateToStr.
				long dateLine = datas.get(position).getDateline() ;
				String dateStr = DateUtils.getDateToStr(dateLine);
				holder.tv_date.setText(dateStr);
				holder.tv_attach_count.setText(R.string.submitted);
				holder.img_photo_default.setVisibility(View.GONE);
			}
			
			
			
			return convertView;
		}

	}

	/**
	 * 封装listView中item的view
	 */
	static class ViewHolder {
		private ImageView img_photo;
		private TextView tv_date;
		private ImageView item_conversation_arrow;
		private TextView tv_name;
		private TextView tv_cls_name;
		private TextView tv_attach_count;
		private ImageView img_photo_default;
	}

	/**
	 * listview的item点击事件
	 */
	class mOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions include the RefreshListView header rows. Example: with one header,
			// position 1 maps to datas index 0, and position 0 (the header) is ignored.
			int mPosition = position - mListView.getHeaderViewsCount();
			if (mPosition >= 0 && mPosition < datas.size()
					&& !StringUtils.isEmpty((datas.get(mPosition).getCount()))) {
				Intent intent = new Intent();
				intent.setClass(appContext, HomeWorkStdSubmitActivity.class);
				Bundle b = new Bundle();
				// The submit screen receives this student's answers, uid, name, dateline, count
				// and content under these keys.
				b.putParcelableArrayList("StudentWorks",
						datas.get(mPosition).getAnswers());
				b.putString("StudentUid", datas.get(mPosition).getUid());
				b.putString("StudentName", datas.get(mPosition)
						.getName());
				long dateLine = datas.get(mPosition).getDateline() ;
				b.putLong("StudentDateline", dateLine);
				b.putString("StudentCount", datas.get(mPosition)
						.getCount());
				b.putString("content", datas.get(mPosition).getContent());

				intent.putExtras(b);
				startActivity(intent);
			}

		}

	}
}
