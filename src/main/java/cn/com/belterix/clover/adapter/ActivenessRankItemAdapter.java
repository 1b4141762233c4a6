/*
 * Renders class activeness rankings in one of two layouts: a compact one for a popup, or one with
 * a progress bar for a full screen. The rank is not taken from the data. getView works it out from
 * the previous row: equal capped percentages share a rank, and any difference adds one. The capped
 * percentage and the computed rank are written back into the items, so binding changes the list's
 * contents.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover_mmjy.R;

import java.util.List;

public class ActivenessRankItemAdapter extends BaseAdapter{

	/**
	 * Picks the row layout in getView. Any value other than VIEW_POPUPWINDOW gets the progress-bar
	 * layout, but the bar is only filled when the value is VIEW_ACTIVITY.
	 */
	public static final int VIEW_POPUPWINDOW = 1;
	public static final int VIEW_ACTIVITY = 2;
	
	private Context mContext;
	private List<ActivenessClassItem> list;
	private int mViewType = VIEW_POPUPWINDOW;
	
	public ActivenessRankItemAdapter(Context context,int viewType){
		mContext = context;
		mViewType = viewType;
	}
	
	/**
	 * Ranks follow the list's order, so the list should already be sorted by percentage, highest
	 * first.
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
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// The layout is chosen only when inflating. Recycled views are reused as they are,
			// which works because mViewType is fixed at construction.
			if(mViewType == VIEW_POPUPWINDOW){
				convertView = inflater.inflate(R.layout.item_class_activeness_rank2, null);
			}else{
				convertView = inflater.inflate(R.layout.item_class_activeness, null);
				holder.clazzActivenessPb = (ProgressBar) convertView.findViewById(R.id.completion_pb);
			}
			holder.clazzNameTv = (TextView) convertView.findViewById(R.id.class_name_tv);
			holder.clazzActivenessTv = (TextView) convertView.findViewById(R.id.activeness_num_tv);
			holder.clazzRankTv = (TextView) convertView.findViewById(R.id.class_rank_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ActivenessClassItem item = (ActivenessClassItem) getItem(position);
		holder.clazzNameTv.setText(item.getClassName());
		double curPercent = item.getPercent()>100?100:item.getPercent();
		String percentStr = String.format("%.2f", curPercent);
		// Writes the capped value back into the item. Later rows compare against this stored value
		// when deciding ties.
		item.setPercent(curPercent);
		holder.clazzActivenessTv.setText(percentStr);
		// Truncates toward zero, so 45.67 becomes progress 45.
		int progress = (int) (curPercent*1);
		ActivenessClassItem preItem;
		// Reads the previous item's stored order, set when that row was last bound or taken from
		// the data. With percentages 90, 90 and 80, the ranks are 1, 1 and 2.
		if(position > 0){
			preItem = (ActivenessClassItem) getItem(position-1);
			double prePercent = preItem.getPercent()>100?100:preItem.getPercent();
			if(prePercent == curPercent){
				item.setOrder(preItem.getOrder());
			} else{
				item.setOrder(preItem.getOrder()+ 1);
			}
		} else{
			item.setOrder(1);
		}
		int rank = item.getOrder();
		// Ranks 1 to 3 get a medal icon to the right of the name.
		if(rank == 1){
			Drawable rankLogo = mContext.getResources().getDrawable(R.drawable.ic_rank_1);
			holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rankLogo, null);
			holder.clazzNameTv.setCompoundDrawablePadding(10);
		}else if(rank == 2){
			Drawable rankLogo = mContext.getResources().getDrawable(R.drawable.ic_rank_2);
			holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rankLogo, null);
			holder.clazzNameTv.setCompoundDrawablePadding(10);
		}else if(rank == 3){
			Drawable rankLogo = mContext.getResources().getDrawable(R.drawable.ic_rank_3);
			holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, rankLogo, null);
			holder.clazzNameTv.setCompoundDrawablePadding(10);
		}else{
			// Clears any medal a recycled row may still carry.
			holder.clazzNameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		// Shows rank 3 as "3.".
		holder.clazzRankTv.setText(new StringBuilder().append(rank).append(".").toString());
		// The progress bar exists only in the activity layout; in popup mode clazzActivenessPb
		// stays null.
		if(mViewType == VIEW_ACTIVITY){
			holder.clazzActivenessPb.setMax(100);
			holder.clazzActivenessPb.setProgress(progress);
		}
		return convertView;
	}
	
	static class ViewHolder{
		TextView clazzNameTv;
		TextView clazzActivenessTv;
		TextView clazzRankTv;
		ImageView rankIconIv;
		ProgressBar clazzActivenessPb;
	}

}
