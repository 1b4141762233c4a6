/*
 * Shows the full detail of one notice in its own page. The item passed in the arguments supplies
 * the ids, and the view then loads the full notice from the server in a background task, parses
 * the JSON with Gson, and fills the title, date, text, pictures, voice clip, attachment list and
 * receipt button. Voice and attachment downloads go through the shared MediaDownloadManager.
 * NoticeHandler receives their outcomes and plays the clip, opens the file or redraws progress.
 * Playback and download state live in activeTweetItem and the currFile fields.
 */
package cn.com.belterix.clover.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.model.SuccessMessageModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.dto.TweetDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.media.FleafMediaPlayer;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover.view.NoticeClassList;
import cn.com.belterix.clover.view.NoticeDetailView;
import cn.com.belterix.clover.view.TweetNoticeView;
import cn.com.belterix.clover.view.WebViewActivity;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.LinkTextView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Attachment;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxui.menu.gallery.GoogleGallery;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.ImageSpanUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class NoticeDetailFragment extends FoxIocFragment{
	/**
	 * Message codes for NoticeHandler.handleMessage. The three values only need to differ from
	 * each other.
	 */
	public static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 10;
	public static final int VIEW_STATE_FILE_DOWNLOAD_SUCCESS = 41;
	public static final int VIEW_STATE_FILE_FLUSH_RATE = 42;
	
	/**
	 * Supplies the server host used to build picture, audio and file URLs and to convert the
	 * loaded DTO.
	 */
	@Inject
	HttpUtils httpUtils;
    @Inject
    private TweetService tweetService;
    
    @ViewInject(id = R.id.notice_type)
	ImageView noticeType;
    @ViewInject(id = R.id.item_notice_title)
	TextView tvTitle;
	@ViewInject(id = R.id.item_tweet_publish_date)
	TextView tvDate;
	@ViewInject(id = R.id.item_tweet_words)
	LinkTextView noticeContent;
    @ViewInject(id = R.id.item_tweet_username)
    TextView tvUser;
	@ViewInject(id = R.id.tv_readcount)
	TextView tvReadCount;
	@ViewInject(id = R.id.item_tweet_voice)
	LinearLayout rlVoice;
	@ViewInject(id = R.id.item_tweet_voice_length)
	TextView tvVoiceLength;
	@ViewInject(id = R.id.item_tweet_voice_play)
	ImageView rivVoicePlay;
	@ViewInject(id = R.id.item_tweet_voice_playing)
	ImageView ivVoicePlaying;
	@ViewInject(id = R.id.item_tweet_voice_loading)
	ImageView ivVoiceLoading;
	@ViewInject(id = R.id.item_tweet_picture_gallery)
	RelativeLayout rlPictureGallery;
	@ViewInject(id = R.id.item_tweet_pictures)
	GoogleGallery ggPictures;
	@ViewInject(id = R.id.item_tweet_attachments)
	LinearLayout llAttachments;
	@ViewInject(id = R.id.view_load_fail)
    private View viewLoadFailed;
	@ViewInject(id = R.id.download_box)
    private View vFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_pb)
	private ProgressBar pbFileDownload;
	@ViewInject(id = R.id.widget_attachment_download_title)
	private TextView tvFileDownloadTitle;
	@ViewInject(id = R.id.widget_attachment_download_icon)
	private ImageView ivFileDownloadIcon;
	@ViewInject(id = R.id.widget_attachment_download_rate)
	private TextView tvFileDownloadRate;
	@ViewInject(id = R.id.widget_attachment_download_cancel)
	private ImageView tvFileDownloadCancel;
	
	@ViewInject(id = R.id.recept_layout)
	private View receptLayout;
	@ViewInject(id = R.id.recept_button)
	private Button receptButton;
	
	/**
	 * id identifies the notice for loading and for the receipt request. noticeId and uid choose
	 * the read-count target and may be filled in from the server reply. mid is the signed-in
	 * user's id.
	 */
	private String id;
	private String noticeId;
	private String uid;
	private String mid;
	/**
	 * Item given in the arguments. Its type picks the notice icon, it is marked read when the page
	 * becomes visible, and it is passed to the deleted callback.
	 */
	TweetItem tweetItem;
	private NoticeDeletedCallBack deletedCallBack;
	private NoticeDetailView activity;
	private AppContext appContext;
	
    private BitmapManager bitmapManager;
    /**
     * Bytes saved so far and the total size of the current attachment download, read by
     * flushDownloadRate.
     */
    private long currFileLength = 0;
	private long currFileTotalLength = 0;
    private FoxMedia currFile;
	private MediaDownloadManager mediaDownloadManager;
	private MediaDownloadManager.OnMediaDownloadListener<FoxMedia> mediaListener;
	private FileUtils.OnFileDownloadListener fileDownloadListener;
	private FileUtils.OnFileSaveListener fileSaveListener;
    private MediaPlayer mediaPlayer;
	/**
	 * Item loaded from the server, set first in updateDetailView. It stays null until loading
	 * succeeds, which is why updateVoiceState checks it.
	 */
	private TweetItem activeTweetItem;
    //私有变量
	private NoticeHandler mHander=new NoticeHandler(this);
	private ImageSpanUtils imageSpanUtils;
	
    @Override
    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	// The layout is inflated without a parent, and the loading task starts before the activity
    	// field is read.
    	View layout = inflater.inflate(R.layout.item_notice_detail, null);
    	// Must be assigned before loadNoticeDetail, because both task callbacks call showNext on
    	// it.
    	switcher = (ViewSwitcher) layout.findViewById(R.id.view_switcher);
    	loadNoticeDetail();
    	activity = (NoticeDetailView) getActivity();
    	return layout;
    }
    
    /**
     * Runs on the main thread via VIEW_STATE_FILE_FLUSH_RATE after each saved chunk.
     */
    private void flushDownloadRate(){
    	String strTotal = FileUtils.formatFileSize(currFileTotalLength);
        String strCurr = FileUtils.formatFileSize(currFileLength);
        tvFileDownloadRate.setText(getString(R.string.file_download_length, strCurr, strTotal));
        int progress = 0;
        if(currFileTotalLength > 0){
            // Multiplying by 100L keeps the product in long range before dividing; for example
            // 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. With no known total, the bar
            // stays at 0.
            progress = (int)(currFileLength * 100L / currFileTotalLength);
        }
        pbFileDownload.setProgress(progress);
    }
    
    private void onFileDownloadSuccess(FoxMedia file){
    	FoxToast.showToast(getActivity(), getString(R.string.file_download_success, file.getFileName()), Toast.LENGTH_SHORT);
        // A missing file and a missing viewer app each get their own warning. The reset below runs
        // in either case.
        try {
			FileUtils.openFile(file.getUri(), getActivity());
		} catch (FileNotFoundException e) {
			FoxToast.showWarning(getActivity(), R.string.ex_file_not_found, Toast.LENGTH_SHORT);
		} catch (ActivityNotFoundException e) {
			FoxToast.showWarning(getActivity(), R.string.ex_file_not_open, Toast.LENGTH_SHORT);
		}
        //清空原来的文件
        currFile = null;
        // Both counters must return to zero because onFileSaving adds to currFileLength. Without
        // this, the next download's progress would start from this one's total.
        currFileLength = 0;
        currFileTotalLength = 0;
        
        vFileDownload.setVisibility(View.GONE);
    }
    
    /**
     * The item travels as a Serializable argument and is read back in onCreate. The callback is
     * stored only on this instance, not in the bundle, and onFailed checks it for null.
     */
    public static NoticeDetailFragment newInstance(TweetItem item,NoticeDeletedCallBack deletedCallBack){
    	NoticeDetailFragment fragment = new NoticeDetailFragment();
        fragment.setDeletedCallBack(deletedCallBack);
        Bundle args = new Bundle();
        args.putSerializable("tweet_item", item);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	appContext = AppContext.getInstance();
    	bitmapManager = appContext.getBitmapManager();
    	
    	mediaDownloadManager = MediaDownloadManager.getInstance(getActivity());
    	// The manager is obtained with getInstance and shared by the pager's pages, so this page
    	// keeps its listeners here and sets them before each of its downloads.
    	// Results are turned into messages for mHander, which calls playAudio,
    	// onFileDownloadSuccess or flushDownloadRate from handleMessage.
    	mediaListener = new MediaDownloadManager.OnMediaDownloadListener<FoxMedia>() {
			
			@Override
			public void onMediaDownloaded(FoxMedia file) {
				// Audio files and other media get different codes, so the handler either plays the
				// clip or opens the file.
				Message msg = new Message();
				if(file instanceof FoxAudio){
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				} else {
					msg.what = VIEW_STATE_FILE_DOWNLOAD_SUCCESS;
				}
	            msg.obj = file;
	            mHander.sendMessage(msg);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia file) {
				// When the file is already on disk no progress happens, so the download box is
				// hidden right away. A non-audio file is opened here directly, and any exception
				// just shows a warning.
				hideDownloadView();
				if(file instanceof FoxAudio){
					Message msg = new Message();
		            msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
		            msg.obj = file;
					mHander.sendMessage(msg);
				} else {
					try {
						FileUtils.openFile(file.getUri(), getActivity());
					} catch (Exception e) {
						FoxToast.showWarning(getActivity(), R.string.ex_file_not_open, Toast.LENGTH_SHORT);
					}
				}
			}
    		
		};
		fileDownloadListener = new FileUtils.OnFileDownloadListener() {
			
			@Override
			public void onFileDownloading(long fileLentgh) {
				// Records the total length reported when a download starts. flushDownloadRate
				// divides by it.
				currFileTotalLength = fileLentgh;
			}
		};
		fileSaveListener = new FileUtils.OnFileSaveListener() {
			
			@Override
			public void onFileSaving(long saveLenght) {
				// Lengths arrive per saved chunk and are summed. Each chunk asks the handler for a
				// redraw.
				currFileLength += saveLenght;
				mHander.sendEmptyMessage(VIEW_STATE_FILE_FLUSH_RATE);
			}
		};

    	
    	// Both size arguments are the same dimension, so emotion images in the notice text are
    	// drawn square.
    	imageSpanUtils = new ImageSpanUtils(getActivity(),
				EmotionUtils.getEmotionTags(), EmotionUtils.getEmotionNames(), 
				getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium), 
				getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_medium));
    	
    	// The argument must be present: its id, noticeId and uid are read straight away. mid comes
    	// from the host object held by AppContext.
    	tweetItem = (TweetItem) getArguments().get("tweet_item");
    	id = tweetItem.getId();
    	noticeId = tweetItem.getNoticeId();
    	uid = tweetItem.getUid();
    	mid = appContext.getHost().getId();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
    	super.setUserVisibleHint(isVisibleToUser);
    	// The null check covers a call made before onCreate has read the arguments. Only the local
    	// item's read status changes here.
    	if(isVisibleToUser && tweetItem !=null){
    		tweetItem.setReadStatus(NoticeFragment.HAS_READ);
    	}
    }
    
    private void hideDownloadView(){
    	// Resets the rate text to zero sizes and hides the box, without touching the byte
    	// counters.
    	tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
        vFileDownload.setVisibility(View.GONE);
    }
    
    private void initDetailView(final TweetItem item){
    	// Fills header fields from the loaded item and wires copy, link and read-count clicks.
    	String noticeDate = DateUtils.getDateToStr(item.getCreateDate().getTime());
    	String user = item.getOwenerName();
    	// replaceAll removes every occurrence of that suffix from the owner name. The pattern has
    	// no special regex characters, so it matches literally.
    	user = user.replaceAll(" 说", "");
    	String noticeTitle = item.getTitle();
    	int readCount = item.getReadCount();
    	
		tvDate.setText(noticeDate);

		tvTitle.setText(noticeTitle);
		tvTitle.setOnLongClickListener(copyLongClickListener);
		noticeContent.setOnLongClickListener(copyLongClickListener);
		noticeContent.setLinkClickListener(linkListener);

		tvUser.setText(user);
		// A notice not yet sent gets a red date and no read count. A sent one shows the watch icon
		// before the count.
		if (!item.isHasSent()) {
			tvDate.setTextColor(Color.RED);
			tvReadCount.setVisibility(View.GONE);
		} else {
			tvDate.setTextColor(appContext.getResources().getColor(R.color.brief));
			Drawable d = appContext.getResources().getDrawable(R.drawable.icon_watch);
			tvReadCount.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			tvReadCount.setVisibility(View.VISIBLE);
		}
		tvReadCount.setText(readCount+"");
	    
	    tvReadCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// With no noticeId the click opens the class list using id. Otherwise it opens the
		    	// notice view using noticeId.
		    	if(StringUtils.isEmpty(noticeId)){
					goNoticeClassView();
				}else{
					goNoticeView();
				}
			}
		});
	    // The type comes from the argument item, not the loaded one. Any type other than "school"
	    // gets the class icon.
	    if("school".equals(tweetItem.getType())){
	    	noticeType.setImageResource(R.drawable.notice_school);
	    }else{
	    	noticeType.setImageResource(R.drawable.notice_class);
	    }
    }
    
    /**
     * The app-wide player, which may be playing some other item's audio.
     */
    private FleafMediaPlayer<TweetItem> getMediaPlayerInstance(){
    	return appContext.getOpenMediaPlayer();
	}
    
    private void playAudio(){
		// Stops the app-wide player first so two clips never play at once.
		if(getMediaPlayerInstance().isPlaying()){
			getMediaPlayerInstance().stop();
		}
		
		// The state is set before playback starts so the voice row switches to its playing look at
		// once.
		activeTweetItem.setVoiceState(MediaState.PLAYING);
		updateVoiceState();
		// A new MediaPlayer is made for each play, and stopAudio releases it on completion or
		// failure.
		mediaPlayer = new MediaPlayer();
	    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		});
	    try {
			PhoneUtils.playAudio(mediaPlayer, activeTweetItem.getVoice().getUri());
			// The play count goes up only when playAudio returned without an IOException.
			activeTweetItem.setVoicePlayCount(activeTweetItem.getVoicePlayCount() + 1);
		} catch (IOException e) {
			stopAudio();
			FoxToast.showWarning(getActivity(), R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
		}
	}
	
	private void stopAudio(){
		// Both steps are guarded, so this can run when nothing is playing, as the READY click and
		// onStop do.
		if(activeTweetItem != null){
			activeTweetItem.setVoiceState(MediaState.READY);
			updateVoiceState();
		}
		
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	

	
	private void goNoticeView() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// This target reads upper-case keys, while goNoticeClassView uses lower-case "id" and
		// "uid". Each set must match what its activity reads.
		b.putString("NOTICEID", noticeId);
		b.putString("UID", uid);
		intent.putExtras(b);
		intent.setClass(getActivity(), TweetNoticeView.class);
		startActivity(intent);
	}

	private void goNoticeClassView() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("uid", uid);
		intent.putExtras(b);
		intent.setClass(getActivity(), NoticeClassList.class);
		startActivity(intent);
	}


	/**
	 * The index is the position of the tapped picture view. The JSON carries the item's full
	 * picture list.
	 */
	private void goGalleryView(int pictureIndex, String pictureJson){
		Intent intent = new Intent(getActivity(), GalleryView.class);
		intent.putExtra("key_picture", pictureJson);
		intent.putExtra("key_picture_index", pictureIndex);
		startActivity(intent);
	}
	
	ViewSwitcher switcher;
	private void loadNoticeDetail(){
    	@SuppressWarnings("unchecked")
		BaseTask<Void, TweetItem> mTask = new BaseTask<Void, TweetItem>(getActivity()){

			@Override
			protected TweetItem doInBackground(Void... params) {
				// Runs off the main thread. A failed reply or any exception is wrapped in
				// AlbumConnectException, handed to publishProgress, and null is returned.
				AlbumApiImpl service = new AlbumApiImpl();
				TweetItem item = null;
				try {
					String result = service.getNoticeDetail(getActivity(),id);
					TweetDTO detail = new Gson().fromJson(result, TweetDTO.class);
					if(!detail.isSuccess()){
						publishProgress(new AlbumConnectException(detail.getMsg()));
					}else{
						// Values already known from the argument item win; the reply only fills
						// ids that were missing.
						if(noticeId==null)noticeId = detail.getNoticeId();
						if(uid==null)uid = detail.getUid();
						// The host is passed so the resulting Tweet can hold server-based
						// locations.
						Tweet tweet = detail.toTweet(httpUtils.getHost());
						item = new TweetItem(tweet);
					}
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return item;
			}
    		
    	};
    	mTask.setTaskListener(new BaseTask.TaskListener<TweetItem>() {
			@Override
			public void onSucess(TweetItem result) {
				// Both outcomes move the switcher to its next child before showing content or the
				// failure view.
				switcher.showNext();
				updateDetailView(result);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				switcher.showNext();
				viewLoadFailed.setVisibility(View.VISIBLE);
				// Only this exact server message, after trimming, counts as a deleted notice. Then
				// the callback gets the argument item and the message is shown only if a callback
				// exists. Any other message is just shown.
				if(exception.getMessage() != null && "通知已经被删除".equals(exception.getMessage().trim())){
					if(deletedCallBack!=null){
						deletedCallBack.onDeleted(tweetItem);
						FoxToast.showWarning(getActivity(),exception.getMessage(), Toast.LENGTH_SHORT);
					}
				}
				else{
					FoxToast.showWarning(getActivity(),exception.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		});
    	mTask.execute();
    }
	
	private void updateDetailView(TweetItem item){
		// Must be set before the update calls below, which all read activeTweetItem instead of
		// taking a parameter.
		activeTweetItem = item;
		
		if(!TextUtils.isEmpty(item.getWords())){
			// Text is set through imageSpanUtils so emotion tags render as images. Empty text
			// hides the view entirely.
			noticeContent.setLinkText(imageSpanUtils, item.getWords());
		} else {
			noticeContent.setVisibility(View.GONE);
		}
		
		if (!item.isHasSent()) {
			tvDate.setTextColor(Color.RED);
			tvReadCount.setVisibility(View.GONE);
		} else {
			tvDate.setTextColor(appContext.getResources().getColor(R.color.brief));
			Drawable d = appContext.getResources().getDrawable(R.drawable.icon_watch);
			tvReadCount.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			tvReadCount.setVisibility(View.VISIBLE);
		}
		
		initDetailView(item);
    	updatePictureView();
    	updateVoiceState();
    	updateAttachment();
    	updateReceipt();
    	// Lets the hosting activity refresh after the page is filled.
    	activity.refresh();
	}
	
	private void updateReceipt() {
		// Overwrites the count set in initDetailView with the loaded item's value.
		tvReadCount.setText(String.valueOf(activeTweetItem.getReadCount()));
		
		// The button appears only when getReceipt() is 1 and the viewer is not the notice's owner.
		// Status 2 shows a disabled "receipted" button, status 1 a send button, and any other
		// status leaves the layout unchanged.
		if(activeTweetItem.getReceipt()==1 && 
				!activeTweetItem.getUid().equals(AppContext.getInstance().getHost().getId())){
			if(activeTweetItem.getReceiptStatus()==2){
				receptLayout.setVisibility(View.VISIBLE);
				receptButton.setText(R.string.notice_receipted);
				receptButton.setBackgroundResource(R.color.gray_light);
				receptButton.setEnabled(false);
			} else if(activeTweetItem.getReceiptStatus()==1){
				receptLayout.setVisibility(View.VISIBLE);
				receptButton.setText(R.string.notice_send_receipt);
				receptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button is disabled while sending so repeated taps don't send twice.
						// sendReceipt's callbacks re-enable it on failure.
						receptButton.setText(R.string.sending);
						receptButton.setEnabled(false);
						sendReceipt();
					}
				});
			}
		}
	}
	
	private void sendReceipt() {
		@SuppressWarnings("unchecked")
		BaseTask<String, SuccessMessageModel> mTask = new BaseTask<String, SuccessMessageModel>(getActivity()){

			@Override
			protected SuccessMessageModel doInBackground(String... params) {
				SuccessMessageModel model = null;
				try {
					// params[0] is mid and params[1] is the notice id, in the order given to
					// execute below.
					String result = tweetService.receiptNotification(params[0],params[1],getActivity());
					model = new Gson().fromJson(result, SuccessMessageModel.class);
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return model;
			}
		};
		mTask.setTaskListener(new BaseTask.TaskListener<SuccessMessageModel>() {

			@Override
			public void onSucess(SuccessMessageModel result) {
				// On success the button keeps its disabled state from the click. A refused or
				// failed request restores the send text and re-enables it.
				if(result.isSuccess()){
					receptButton.setText(R.string.notice_receipted);
					receptButton.setBackgroundResource(R.color.gray_light);
				} else {
					FoxToast.showWarning(getActivity(),result.getMsg(), Toast.LENGTH_SHORT);
					receptButton.setText(R.string.notice_send_receipt);
					receptButton.setEnabled(true);
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(getActivity(),exception.getMessage(), Toast.LENGTH_SHORT);
				receptButton.setText(R.string.notice_send_receipt);
				receptButton.setEnabled(true);
			}
		});
		mTask.execute(mid,id);
	}
	
	private void updateAttachment(){
		List<Attachment> attachments = activeTweetItem.getAttachments();
    	if(!CollectionUtils.isEmpty(attachments)){
    		llAttachments.setVisibility(View.VISIBLE);
    		// Old rows are cleared first, so a repeated update does not duplicate them. An empty
    		// list leaves the container's visibility as it was.
    		llAttachments.removeAllViews();
    		for (int i = 0; i < attachments.size(); i++) {
    			Attachment attachment = attachments.get(i);
    			// With three attachments, rows 0 and 1 get a small bottom margin and row 2 gets
    			// none.
    			boolean isLast = i ==  attachments.size() - 1;
    			llAttachments.addView(createAttachmentView(attachment, isLast));
			}
    	}
	}
	
	private View createAttachmentView(final Attachment attachment, boolean isLast){
		// Inflating with a null parent gives the view no layout params, so the null branch below
		// usually makes new ones.
		View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_attachment, null);
		ImageView icon = (ImageView) convertView.findViewById(R.id.item_tweet_attachment_icon);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.item_tweet_attachment_title);
		tvTitle.setText(attachment.getText());
		// Types not listed keep the layout's default icon. ZIP uses the rar icon.
		if(attachment.getType() == Attachment.Type.LINK){
			icon.setBackgroundResource(R.drawable.icon_link_green);
		} else if(attachment.getType() == Attachment.Type.DOC){
			icon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if(attachment.getType() == Attachment.Type.PPT){
			icon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if(attachment.getType() == Attachment.Type.XLS){
			icon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if(attachment.getType() == Attachment.Type.TXT){
			icon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if(attachment.getType() == Attachment.Type.ZIP){
			icon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		
		// LINK rows open a web page; every other type goes to the download path.
		if(attachment.getType() == Attachment.Type.LINK){
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLinkButtonClicked(attachment);
				}
			});
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFileButtonClicked(attachment);
				}
			});
		}
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
		if(params == null){
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		if(!isLast){
			params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.padding_small);
		} else {
			params.bottomMargin = 0;
		}
		convertView.setLayoutParams(params);
		return convertView;
	}
	

    private void onFileButtonClicked(Attachment file){
		// Builds the download target: display name from the attachment text, a local path from
		// Constants, and a URL from the host plus the media's obj key.
		currFile = file.toFoxMedia();
		currFile.setFileName(file.getText());
		currFile.setFilePath(Constants.buildFilePath());
		currFile.setUrl(Constants.buildFileUrl(httpUtils.getHost(), (String) currFile.obj));
		
		showDownloadView(file.getType(),file.getText());
		// Unlike the voice download, the file and save listeners are set here so progress reaches
		// the download box.
		mediaDownloadManager.setOnMediaDownloadListener(mediaListener);
		mediaDownloadManager.setOnFileDownloadListener(fileDownloadListener).setOnFileSaveListener(fileSaveListener);
		mediaDownloadManager.download(currFile);
	}

	private void showDownloadView(Attachment.Type type, String fileName){
		vFileDownload.setVisibility(View.VISIBLE);
		// Same icon choice as createAttachmentView. A type with no match keeps the previous icon.
		if(type == Attachment.Type.DOC){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_doc);
		} else if(type == Attachment.Type.PPT){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_ppt);
		} else if(type == Attachment.Type.XLS){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_xls);
		} else if(type == Attachment.Type.TXT){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_txt);
		} else if(type == Attachment.Type.ZIP){
			ivFileDownloadIcon.setBackgroundResource(R.drawable.icon_file_rar);
		}
		tvFileDownloadTitle.setText(fileName);
		tvFileDownloadRate.setText(getString(R.string.file_download_length, "0B", "0B"));
	}
    
    private void onLinkButtonClicked(Attachment link){
    	// Links open in WebViewActivity with the attachment text as the title.
    	Intent intent = new Intent(getActivity(), WebViewActivity.class);
    	intent.putExtra("key_url", link.getUrl());
    	intent.putExtra("key_title", link.getText());
    	startActivity(intent);
	}
    
    private void updateVoiceState(){
    	// Without a loaded item or a voice clip, the voice row keeps its layout visibility.
    	if(activeTweetItem==null || activeTweetItem.getVoice()==null){
    		return;
    	}
    	rlVoice.setVisibility(View.VISIBLE);
		String voiceLengthStr = DateUtils.formatTimeLong(activeTweetItem.getVoice().getLength(), Calendar.MINUTE);
		tvVoiceLength.setText(voiceLengthStr);
		
		MediaState state = activeTweetItem.getVoiceState();
		// Each state shows exactly one of the three icons and sets the row's click action to
		// match.
		switch (state) {
		case READY:
			rivVoicePlay.setVisibility(View.VISIBLE);
			ivVoicePlaying.setVisibility(View.GONE);
			ivVoiceLoading.setVisibility(View.GONE);
			
			rlVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopAudio();
					// The audio URL is rebuilt on each tap from the host and the voice's obj key.
					// NoticeHandler later compares against this URL before playing.
					activeTweetItem.getVoice().setUrl(Constants.buildAudioUrl(httpUtils.getHost(), (String) activeTweetItem.getVoice().obj));
					mediaDownloadManager.setOnMediaDownloadListener(mediaListener);
					// File listeners are cleared so an audio download does not move the attachment
					// progress counters.
					mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
					mediaDownloadManager.download(activeTweetItem.getVoice());
				}
			});
			break;
		case PREPARING:
			rivVoicePlay.setVisibility(View.GONE);
			ivVoicePlaying.setVisibility(View.GONE);
			ivVoiceLoading.setVisibility(View.VISIBLE);
			
			// The loading icon's background must be an AnimationDrawable for the cast. It is only
			// started when it isn't already running.
			AnimationDrawable animVoiceLoading = (AnimationDrawable) ivVoiceLoading.getBackground();
			if(animVoiceLoading != null && !animVoiceLoading.isRunning()){
				animVoiceLoading.start();
			}
			
			// While preparing, taps on the row do nothing.
			rlVoice.setOnClickListener(null);
			break;
		case PLAYING:
			rivVoicePlay.setVisibility(View.GONE);
			ivVoicePlaying.setVisibility(View.VISIBLE);
			ivVoiceLoading.setVisibility(View.GONE);
			
			AnimationDrawable animVoicePlaying = (AnimationDrawable) ivVoicePlaying.getBackground();
			if(animVoicePlaying != null && ! animVoicePlaying.isRunning()){
				animVoicePlaying.start();
			}
			
			// A tap during playback stops it and returns the row to READY.
			rlVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopAudio();
				}
			});
			break;
		default:
			break;
		}
	}
	
	private void updatePictureView(){
		// Only runs when there are thumbnails. The gallery's existing children are reused as
		// picture slots.
		if(!CollectionUtils.isEmpty(activeTweetItem.getThumbPictures())){
			rlPictureGallery.setVisibility(View.VISIBLE);
			FoxBitmap foxBitmap;
			for(int i=0; i < ggPictures.getChildCount(); i++){
				ImageView view = (ImageView) ggPictures.getChildAt(i);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The index is copied into a final local so each click listener keeps its own
				// position.
				final int pictureIndex = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goGalleryView(pictureIndex, activeTweetItem.getPicturesJson());
					}
				});
				// A single picture is loaded at full size from getPictures(). Every other slot is
				// hidden.
				if(activeTweetItem.getThumbPictures().size() == 1){
					if(i  == 0){
						view.setVisibility(View.VISIBLE);
						foxBitmap = activeTweetItem.getPictures().get(0);
						setCacheImage(view, foxBitmap, false);
					} else {
						view.setVisibility(View.GONE);
					}
				} else {
					// With three thumbnails, slots 0 to 2 show thumbnails 0 to 2 and every later
					// slot is hidden.
					if(i < activeTweetItem.getThumbPictures().size()){
						view.setVisibility(View.VISIBLE);
						foxBitmap = activeTweetItem.getThumbPictures().get(i);
						setCacheImage(view, foxBitmap, true);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}
		}
		
	}
	
	/**
	 * Only the URL builder differs between thumbnail and full picture. The file path and id go to
	 * the bitmap manager unchanged.
	 */
	private void setCacheImage(ImageView view, FoxBitmap foxBitmap, boolean isThumb){
		if(isThumb){
			bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(httpUtils.getHost(), foxBitmap), 
					foxBitmap.getFilePath(), foxBitmap.getId(), view);
		} else {
			bitmapManager.loadBitmap(Constants.buildPictureUrl(httpUtils.getHost(), foxBitmap), 
					foxBitmap.getFilePath(), foxBitmap.getId(), view);
		}
	}
    
    private LinkTextView.OnLinkClickListener linkListener = new LinkTextView.OnLinkClickListener() {
		@Override
		public boolean onLinkClick(String url) {
			// Opening is skipped while a long-press copy popup is up. The link click is reported
			// handled either way.
			if(isLinkViewClick){
				Intent intent = new Intent(getActivity(), FleafWebView.class);
				// The URL is used as both the page title and its address.
				intent.putExtra("key_title", url);
				intent.putExtra("key_url", url);
				startActivity(intent);
			}
			return true;
		}
	};
	
	private boolean isLinkViewClick = true;
	
	private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View tv) {
			// Blocks link opening until the popup is dismissed, so a long press on a link only
			// offers copying.
			isLinkViewClick = false;
			final CopyPopuWindow copyPopuWindow = new CopyPopuWindow(getActivity(), tv);
			copyPopuWindow.setDismissListener(new CopyPopuWindow.WindowDismissListener() {
				@Override
				public void dismiss() {
					isLinkViewClick = true;
				}
			});
			copyPopuWindow.setTvOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					// The clipboard gets the text that imageSpanUtils builds from the pressed
					// view.
					clipboardManager.setText(imageSpanUtils.getImageSpan((TextView)tv, false));
					copyPopuWindow.dismiss();
				}
			});
			copyPopuWindow.show();
			// Returning false leaves the long press unconsumed for the view's own handling.
			return false;
		}
	};
    
    /**
     * Static, holding the fragment only weakly, so queued messages don't keep a destroyed fragment
     * in memory.
     */
    static class NoticeHandler extends Handler{
    	WeakReference<NoticeDetailFragment> reference;
    	
    	public NoticeHandler(NoticeDetailFragment fragment) {
    		reference = new WeakReference<NoticeDetailFragment>(fragment);
    	}

		@Override
		public void handleMessage(Message msg) {
			NoticeDetailFragment fragment = reference.get();
			// A download that ends after its page is gone is not shown.
			if (fragment == null || !fragment.isAdded()) {
				return;
			}
			switch (msg.what) {
			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
	            if(msg.obj != null){
					FoxAudio audio = (FoxAudio) msg.obj;
		            if(audio != null && 
							fragment.activeTweetItem != null && fragment.activeTweetItem.getVoice() != null){
						// Plays only if the finished clip's URL matches the current item's voice
						// URL, so a clip from an earlier request is not played.
						if(fragment.activeTweetItem.getVoice().getUrl().equals(audio.getUrl())){
							fragment.playAudio();
						}
					}
	            }
				break;
			case VIEW_STATE_FILE_DOWNLOAD_SUCCESS:
				FoxMedia file = (FoxMedia) msg.obj;
				fragment.onFileDownloadSuccess(file);
				break;
			case VIEW_STATE_FILE_FLUSH_RATE:
				fragment.flushDownloadRate();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	// Playback ends and the voice row resets whenever the page stops being visible.
    	stopAudio();
    }
    
    @Override
    public void onDestroy(){
    	// The shared manager lets go of this page's listeners, and results still queued are dropped.
    	mediaDownloadManager.setOnMediaDownloadListener(null);
    	mediaDownloadManager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
    	mHander.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
    public NoticeDeletedCallBack getDeletedCallBack() {
		return deletedCallBack;
	}
    
    public void setDeletedCallBack(NoticeDeletedCallBack deletedCallBack) {
		this.deletedCallBack = deletedCallBack;
	}
    
    /**
     * Called from onFailed with the argument item when the server reports the notice as deleted.
     */
    public interface NoticeDeletedCallBack{
    	public void onDeleted(TweetItem item);
    }
}
