/*
 * A popup that lists posting actions in a grid, with the items chosen from the host's role and app
 * settings. getView inflates the layout, wires each close tap to dismiss, fills the adapter
 * through loadMenus and sizes the grid against the background. show and setOnItemClickListener
 * rely on views that getView assigns. Tapping an item's icon hands its PathMenuBean to the
 * OnMenuClickListener and closes the popup, and dismiss plays the closing animations before the
 * popup itself is removed.
 */
package cn.dorrolor.foxui.menu.path;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.utils.PopupWindowHelper;
import cn.com.belterix.clover.widget.MenuGridView;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.metroui.widget.RotateImageView;

import java.util.ArrayList;
import java.util.List;

public class PathMenuWindow extends PopupWindowHelper {
	
	/**
	 * Home button inside the popup, turned when shown and turned back when dismissed.
	 */
	private View pathMenu;
	private View menuBg;
	private MenuGridView mGrid;
	private PathMenuAdapter mAdapter;
	private OnMenuClickListener mMenuListener;
	/**
	 * Opening rotation, built once by getRotateAnimation and reused on every show.
	 */
	private Animation rotateAntiClockwiseAnimation;

	/** 
	 * 菜单类型
	 * EASSY 日志
	 * WORDS 留言
	 * CAMERA 拍照
	 * ALBUM  相册
	 * EMOTION 心情
	 * CLASS_NOTICE 班级通知
	 * SCHOOL_NOTICE 校园通知
	 * HOMEWORK 作业
	 * WEIKE 微课
	 */
	public enum MenuAction {EASSY, WORDS, CAMERA, ALBUM, EMOTION, CLASS_NOTICE,
		SCHOOL_NOTICE, HOMEWORK, WEIKE};

	public PathMenuWindow(Context context, View parent) {
		super(context, parent);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView() {
		List<PathMenuBean> menuItems = new ArrayList<PathMenuWindow.PathMenuBean>();
		View view = View.inflate(mContext,
				R.layout.path_menu, null);
		// Below API level 18 the whole view is drawn in software.
		if(Build.VERSION.SDK_INT < 18){
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mGrid = (MenuGridView) view.findViewById(R.id.path_menus);
		mGrid.setOnSpaceClickListener(new MenuGridView.OnSpaceClickListener() {
			// A tap on empty grid space closes the popup and returns false.
			@Override
			public boolean onSpaceClick() {
				dismiss();
				return false;
			}
		});
		mAdapter = new PathMenuAdapter((Activity) mContext);
		mGrid.setAdapter(mAdapter);
		pathMenu = view.findViewById(R.id.home_menu);
		menuBg = view.findViewById(R.id.view_main_path_menu_rect);
		menuBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// The home button also closes the popup rather than toggling it.
		pathMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		this.loadMenus(menuItems);
		mAdapter.setList(menuItems);
		// Hosts that are not teachers get two columns; teachers keep the column count from the
		// layout.
		if(!AppContext.getInstance().getHost().isTeacher()){
			mGrid.setNumColumns(2);
		}
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mGrid.getLayoutParams();
		LinearLayout.LayoutParams bgLp = (android.widget.LinearLayout.LayoutParams) menuBg.getLayoutParams();
		// More than three items give the grid weight 11 against the background's 10; three or
		// fewer give 1 against 2, so the background takes most of the height.
		if(menuItems.size() > 3){
			lp.weight = 11;
			bgLp.weight = 10;
		}else{
			lp.weight = 1;
			bgLp.weight = 2;
		}
		return view;
	}

	public void attach() {
		
	}

	public interface OnMenuClickListener{
		public void onMenuClick(PathMenuBean bean);
	}
	
	public void setOnMenuClickListener(OnMenuClickListener mListener){
		this.mMenuListener = mListener;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener mListener){
		mGrid.setOnItemClickListener(mListener);
	}
	
	
	
	private class PathMenuAdapter extends ArrayListAdapter<PathMenuBean>{

		public PathMenuAdapter(Activity context) {
			super(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for each position, and convertView is not reused.
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_path_menu, null);
			RotateImageView menuIcon = (RotateImageView) view.findViewById(R.id.item_path_menu_icon);
			TextView menuText = (TextView) view.findViewById(R.id.item_path_menu_text);
			final PathMenuBean menu = mList.get(position);
			menuIcon.setImageResource(menu.getResImageId());
			menuText.setText(menu.getResTextId());
			menuIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An icon tap closes the popup only when a menu listener is set.
					if(mMenuListener != null){
						mMenuListener.onMenuClick(menu);
						dismiss();
					}
				}
			});
			return view;
		}
		
	}
	
	private Animation getRotateAnimation(){
		// Built on first use; fill-after keeps the home button turned to -45 degrees while the
		// popup is open.
		if(rotateAntiClockwiseAnimation == null){
			rotateAntiClockwiseAnimation = new RotateAnimation(0,-45,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			rotateAntiClockwiseAnimation.setDuration(400);
			rotateAntiClockwiseAnimation.setFillAfter(true);
		}
		return rotateAntiClockwiseAnimation;
	}
	
	@Override
	public void show() {
		pathMenu.startAnimation(getRotateAnimation());
		// Shown at Gravity.FILL_VERTICAL with no offset, over the parent given to the constructor.
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}
	
	@Override
	public void dismiss() {
		// The grid slides down by its own height over 200 ms while the background fades out over
		// 300 ms.
		Animation animHide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF,1.0f);
        animHide.setDuration(200);
        mGrid.startAnimation(animHide);
        
        Animation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(300);
        menuBg.startAnimation(alpha);
        
        Animation rotateAntiClockwiseAnimation = new RotateAnimation(-45,0,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAntiClockwiseAnimation.setDuration(200);
        rotateAntiClockwiseAnimation.setFillAfter(true);
        pathMenu.startAnimation(rotateAntiClockwiseAnimation);
        rotateAntiClockwiseAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The popup is removed only when the 200 ms rotation back upright ends, so the
				// closing animations stay visible until then.
				popupWindow.dismiss();
			}
		});
	}
	
	private boolean hasEssay(){
		String apps = AppContext.getInstance().getApps();
		// Needs both homeSquare and classSquare in the apps string; these are substring checks, so
		// longer names that contain them also match.
		return apps.contains("homeSquare") && apps.contains("classSquare");
	}
	
	private boolean hasWeike(){
		// Returns true when the apps string does not contain weike.
		return !AppContext.getInstance().getApps().contains("weike");
	}
	
	private boolean hasZuoye(){
		// Returns true when the apps string does not contain zuoye.
		return !AppContext.getInstance().getApps().contains("zuoye");
	}
	
	
	
	private void loadMenus(List<PathMenuBean> menuItems){
		ContactItem host = AppContext.getInstance().getHost();
		// Essay and emotion items need essay publishing on and hasEssay false.
		boolean isPub = AppContext.getInstance().isPublishEssay() && !hasEssay();
		// Admins always get three items: school notice, essay and emotion.
		if(host.isAdmin()){
			menuItems.add(new PathMenuBean(R.drawable.ic_menu_school_notifacation,R.string.notice_tv_title_admin,MenuAction.SCHOOL_NOTICE));
			menuItems.add(new PathMenuBean(R.drawable.ic_menu_eassy,R.string.view_tweet_type_eassy,MenuAction.EASSY));
			menuItems.add(new PathMenuBean(R.drawable.ic_menu_emotion,R.string.from_emotion,MenuAction.EMOTION));
		}else if(host.isTeacher()){
			// With school notices enabled a teacher gets both notice items, and the class notice
			// then uses a different label than when it is shown alone.
			boolean has = AppContext.getInstance().isSchoolNotice();
			if(has){
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_class_notifacation,R.string.notice_tv_title,MenuAction.CLASS_NOTICE));
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_school_notifacation,R.string.notice_tv_title_admin,MenuAction.SCHOOL_NOTICE));
			}else{
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_class_notifacation,R.string.from_notification,MenuAction.CLASS_NOTICE));
			}
			if(isPub){
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_eassy,R.string.view_tweet_type_eassy,MenuAction.EASSY));
			}
			// Example: a teacher with school notices, isPub true and neither zuoye nor weike in
			// the apps string gets six items, so getView gives the grid weight 11.
			if(hasZuoye()){
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_homework,R.string.appliction_homework,MenuAction.HOMEWORK));
			}
			if(hasWeike()){
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_weike,R.string.titile_header,MenuAction.WEIKE));
			}
			if(isPub){
				menuItems.add(new PathMenuBean(R.drawable.ic_menu_emotion,R.string.from_emotion,MenuAction.EMOTION));
			}
		}else if(isPub){
			menuItems.add(new PathMenuBean(R.drawable.icon_menu_note_words,R.string.from_text,MenuAction.WORDS));
			menuItems.add(new PathMenuBean(R.drawable.icon_menu_note_camera,R.string.from_camara,MenuAction.CAMERA));
			menuItems.add(new PathMenuBean(R.drawable.icon_menu_note_album,R.string.from_album,MenuAction.ALBUM));
			menuItems.add(new PathMenuBean(R.drawable.ic_menu_emotion,R.string.from_emotion,MenuAction.EMOTION));
		}
	}
	
	/**
	 * Pairs a drawable id and a string id with the MenuAction reported when the item is tapped.
	 */
	public class  PathMenuBean{
		private int resImageId;
		private int resTextId;
		private MenuAction action;
		
		public MenuAction getAction() {
			return action;
		}

		public void setAction(MenuAction action) {
			this.action = action;
		}

		public int getResImageId() {
			return resImageId;
		}

		public void setResImageId(int resImageId) {
			this.resImageId = resImageId;
		}

		public int getResTextId() {
			return resTextId;
		}

		public void setResTextId(int resTextId) {
			this.resTextId = resTextId;
		}
		
		/**
		 * Package-private, so beans are built within this package, here by loadMenus.
		 */
		PathMenuBean(int resImageId,int resTextId,MenuAction action){
			this.resImageId = resImageId;
			this.resTextId = resTextId;
			this.action = action;
		}
	}
}
