/*
 * Shows one student's homework submission: the text content rendered as HTML and a list of
 * attachments. When the starting intent carries a non-blank StudentUid, onCreate builds the data
 * from the extras, fills a student header and posts the data straight to the handler. Otherwise it
 * hides that header and loads the data through HomeWorkService on the app executor. Both paths end
 * in MyHandler, which on success fills the content, the attachment count and an AttachLinearView,
 * and on failure shows a toast. The loading dialog is shown in onCreate and dismissed by every
 * result case, while cancelling it or pausing interrupts the attachment view.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.ActivityManager;
import cn.com.belterix.clover.manager.dto.HomeWorkStdSubmitDTO;
import cn.com.belterix.clover.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.belterix.clover.manager.homeworkdto.HomeWorkAttachDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.HtmlImageUtils;
import cn.com.belterix.clover.widget.AttachLinearView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.LoadingDialog;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.HomeWorkService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**作业查看
 */
public class HomeWorkStdSubmitActivity extends FoxIocActivity {

	/**
	 * Shows the attachment count from R.string.annex_text as HTML; it is made visible only when
	 * the answer list is non-empty.
	 */
	public TextView annexText;
	
	@ViewInject(id = R.id.attach_layout)
	private LinearLayout attachLayout;
	
	@ViewInject(id = R.id.view_tweet_publish_voice_icon)
	private ImageView ivVoiceIcon;
	
    @Inject
    private HttpUtils httpUtils;
	
	@Inject
	private HomeWorkService homeWorkService;
	private AppContext appContext;
	private BitmapManager bitManager;
	private Resources res;
	private int attachIconSize;
	private AttachLinearView attachLinearView;
	
	/**
	 * Lock for requestHomeWorksTask, so overlapping runs on the executor load one at a time; new
	 * String() gives an instance not shared with interned literals.
	 */
	private String obj = new String();
	/**
	 * Result codes for MyHandler; SHOW_LOADING and HIDE_LOADING further down are negative, so they
	 * never clash with these.
	 */
	private static final int REQUEST_SUSSECC = 1000;
	private static final int REQUEST_ERROR = 1002;
	private static final int NETWORK_ERROR = 1003;
	/**
	 * Holds the activity only weakly, so a worker result that arrives after the activity is gone
	 * does not keep it alive.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
	private HeaderView headerView;
	private RotateImageView headerBack;
	private String homeWorkId;
	private TextView tvContent;


	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registering here lets the back key and the header buttons close this screen through
        // ActivityManager.
        ActivityManager.getInstance().addActivity(this);
		this.setContentView(R.layout.homework_std_submit_layout);
		appContext = (AppContext) this.getApplication();
		bitManager = appContext.getBitmapManager();
		res = appContext.getResources();

		// Created before showLoadingDialog runs below; cancelling the dialog stops attachment work
		// through interrupt(false) if the attachment view exists yet.
		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
		dialogLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (attachLinearView != null) {
					attachLinearView.interrupt(false);
				}
			}
		});
		attachIconSize = res.getDimensionPixelSize(R.dimen.icon_size_medium);
		
		HWStudentWorksDTO dto = null;
		// The extras are used only when StudentUid is non-blank; otherwise dto stays null and the
		// data is fetched from the service using homeWorkId.
		Bundle b = getIntent().getExtras();
		if (b != null) {
            homeWorkId = b.getString("HomeWorkId");
            ArrayList<HomeWorkAttachDTO> studentWorks = b.getParcelableArrayList("StudentWorks");
            String uid = b.getString("StudentUid");
            String name = b.getString("StudentName");
            long dateline = b.getLong("StudentDateline");
            String count = b.getString("StudentCount");
            String content = b.getString("content");
			if(StringUtils.isNotBlank(uid)){
				dto = new HWStudentWorksDTO();
				dto.setUid(uid);
				dto.setName(name);
				dto.setDateline(dateline);
				dto.setCount(count);
				dto.setContent(content);
				dto.setAnswers(studentWorks);
			}
		}
		tvContent = (TextView) findViewById(R.id.homework_content);
		annexText = (TextView) findViewById(R.id.annex_text);
		
		initHeader(savedInstanceState);
		
		// Shown on both paths; each result case in MyHandler (success, no data, network error)
		// dismisses it.
		showLoadingDialog();
	
		headerLayoutInfo = findViewById(R.id.header_layout_info);
		if (dto != null) {
			if (StringUtils.isNotBlank(dto.getUid())) {
				headerLayoutInfo.setVisibility(View.VISIBLE);
				creatHeaderInfo(dto);
				HomeWorkStdSubmitDTO tempDatas = new HomeWorkStdSubmitDTO();
				tempDatas.setAnswer(dto.getAnswers());
				tempDatas.setContent(dto.getContent());
				// Posting the message instead of filling the views here sends the extras data
				// through the same handler code as the network result, after onCreate returns.
				Message msg = new Message();
				msg.what = REQUEST_SUSSECC;
				msg.obj = tempDatas;
				mHandler.sendMessage(msg);
			} else {
				headerLayoutInfo.setVisibility(View.GONE);
			}
		} else {
			headerLayoutInfo.setVisibility(View.GONE);
			requestHomeWorks();
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and closes through ActivityManager, the same as the header back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    ActivityManager.getInstance().finishActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}	
	/**
	 * Runs on the app executor, never on the UI thread: a non-null result goes out as
	 * REQUEST_SUSSECC, a null one as REQUEST_ERROR, and a TweetException or HttpException as
	 * NETWORK_ERROR.
	 */
	private Runnable requestHomeWorksTask = new Runnable() {
		@SuppressWarnings("null")
		@Override
		public void run() {
			synchronized (obj) {
				try {
					HomeWorkStdSubmitDTO tempDatas = homeWorkService
							.loadHomeWorkAttach(appContext.getHost().getId(),
									homeWorkId, appContext);
					if (tempDatas != null) {
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};
	
	void initHeader(Bundle savedInstanceState) {
		// Teachers get the FROM_HOMEWORK header type; the close button ends every registered
		// activity, while back ends only this one.
		if (appContext.getHost().isTeacher()) {
			headerView = new HeaderView(this,ViewType.FROM_HOMEWORK);
		}else {
			headerView = new HeaderView(this);
		}
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.hw_homework_content_title2);
        headerView.getTvClose().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityManager.getInstance().finishAllActivity();
            }
        });
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    ActivityManager.getInstance().finishActivity();
			}
		});
	}
	private View headerLayoutInfo;
    /**
     * Fills the student row: hides the arrow, loads the avatar from a URL built from the host and
     * uid, and shows the name and a date formatted from getOrgiDateline.
     */
    private void creatHeaderInfo(HWStudentWorksDTO dto) {
		ImageView img_photo = (ImageView) headerLayoutInfo
				.findViewById(R.id.img_photo);
		ImageView item_conversation_arrow = (ImageView) headerLayoutInfo
				.findViewById(R.id.item_conversation_arrow);
		item_conversation_arrow.setVisibility(View.GONE);

		TextView tv_date = (TextView) headerLayoutInfo
				.findViewById(R.id.tv_date);
		TextView tv_name = (TextView) headerLayoutInfo
				.findViewById(R.id.tv_name);

		bitManager.loadAvatarBitmap(appContext,
				Constants.buildLoadAvatarUrl(httpUtils.getHost(), dto.getUid()), dto.getUid(),
				"student", img_photo);
		tv_name.setText(dto.getName());
		String dateStr = DateUtils.getDateToStr(dto.getOrgiDateline());
		tv_date.setText(dateStr);
	}
    
	private void requestHomeWorks() {
		appContext.getExecutor().execute(requestHomeWorksTask);
	}
	
	static class MyHandler extends Handler {
		
		WeakReference<HomeWorkStdSubmitActivity> reference;
		
		public MyHandler(HomeWorkStdSubmitActivity activity) {
			reference = new WeakReference<HomeWorkStdSubmitActivity>(activity);
		}
		@SuppressWarnings("null")
		@Override
		public void handleMessage(Message msg) {
			HomeWorkStdSubmitActivity activity = reference.get();
			// The activity may already have been collected when a late message arrives
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case SHOW_LOADING:
				activity.showLoadingDialog();
				break;
			// msg.obj is a HomeWorkStdSubmitDTO on both paths that send this code.
			case REQUEST_SUSSECC:
				HomeWorkStdSubmitDTO hw = (HomeWorkStdSubmitDTO) msg.obj;
				if (StringUtils.isNotBlank(hw.getContent())) {
					activity.tvContent.setVisibility(View.VISIBLE);
					// Raw newlines are lost when the text is rendered as HTML, so they become line
					// breaks, e.g. "a\nb" becomes "a<br/>b".
					String content = hw.getContent().replaceAll("\n", "<br/>");
					activity.buildImageGetter(activity.tvContent, content);
				}else {
					activity.tvContent.setVisibility(View.GONE);
				}
				if (!CollectionUtils.isEmpty(hw.getAnswer())) {
					activity.annexText.setVisibility(View.VISIBLE);
					activity.annexText.setText(Html.fromHtml(activity.getString(R.string.annex_text, hw.getAnswer().size())));
				}
				
				// A new AttachLinearView is built on each success from the handler, the answer
				// list and the attachment container; setActivity is called only after create.
				activity.attachLinearView = new AttachLinearView(
						activity.appContext, activity.mHandler,
						hw.getAnswer(), activity.attachLayout);
				activity.attachLinearView.create(activity.httpUtils,
						activity.attachIconSize);
				
				activity.attachLinearView.setActivity(activity);
				activity.hideLoadingDialog();
				break;

			case REQUEST_ERROR:
				FoxToast.showToast(activity.appContext,
								activity.res.getString(R.string.no_data_msg),
								Toast.LENGTH_SHORT);
				activity.hideLoadingDialog();
				break;
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext,
								activity.res.getString(R.string.ex_network_error),
								Toast.LENGTH_SHORT);
				activity.hideLoadingDialog();
				break;
			case HIDE_LOADING:
				activity.hideLoadingDialog();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops attachment loading and any playing audio, so nothing keeps running while the
		// screen is not in front.
		if (attachLinearView != null) {
			attachLinearView.interrupt(false);
			attachLinearView.stopAudio();
		}
	}
	private void showLoadingDialog() {
		// Checks for null because dialogLoading is assigned only in onCreate.
		if (dialogLoading != null) {
			dialogLoading.show();
		}
	}

	private void hideLoadingDialog() {
		if (dialogLoading != null) {
			// dismiss() takes its window away; showLoadingDialog can display the same instance again later.
			dialogLoading.dismiss();
		}
	}
	private LoadingDialog dialogLoading;
	private static final int SHOW_LOADING = -1000;
	private static final int HIDE_LOADING = -1001;
	
	/**
	 * Rendering of the HTML text and its images is left to HtmlImageUtils.setHtmlText.
	 */
	void buildImageGetter(TextView tv, String sources) {
		HtmlImageUtils.setHtmlText(tv, sources);
	}

	int screenWidth;

}
