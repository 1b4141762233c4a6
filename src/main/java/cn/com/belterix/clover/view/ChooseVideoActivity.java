/*
 * Lets the user record or pick videos, shows their thumbnails in a grid that ends in a plus cell,
 * and uploads every chosen video when the header's right-hand text is tapped. onCreate runs
 * initView, then initData, which reads the intent extras and builds the adapter. Tapping the plus
 * cell opens a bottom popup, and its two items start the camera or the local picker.
 * onActivityResult reads the chosen video from the media store and appends it to three lists kept
 * at matching indexes, which the adapter renders and trims. Upload sends each entry, then
 * navigates on and finishes.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.dto.ClassFilePathDTO;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.widget.BottomPopuWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseVideoActivity extends FoxIocActivity {
	
	/**
	 * Set in initData and used by the adapter to inflate cells, so it is null until initData has
	 * run.
	 */
	private Context			mContext;
	private HeaderView		mHeaderView;
	private TextView		tvRight;
	private ActivityNetImpl mNetImpl;
	private BottomPopuWindow bottomPopuWindow;
	//是不是成果上传
	private boolean isOpusResult = false;
	/**
	 * Defaults to 9 and is replaced by the "maxSize" extra when one is present; the adapter
	 * ignores a non-positive value.
	 */
	private int MAX_FILE_SIZE = 9;

	List<String>	itemNameList = new ArrayList<String>();		//底部弹窗的基本item
	/**
	 * Index i of mBitmapList, mUrlList and mFilePathList describes the same video; entries are
	 * added together in onActivityResult and removed together by the delete button.
	 */
	List<Bitmap>	mBitmapList = new ArrayList<Bitmap>();
	List<String>	mUrlList = new ArrayList<String>();
	List<ClassFilePathDTO> mFilePathList = new ArrayList<ClassFilePathDTO>();
	
	@ViewInject(id = R.id.gv_main)
	private GridView gv_main;
	@Inject
	private HttpUtils httpUtils;		//网络请求
	
	/**
	 * Read from the "id" extra (0 when absent) and sent as the "id" parameter of every upload.
	 */
	private long activityId;
	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_file_main);
		
		// initView must run first, because initData attaches the upload listener to tvRight, which
		// initView obtains from the header.
		initView(savedInstanceState);
		initData();
	}
	
	private void initView(Bundle savedInstanceState) {
		mHeaderView = new HeaderView(this,ViewType.CHOOSE_UPLOAD_FILE);
		mHeaderView.onCreate(savedInstanceState); 
		mHeaderView.setTitle(getString(R.string.classfile_tv_video));
		mHeaderView.setOnButtonClickListener(mBackButtonClickListener);
		tvRight = mHeaderView.getOperateTextView();
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText(getString(R.string.headerview_upload_text));
	}

	private void initData() {
		mContext = this;
		activityId = getIntent().getLongExtra("id", 0);
		isOpusResult = getIntent().getBooleanExtra("isOpusResult", false);
		MAX_FILE_SIZE = getIntent().getIntExtra("maxSize",MAX_FILE_SIZE);
		mNetImpl = new ActivityNetImpl((AppContext)getApplication(),httpUtils);
		
		//底部popWindow的item
		itemNameList.add(getString(R.string.classfile_veido_record));
		itemNameList.add(getString(R.string.classfile_vedio_local));
		
		tvRight.setOnClickListener(mUploadClickListener);
		gv_main.setOnItemClickListener(gridViewClickListener);
		
		initGridView();
	}

	private void initGridView(){
		// The adapter is created only once; any later call just pushes the current limit and
		// redraws.
		if(mAdapter == null){
			mAdapter = new MyAdapter();
			mAdapter.setMax(MAX_FILE_SIZE);
			gv_main.setAdapter(mAdapter);
		}else{
			mAdapter.setMax(MAX_FILE_SIZE);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or pick adds nothing; the request code is not checked, so camera and
		// picker results share this path.
		if (resultCode == RESULT_OK) {
			ClassFilePathDTO classFilePathDTO = new ClassFilePathDTO();
			//获取视频的名称
			String videoName = null;
			long length = 0;
			String wholeID = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap thumbnail = null;
			Uri originalUri = data.getData();
			Uri url = UIhelper.getUrl(this, originalUri);
			Cursor cursor = this.getContentResolver().query(url, new String[] {
					MediaStore.Video.VideoColumns.DATA,
					MediaStore.Video.VideoColumns._ID,MediaStore.Video.VideoColumns.SIZE,MediaStore.Video.VideoColumns.DISPLAY_NAME},
					null, null, null);
			if (cursor != null) {
				int indexVideoUrl = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
				int indexVideoId = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
				int indexVideSize = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
				// Only the first row of the query is read.
				cursor.moveToFirst();

				String videoUrl = cursor.getString(indexVideoUrl);
				wholeID = cursor.getString(indexVideoId);
				length = cursor.getLong(indexVideSize);
				// The name is the text after the last slash with its extension cut off, e.g.
				// "/sdcard/DCIM/clip.mp4" gives "clip.mp4", then "clip".
				if(videoUrl != null && videoUrl.lastIndexOf("/") > -1){
					videoName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
				}
				if(videoName !=null && videoName.lastIndexOf(".") > -1){
					// Image files picked through the local chooser are refused with a warning, and
					// nothing is added.
					if(isPic(videoName)){
						FoxToast.showWarning(this, R.string.choic_video_info, Toast.LENGTH_SHORT);
						cursor.close();
						return;
					}
					videoName = videoName.substring(0,videoName.lastIndexOf("."));
				}
				// The MICRO_KIND thumbnail is looked up by the media id read from the cursor.
				if (wholeID !=null){
					thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(),
							Long.valueOf(wholeID), MediaStore.Video.Thumbnails.MICRO_KIND, options);
				}
				// A video is listed only when both a thumbnail and a path exist; otherwise nothing
				// is appended, but the grid is still refreshed.
				if(thumbnail != null && videoUrl !=null){
					mBitmapList.add(thumbnail);
					mUrlList.add(videoUrl);
					classFilePathDTO.setPath(videoUrl);
					classFilePathDTO.setSize(length);
					classFilePathDTO.setName(videoName);
					classFilePathDTO.setSuffix(FileUtils.getExt(videoUrl));
					mFilePathList.add(classFilePathDTO);
				}
				cursor.close();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Compares the text after the last dot, ignoring case, so "a.b.JPG" yields "JPG" and returns
	 * true; a name with no dot would be compared whole, though the caller only passes names
	 * containing a dot.
	 */
	private boolean isPic(String imageName) {
		String[] arr = imageName.split("\\.");
		String imageType = arr[arr.length - 1];
		if("png".equalsIgnoreCase(imageType) ||
				"gif".equalsIgnoreCase(imageType) ||
				"jpg".equalsIgnoreCase(imageType) ||
				"jpeg".equalsIgnoreCase(imageType) ||
				"bmp".equalsIgnoreCase(imageType)){
			return true;
		}
				
		return false;
	}

	private HeaderView.OnButtonClickListener mBackButtonClickListener = new HeaderView.OnButtonClickListener() {
		public boolean onClick(View v) {
			//不拦截点击事件
			return false;
		}
	};
	
	
	//gridView的点击事件，底部弹窗，展示两项 item
	private AdapterView.OnItemClickListener gridViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//点击的为最后一个加号时，出现底部弹窗
			if(position == mBitmapList.size() && position < mAdapter.max){
				// Only the trailing plus cell, at index mBitmapList.size(), opens the source
				// chooser, and only while its icon shows (fewer videos than the limit).
				bottomPopuWindow = new BottomPopuWindow(ChooseVideoActivity.this, view);
				bottomPopuWindow.setInitAdapter(itemNameList);
				bottomPopuWindow.setListViewItemListener(itemClickListener);
				bottomPopuWindow.show();
			}
		}
	};
	
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow the order of itemNameList: 0 records a new video, 1 picks a local
			// one; the popup is dismissed before the next screen opens.
			switch (position) {
			case 0:
				bottomPopuWindow.dismiss();
				video();
				break;
			case 1:
				bottomPopuWindow.dismiss();
				localVedio();
				break;

			default:
				break;
			}
		}
	};
	
	
	//本地视频
	private void localVedio() {
		UIhelper.startTakeVideo(this);
	}
	
	//本次录像
	private void video() {
		// Started with request code 0, and the result comes back to onActivityResult like a picked
		// video.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);    
		intent.putExtra("return-data", true); 
		startActivityForResult(intent, 0);
	}
	
	//上传事件
	private View.OnClickListener mUploadClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			uploadClick();
		}
	};
	
	/**
	 * With nothing selected only a warning is shown; otherwise every entry is sent, the app moves
	 * to the class files screen (argument 5 for result uploads, 3 otherwise) and this screen
	 * closes.
	 */
	private void uploadClick() {
		if(!checkEmpty()){
			for (ClassFilePathDTO classFilePathDTO : mFilePathList) {
				uploadFile(classFilePathDTO);
			}
			if(isOpusResult){
				UIhelper.gotoClassFilesDown(ChooseVideoActivity.this, 5);
			} else {
				UIhelper.gotoClassFilesDown(ChooseVideoActivity.this, 3);
			}
			finish();
		}else{
			FoxToast.showWarning(this, R.string.classfile_select_no, Toast.LENGTH_SHORT);
		}
	}
	
	private void uploadFile(ClassFilePathDTO classFilePathDTO) {
		// A new map holding only the activity id is built for each file; isOpusResult decides
		// which upload method receives it.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", activityId);
		if(isOpusResult){
			mNetImpl.uploadOpusResultVideo(params, classFilePathDTO);
		} else {
			mNetImpl.uploadOpusVideo(params, classFilePathDTO);
		}
	}
	
	private boolean checkEmpty() {
		return mFilePathList.isEmpty();
	}
	
	/**
	 * Renders one cell per thumbnail plus a trailing add cell, so getCount is the list size plus
	 * one; getItem and getItemId are not used for lookups.
	 */
	class MyAdapter extends BaseAdapter{
		private int  max = 9;
		public MyAdapter(){
			super();
		}
		@Override
		public int getCount() {
			return mBitmapList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void setMax(int max){
			// A zero or negative limit is ignored, so the previous value (9 by default) stays.
			if(max<=0){
				return;
			}
			this.max = max;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is not reused; every call inflates a fresh cell.
			View view = null;
			// 当添加到最后一张图片时为“+”图片
			if (position == mBitmapList.size()){
				view = View.inflate(mContext, R.layout.item_published_grida, null);
				ImageView iv_image = (ImageView) view.findViewById(R.id.item_grida_image);
				Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused);
				iv_image.setImageBitmap(image);
				// Once the list holds max videos the add cell still exists but shows no icon, e.g.
				// with max 9 and 9 videos position 9 equals max; the grid click listener checks
				// the same limit.
				if (position == max){
					iv_image.setVisibility(View.GONE);
				}
			}else{
				view = View.inflate(mContext, R.layout.item_class_file_video, null);
				ImageView iv_image = (ImageView) view.findViewById(R.id.item_grida_image);
				ImageView imageView = (ImageView)view.findViewById(R.id.item_grida_bt_delete);
				iv_image.setImageBitmap(mBitmapList.get(position));
				// The delete button removes the same index from all three lists so they stay
				// aligned, then redraws, which rebinds every cell with its new position.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFilePathList.remove(position);
						mBitmapList.remove(position);
						mUrlList.remove(position);
						notifyDataSetChanged();
					}
				});
				
			}
			
			return view;
		}
	}
}
