/*
 * Feeds the activity carousel an effectively endless page strip. Each page is a new ImageView
 * showing the cover of activity number position modulo min(size, 3), so pages cycle through the
 * first three activities. Taps report that list index, not the pager position, to the registered
 * ViewPagerClickBack. Views are not reused: instantiateItem adds each page to the container and
 * destroyItem removes it.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.bean.ActivityListItemBean;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;

import java.util.List;

public class ActivityPagerAdapter extends PagerAdapter{
	private List<ActivityListItemBean> list; //活动列表
	private Context mContext; //上下文对象
	private ViewPagerClickBack mViewPagerBack; //ViewPager选择回调监听
	BitmapManager bitmapManager; //图片管理类
	private String mHost; //主机
	
	/**
	 * ViewPager选择回调
	 *
	 */
	public interface ViewPagerClickBack{
		void onViewClick(int position);
	}
	
	public ActivityPagerAdapter(Context context, List<ActivityListItemBean> list, String host) {
		super();
		this.mContext = context;
		this.list = list;
		this.mHost = host;
		bitmapManager = AppContext.getInstance().getBitmapManager();
	}

	public void setList(List<ActivityListItemBean> list){
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the auto-advance keep moving forward without wrapping back to
		// page 0.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its ImageView, as returned by instantiateItem.
		return view==object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		container.addView(view);
		int i ;
		// Only the first three activities are shown. Position 7 with five activities uses index 1.
		// A null list leaves i unused, as the check below skips it.
		if(list != null && list.size() < 3){
			i = list.size();
		}else{
			i = 3;
		}
		// With a null or empty list, the page stays a blank ImageView with no click handler.
		if(list != null && !list.isEmpty()){
			// With 5 activities, page 7 shows index 7 % 3 = 1.
			FoxBitmap cover = list.get(position % i).getCover();
			if(cover != null){
				String thumbUrl = Constants.buildThumbPictureUrl(mHost,	cover);
				bitmapManager.loadBitmap(thumbUrl, cover.getFilePath(),
						cover.getFileName(), view);
				if(i != 0){
					view.setOnClickListener(new ViewOnClickListener(position % i));
				}
			}else{
				// Shows the no-picture thumbnail but keeps the page clickable.
				view.setImageResource(R.drawable.activity_no_picture_thumb);
				if(i != 0){
					view.setOnClickListener(new ViewOnClickListener(position % i));
				}
			}
		}		
		
		return view;
	}
	
	/**
	 * 设置ViewPager监听
	 * @param mViewPagerBack
	 */
	public void setPagerBackListener(ViewPagerClickBack mViewPagerBack){
		this.mViewPagerBack = mViewPagerBack;
	}
	/**
	 * 设置Item点击监听
	 *
	 */
	private class ViewOnClickListener implements View.OnClickListener{
		/**
		 * Holds the list index (0 to 2), not the pager position.
		 */
		private int position;
		public ViewOnClickListener(int i) {
			position = i;
		}

		@Override
		public void onClick(View v) {
			// Taps are ignored until setPagerBackListener has been called.
			if(mViewPagerBack != null){
				mViewPagerBack.onViewClick(position);
			}
		}
	}

}
