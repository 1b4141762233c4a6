/*
 * Shows each class's name, activeness percentage (capped at 100) and rank in a list, with a cheer
 * button per row. Rows are bound through a ViewHolder. Tapping a row opens
 * ActivenessWeekDetailView for that class. Tapping the cheer button plays a hint animation and
 * reports the classId to the registered ButtonItemClickListener, but only if the item is not yet
 * supported. freshItem is how a new support state comes back: it copies rank and percentage into
 * the matching entries, marks them supported, re-sorts by percentage and redraws.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.view.ActivenessWeekDetailView;
import cn.com.belterix.clover_mmjy.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivenessClassListAdapter extends BaseAdapter{

	private Context mContext;
	/**
	 * Holds the caller's list by reference; freshItem sorts it in place, so the caller sees the
	 * new order too.
	 */
	private List<ActivenessClassItem> list;
	/**
	 * While null, cheer button taps do nothing.
	 */
	private ButtonItemClickListener listener;
	
	public ActivenessClassListAdapter(Context context,List<ActivenessClassItem> mList){
		list = mList;
		mContext = context;
	}
	
	/**
	 * Matches on classId with equals, so item and its classId must be non-null, and every entry
	 * with that id is updated. A null or empty list returns before any sorting or redraw.
	 */
	public void freshItem(ActivenessClassItem item){
		if(list == null || list.size() == 0)return;
		for(ActivenessClassItem t:list){
			if(item.getClassId().equals(t.getClassId())){
				t.setOrder(item.getOrder());
				t.setPrecent(item.getPrecent());
				t.setIsSupport(true);
			}
		}
		//按活跃度百分比从高到低排序
		Collections.sort(list, new Comparator<ActivenessClassItem>() {
			@Override
			public int compare(ActivenessClassItem lhs,
					ActivenessClassItem rhs) {
				return rhs.getPrecent().compareTo(lhs.getPrecent());
			}
		});
		// Redraws so the re-sorted order and the already-powered button state both appear.
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the list as given, without sorting it.
	 */
	public void setList(List<ActivenessClassItem> mList){
		list = mList;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		// No bounds check; only valid for positions below getCount().
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Final so the click listeners created below capture this row's item. Both listeners are
		// replaced on every bind, so a recycled view never acts on the item it showed before.
		final ActivenessClassItem item = (ActivenessClassItem) getItem(position);
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_class_activeness_info, null);
			holder.clazzNameTv = (TextView) convertView.findViewById(R.id.class_name_tv);
			holder.clazzActivenessTv = (TextView) convertView.findViewById(R.id.class_activeness_percent_tv);
			holder.clazzRankTv = (TextView) convertView.findViewById(R.id.week_rank_num_tv);
			holder.cheerHintTv = (TextView) convertView.findViewById(R.id.activeness_cheer_hint_tv);
			holder.cheerBt = (Button) convertView.findViewById(R.id.activeness_cheer_bt);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// A tap anywhere on the row opens the weekly detail screen for this class.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, ActivenessWeekDetailView.class);
				intent.putExtra("classId", item.getClassId());
				mContext.startActivity(intent);
			}
		};
		convertView.setOnClickListener(onClickListener);
		holder.cheerBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The supported flag changes only when the item is updated, for example by
				// freshItem. Until then, repeated taps each replay the animation and call the
				// listener again.
				if(listener != null && !item.getIsSupport()){//如果点过了，那么不再调接口
					AnimationSet animationSet = new AnimationSet(true);
					// Moves the hint up by half its own height over 500 ms, while the alpha part
					// fades it from 0.5 to 1.0 over 1000 ms.
					TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.5f);///方向性质必须相同
					animation.setDuration(500);
					animationSet.addAnimation(animation);

					AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
					alphaAnimation.setDuration(1000);
					animationSet.addAnimation(alphaAnimation);
					// Found through the button's parent, so the button and hint must share a
					// parent in the row layout.
					final View tipTv = ((View) v.getParent()).findViewById(R.id.activeness_cheer_hint_tv);
					animationSet.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							tipTv.setVisibility(View.GONE);
						}
					});
					tipTv.setVisibility(View.VISIBLE);
					tipTv.startAnimation(animationSet);
					// Fires right away, without waiting for the animation to end.
					listener.onSupportButtonClick(item.getClassId());
				}
			}
		});
		holder.clazzNameTv.setText(item.getClassName());
		// Caps the value at 100 before formatting: 123.456 shows "100.00" and 45.678 shows
		// "45.68".
		double curPercent = item.getPrecent()>100?100:item.getPrecent();
		String percentStr = String.format("%.2f", curPercent);
		holder.clazzActivenessTv.setText(percentStr);
		holder.clazzRankTv.setText(String.valueOf(item.getOrder()));
		// Reset on every bind so a recycled row does not show a hint left from an earlier
		// animation.
		holder.cheerHintTv.setVisibility(View.GONE);
		// The button's colour and text show whether this class has already been supported.
		if(item.getIsSupport()){
			holder.cheerBt.setBackgroundResource(R.color.gray);
			holder.cheerBt.setText(R.string.already_powered);
		}else{
			holder.cheerBt.setBackgroundResource(R.color.activeness_orange);
			holder.cheerBt.setText(R.string.string_power);
		}
		return convertView;
	}
	
	public void setButtonItemClickListener(ButtonItemClickListener listener){
		this.listener = listener;
	}
	
	public interface ButtonItemClickListener{
		void onSupportButtonClick(Long classId);
	}
	
	static class ViewHolder{
		TextView clazzNameTv;
		TextView clazzActivenessTv;
		TextView clazzRankTv;
		Button cheerBt;
		TextView cheerHintTv;
	}

}
