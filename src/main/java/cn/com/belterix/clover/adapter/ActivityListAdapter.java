/*
 * Lists activities below a header row that holds an auto-advancing ViewPager carousel with dot
 * indicators. Position 0 is always the header. Positions 1 and up map to mList index position
 * minus one, and an empty list shows a single placeholder row instead. Each time the header is
 * bound, a new ActivityPagerAdapter is built from the current list and the dots are rebuilt.
 * mHandler advances the pager every CIRCLE_TIME ms while isRunning is true. Taps on carousel pages
 * go through mPagerBack to the ActivityListAdapterCallBack. Tapping a row's cover image opens
 * GalleryView with that single picture.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.bean.ActivityListItemBean;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.ViewHolderUtil;
import cn.com.belterix.clover.view.GalleryView;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter {
	private List<ActivityListItemBean> mList; //活动列表 
	private Context mContext; //上下文对象
	/**
	 * Inflated once and returned for every bind of position 0; the recycled view passed in is
	 * ignored.
	 */
	private View mFirstView; 
	/**
	 * Looked up from the header on each bind of position 0. It stays null until the first such
	 * bind, and initPagerParam and mHandler both depend on it.
	 */
	private ViewPager vp_activity_main;  //ViewPager
	private ActivityPagerAdapter mPagerAdapter; //ViewPager适配器
	private final int CIRCLE_PAGER = 0; //循环标识
	/**
	 * Delay in milliseconds between automatic page advances.
	 */
	private final long CIRCLE_TIME = 2000;  //循环间隔时间
	private LinearLayout ll_point_group;  //ViewPager标识集合
	private ActivityListAdapterCallBack mCallBack; //外部回调对象
	private String mHost; //主机 
	/**
	 * Checked by mHandler before each advance; once false, the pending message is dropped and the
	 * chain ends. A new chain is started only by initPagerParam, and only while this is false.
	 */
	private boolean isRunning; //循环是否在执行

	/**
	 * Does not call notifyDataSetChanged; the caller must do that to refresh.
	 */
	public void setList(List<ActivityListItemBean> list) {
		this.mList = getNoNullList(list);
	}

	BitmapManager bitmapManager;

	public ActivityListAdapter(Context mContext,
			List<ActivityListItemBean> list, String host) {
		super();
		this.mContext = mContext;
		this.mList = getNoNullList(list);
		this.mHost = host;
		initData();
	}
	
	public void setRunning(boolean isRunning){
		this.isRunning = isRunning;
	}

	private void initData() {
		bitmapManager = AppContext.getInstance().getBitmapManager();
	}
	
	/**
	 * 获取不为空的集合
	 * @param list
	 * @return
	 */
	private List<ActivityListItemBean> getNoNullList(List<ActivityListItemBean> list) {
		if(list == null){
			list = new ArrayList<ActivityListItemBean>();
		}
		return list;
	}
	
	/**
	 * 设置外部回调监听
	 * @param listener
	 */
	public void setAdapterCallBackListener(ActivityListAdapterCallBack listener) {
		mCallBack = listener;
	}
	
	/**
	 * 改变第一项的事件
	 */
	private void changeFirstItemUI() {
		if (mPagerAdapter == null) {
			initPagerParam();
		}
		else {
			initPagerParam();
		}
	}
	
	/**
	 * 初始化ViewPager所需参数
	 */
	private void initPagerParam() {
		// Setting a new adapter resets the pager to its first page.
		mPagerAdapter = new ActivityPagerAdapter(mContext, mList, mHost);
		vp_activity_main.setAdapter(mPagerAdapter);
		mPagerAdapter.setPagerBackListener(mPagerBack);
		if(isRunning == false){
			// A message still pending from a stopped chain is dropped, so only one chain runs.
			mHandler.removeMessages(CIRCLE_PAGER);
			// Posts the first advance after CIRCLE_TIME ms; each later one is posted by mHandler
			// itself.
			mHandler.sendEmptyMessageDelayed(CIRCLE_PAGER, CIRCLE_TIME);
			isRunning = true;
		}
		initPointGroup();
	}
	
	/**
	 * 初始化ViewPager指示圆点
	 */
	private void initPointGroup() {
		ll_point_group.removeAllViews();
		int length ;
		// Dot count is the smaller of the list size and 3, matching the pager's cycle length: 5
		// activities give 3 dots, and an empty list gives none.
		if(mList.size() < 3){
			length = mList.size();
		}else{
			length = 3;
		}
		for(int i = 0 ;i < length ; i ++){
			ImageView point = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 20;
			params.bottomMargin= 3;
			params.topMargin = 2;
			point.setLayoutParams(params);
			point.setBackgroundResource(R.drawable.point_selector);
			// Only the first dot starts enabled, matching the pager's starting page.
			if(i == 0){
				point.setEnabled(true);
			}else{
				point.setEnabled(false);
			}
			ll_point_group.addView(point);
		}
		vp_activity_main.setOnPageChangeListener(new MyPagerChangedListenner());
	}
	
	@Override
	public int getCount() {
		// One header row plus one row per activity, or plus one placeholder row when empty: 4
		// activities give 5 rows, and none give 2.
		return mList.size() == 0 ? 2 : mList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Shifts past the header, so it is only valid for positions 1 to mList.size().
		return mList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		if (position == 0) {
			if (mFirstView == null) {  //如果为空则生成View
				mFirstView = View.inflate(mContext,R.layout.activity_list_first_item, null);
			}
			vp_activity_main = ViewHolderUtil.get(mFirstView, R.id.vp_activity_main);
			ll_point_group = ViewHolderUtil.get(mFirstView, R.id.ll_point_group);
			changeFirstItemUI();
			return mFirstView; 
		} else {
			position = position - 1;
			if(converView == null){
				converView = View.inflate(mContext, R.layout.activity_list_item,null);
			}
			
			// 如果没有活动，就显示一条空界面
			View noNewMessage = null;
			// The placeholder is inflated fresh each time and is not reused.
			if (mList.size() == 0) {
				noNewMessage = View.inflate(mContext,R.layout.item_no_content, null);		
				TextView tvNo = ViewHolderUtil.get(noNewMessage, R.id.tv_no_content);			
				tvNo.setText(mContext.getString(R.string.no_activity_new));
				return noNewMessage;
			} else {
				TextView tvName = ViewHolderUtil.get(converView, R.id.tv_activity_item_name);
				// With a single view type, the list may hand back the header or the placeholder as
				// the recycled view. The missing name TextView shows this case, and a real row
				// layout is inflated instead.
				if(tvName == null){
					converView = View.inflate(mContext, R.layout.activity_list_item,null);
				}
				TextView tvName1 = ViewHolderUtil.get(converView, R.id.tv_activity_item_name);
				TextView tvTime = ViewHolderUtil.get(converView, R.id.tv_activity_item_time);
				TextView tvPalce = ViewHolderUtil.get(converView, R.id.tv_activity_item_palce);
				TextView tvAttends = ViewHolderUtil.get(converView, R.id.tv_activity_item_attends);
				TextView tvType = ViewHolderUtil.get(converView, R.id.tv_activity_item_type);
				ImageView ivShow = ViewHolderUtil.get(converView, R.id.iv_activity_item);
				final ActivityListItemBean bean = mList.get(position);
				tvName1.setText(bean.getTitle());
				
				// Shows "start to end" when both are present, otherwise falls back to
				// DateUtils.getDate().
				if(bean.getStart() != null && bean.getEnd() != null){
					tvTime.setText(new StringBuilder().append(bean.getStart()).append(
							mContext.getString(R.string.to)).append(bean.getEnd()).toString());
				} else {
					tvTime.setText(DateUtils.getDate());
				}
				tvPalce.setText(bean.getLocation());			
				tvAttends.setText(new StringBuilder().append(bean.getAttends())
						.append(mContext.getString(R.string.people_attend))
						.toString());
				// -1 means over, 0 in progress and 1 about to begin. Any other status leaves the
				// type text and colour as the recycled view had them.
				switch ((int) bean.getStatus()) {
				case -1:
					tvType.setTextColor(mContext.getResources().getColor(
							R.color.brief));
					tvType.setText(mContext.getString(R.string.is_over));
					break;
				case 0:
					tvType.setTextColor(mContext.getResources().getColor(
							R.color.orange_normal));
					tvType.setText(mContext.getString(R.string.in_progress));
					break;
				case 1:
					tvType.setTextColor(mContext.getResources().getColor(
							R.color.green));
					tvType.setText(mContext.getString(R.string.will_begin));
					break;
				}
				final FoxBitmap cover = bean.getCover();
				if(cover == null){
					ivShow.setImageResource(R.drawable.activity_no_picture_thumb);
				}else{
					// Builds the thumbnail URL from the host and the cover. BitmapManager loads it
					// into ivShow, given the cover's file path and name.
					String thumbUrl = Constants.buildThumbPictureUrl(mHost,	cover);
					bitmapManager.loadBitmap(thumbUrl, cover.getFilePath(),
							cover.getFileName(), ivShow);
				}
				// Passes the gallery a one-element JSON list of the cover as both picture extras,
				// with index 0. A null cover makes the tap do nothing.
				ivShow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(cover != null){
							Gson gson = new Gson();
							List<FoxBitmap> list = new ArrayList<FoxBitmap>();
							list.add(cover);
							String json = gson.toJson(list);
							Intent intent = new Intent(mContext, GalleryView.class);
							intent.putExtra("key_picture", json);
							intent.putExtra("key_orgin_picture", json);
							intent.putExtra("key_picture_index", 0);
							mContext.startActivity(intent);
						}						
					}
				});
				return converView;
			}
		}
	}
	
	/**
	 * 改变圆点的选中状态
	 */
	class MyPagerChangedListenner implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Turns on dot number position modulo the dot count. Page 7 with 3 dots enables dot 1.
		 * This assumes the dot group still has that many children, which holds while mList has not
		 * changed since initPointGroup.
		 */
		@Override
		public void onPageSelected(int position) {
			
			int length ;
			if(mList.size() < 3){
				length = mList.size();
			}else{
				length = 3;
			}
			if(length != 0){
				for(int i = 0 ; i < length ;i ++){
					 if(i == position % length){
						 ll_point_group.getChildAt(i).setEnabled(true);
					 }else{
						 ll_point_group.getChildAt(i).setEnabled(false);
					 }
				 }
			}
		}
		
	}
	
	/**
	 * ViewPager点击监听
	 */
	private ActivityPagerAdapter.ViewPagerClickBack mPagerBack = new ActivityPagerAdapter.ViewPagerClickBack() {
		@Override
		public void onViewClick(int position) {
			mCallBack.viewPagerClick(position);
		}
	};
	
	public interface ActivityListAdapterCallBack{
		void viewPagerClick(int position);
	}
	
	/**
	 * 处理ViewPager主动播放
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case CIRCLE_PAGER :
				if(isRunning){
					vp_activity_main.setCurrentItem(vp_activity_main.getCurrentItem()+1);
					mHandler.sendEmptyMessageDelayed(CIRCLE_PAGER, CIRCLE_TIME);
					break;
				}
			}
		}
		
	};
}
