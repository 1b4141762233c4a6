/*
 * A RelativeLayout that arranges its children into one home button and several son buttons, fanned
 * out on a half circle or a quarter-circle sector around it. The first onLayout pass collects the
 * children and decides which side of the home button each son sits on. caculateSonMenuMargins then
 * turns radius and angle into left and top margins, and the isFlush flag limits this setup to one
 * pass. Clicking the home button calls toggle, which runs showSonMenus or hideSonMenus to zoom the
 * sons out or back and turn the plus icon, and isExpand records the resulting state for the
 * listener.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxui.menu.path.anim.ZoomAnimation;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 路径菜单,可展开为半圆形或扇形。
 */
public class PathMenu extends RelativeLayout {
	protected AppContext appContext;
	public static final String TAG = "FoxUI-PathMenu";

	/**
	 * 半圆
	 */
	public static final int EXPAND_AS_SEMI_CIRCLE = 1;
	
	/**
	 * 扇形
	 */
	public static final int EXPAND_AS_SECTOR = 0;

	/**
	 * 子菜单在主菜单上方
	 */
	public static final int ALIGN_ABOVE_HOME_MENU = 0;

	/**
	 * 子菜单在主菜单下方
	 */
	public static final int ALIGN_BELOW_HOME_MENU = 1;

	/**
	 * 子菜单在主菜单左侧
	 */
	public static final int ALIGN_LEFT_OF_HOME_MENU = 2;

	/**
	 * 子菜单在主菜单右侧
	 */
	public static final int ALIGN_RIGHT_OF_HOME_MENU = 3;

	/**
	 * True until the first onLayout has collected the children and set their margins; after that
	 * the setup is skipped, so sonMenus is not filled a second time.
	 */
	private boolean isFlush = true;

	private int homeMenuWidth;
	private int homeMenuHeight;
	/**
	 * Distance in pixels from the home button's center to each son's center; the constructors that
	 * read attributes replace this value.
	 */
	private int radius = 250;

	private PathHomeMenu pathHomeMenu;
	private PathSonMenuProxy sonMenuProxy;
	private List<PathSonMenu> sonMenus = new ArrayList<PathSonMenu>();
	
	/**
	 * Sides the sons open toward. Semi-circle mode uses only the vertical side and picks left or
	 * right per son, while sector mode uses both.
	 */
	private int sonMenuPositionX = ALIGN_LEFT_OF_HOME_MENU;
	private int sonMenuPositionY = ALIGN_ABOVE_HOME_MENU;
	private boolean isExpand = false;

	/**
	 * In radians. The first son sits at this angle, and the sweep is shortened by twice this
	 * amount so both ends are inset equally.
	 */
	private double startAngle;
	private int duration;
	private int expandMode;
	private int sonMenuCount;

	private OnItemClickListener onItemClickListener;

	private ImageView menuPlus;
	//与底部边距
	private int heightOffset;

	/**
	 * 点击事件监听器,执行展开或收回动画
	 */
	private OnClickListener homeMenuOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// && binds tighter than ||, so the menu toggles when the host is neither parent nor
			// student, or whenever essay publishing is on; otherwise a refusal toast is shown and
			// the state does not change.
			if(!appContext.getHost().isParent() && !appContext.getHost().isStudent() || appContext.isPublishEssay()) {
				toggle();
				if (onItemClickListener != null) {
					// Reports the state after toggle, so true means the menu has just opened.
					onItemClickListener.onItemClick(pathHomeMenu, isExpand);
				}
			}else{
				FoxToast.showToast(appContext, R.string.publish_essay_refused, Toast.LENGTH_SHORT);
			}
		}
	};

	public PathMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public PathMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	/**
	 * Takes degrees and stores radians; onLayout replaces this value with a resource-based angle
	 * whenever essay publishing is off.
	 */
	public void setStartAngle(int startAngleDegree){
		this.startAngle = MathUtils.degree2Radians(startAngleDegree);
		requestLayout();
	}

	/**
	 * Skips init, so radius stays 250, duration and heightOffset stay 0, and expandMode stays 0,
	 * which is EXPAND_AS_SECTOR.
	 */
	public PathMenu(Context context) {
		super(context);
		appContext = AppContext.getInstance();
	}

	/**
	 * 获取自定义参数
	 * 
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		appContext = AppContext.getInstance();
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FoxUI);
		// Radius defaults to 150 px here, not the field's 250.
		radius = array.getDimensionPixelSize(R.styleable.FoxUI_radius, 150);
		// The start angle attribute is read as a pixel dimension, and that whole number is then
		// handed to degree2Radians as degrees.
		int startAngleDegree = array.getDimensionPixelSize(R.styleable.FoxUI_startAngle, 0);
		startAngle = MathUtils.degree2Radians(startAngleDegree);
		expandMode = array.getInt(R.styleable.FoxUI_expandMode,
				EXPAND_AS_SEMI_CIRCLE);
		duration = array.getInt(R.styleable.FoxUI_duration, 300);
		heightOffset = array.getDimensionPixelSize(R.styleable.FoxUI_heightOffset, 20);
		array.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		measure(MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
		// When essay publishing is off, the start angle comes from the path_menu_radius dimension,
		// taken as degrees, on every layout pass.
		if(!appContext.isPublishEssay()){
			startAngle = MathUtils.degree2Radians((int) getResources().getDimension(R.dimen.path_menu_radius));
		}
		if (isFlush) {
			for (int i = 0; i < getChildCount(); i++) {
				// When essay publishing is off, the children at indices 2 and 3 are passed over,
				// so they never become sons and never get margins.
				if(appContext.isPublishEssay() || i != 2 && i != 3){
					View v = getChildAt(i);
					if (v instanceof PathHomeMenu) {
						pathHomeMenu = (PathHomeMenu) v;
						homeMenuWidth = pathHomeMenu.getWidth();
						homeMenuHeight = pathHomeMenu.getHeight();
						menuPlus = (ImageView) pathHomeMenu.findViewById(R.id.view_main_menu_plus);
					} else if (v instanceof PathSonMenu) {
						// Only sons that are shown at this moment join the menu; hidden ones are
						// left out of the count and of the angle spacing.
						if (v.isShown()) {
							PathSonMenu sonMenu = (PathSonMenu) v;
							sonMenus.add(sonMenu);
							sonMenuProxy = new PathSonMenuProxy(sonMenu);
							sonMenuProxy.setDefaultImage(i);
						}
					}
				}
			}

			// pathHomeMenu must have been found among the children by now; bringing it to the
			// front keeps expanded sons from covering it.
			pathHomeMenu.setClickable(true);
			pathHomeMenu.bringToFront();
			pathHomeMenu.setOnClickListener(homeMenuOnClickListener);

			sonMenuCount = sonMenus.size();

			// Example with five sons above the home button: halfCount is 2, so sons 0 and 1 go
			// left and sons 2 to 4 go right, with the middle son counted as right.
			int halfCount = sonMenuCount / 2;

			for (int i = 0; i < sonMenuCount; i++) {
				PathSonMenu son = sonMenus.get(i);
				if (expandMode == EXPAND_AS_SEMI_CIRCLE) {
					if (i > halfCount && sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(true);
					} else if (i < halfCount && sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						son.setLeftOfHomeMenu(true).setAboveOfHomeMenu(true);
					} else if (i == halfCount && sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(true);
					} else if (i > halfCount && sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(false);
					} else if (i < halfCount && sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						son.setLeftOfHomeMenu(true).setAboveOfHomeMenu(false);
					} else if (i == halfCount && sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(false);
					}
				} else if (expandMode == EXPAND_AS_SECTOR) {
					// In sector mode every son shares one quadrant, chosen by sonMenuPositionY and
					// sonMenuPositionX.
					if (sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						son.setAboveOfHomeMenu(true);
					} else if (sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						son.setAboveOfHomeMenu(false);
					}

					if (sonMenuPositionX == ALIGN_LEFT_OF_HOME_MENU) {
						son.setLeftOfHomeMenu(true);
					} else if (sonMenuPositionX == ALIGN_RIGHT_OF_HOME_MENU) {
						son.setLeftOfHomeMenu(false);
					}
				}
			}

			caculateSonMenuMargins();
			isFlush = false;
		}
	}

	/**
	 * 根据位置设置menu的margins
	 */
	private void caculateSonMenuMargins() {
		// Turns each son's angle into x and y offsets from the home button's center, then into
		// margins that center the son on that point.
		if(!CollectionUtils.isEmpty(sonMenus)){
			// 计算菜单的间隔
			double average = 0.0D;
			if (expandMode == EXPAND_AS_SECTOR) {
				//等分扇形角度
				average = Math.PI / 2 - 2 * startAngle;
			} else if (expandMode == EXPAND_AS_SEMI_CIRCLE) {
				//等分半圆角度
				average = Math.PI - 2 * startAngle;
			}
			//得出角度差平均值
			average /= (sonMenuCount - 1);

			for (int i = 0; i < sonMenuCount; i++) {
				// Example in semi-circle mode with startAngle 0, five sons and radius 150: the
				// step is PI/4, so son 1 sits at 45 degrees and gets a length and height of 106 px
				// each.
				double angle = i * average + startAngle; // 算出每个子菜单的角度
				PathSonMenu son = sonMenus.get(i);
				RelativeLayout.LayoutParams params = null;
				//子菜单与主菜单x轴距离
				int length = Math.abs((int) (radius * Math.cos(angle)));
				int height;
				// The middle son of an odd count in semi-circle mode is given the full radius as
				// its height directly.
				if (sonMenuCount % 2 != 0 && i == sonMenuCount / 2
						&& expandMode == EXPAND_AS_SEMI_CIRCLE) {
					height = radius;
				} else {
					//子菜单与主菜单y轴距离
					height = Math.abs((int) (radius * Math.sin(angle)));
				}
				son.setxLengthToHomeMenu(length).setyLengthToHomeMenu(height);
				// Sons stay gone until showSonMenus animates them in.
				son.setVisibility(View.GONE);
				son.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Animation scale = AnimationUtils.loadAnimation(
								getContext(), R.anim.scale_disapear);
						scale.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The listener is told only after the scale_disapear animation
								// ends, and it receives the son and the current expand state.
								if (onItemClickListener != null) {
									onItemClickListener.onItemClick(son,
											isExpand);
								}
							}
						});
						scale.setFillAfter(false);
						son.startAnimation(scale);
					}
				});

				// The son's existing layout params are changed in place.
				params = (LayoutParams) son.getLayoutParams();
				if (params == null) {
					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
				}

				// Measuring with unspecified specs gives the son's natural size, which is used to
				// center it on its target point.
				son.measure(0, 0);

				switch (sonMenuPositionY) {
				case ALIGN_ABOVE_HOME_MENU:
					if (son.isLeftOfHomeMenu()) {
						// Starts from the home button's center, steps length to the left and
						// height upward, then subtracts half the son's size so the son's center
						// lands on that point.
						params.leftMargin = pathHomeMenu.getLeft() - length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() - height
								+ homeMenuHeight / 2 - son.getMeasuredHeight() / 2;
					} else {
						params.leftMargin = pathHomeMenu.getLeft() + length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() - height
								+ homeMenuHeight / 2 - son.getMeasuredHeight() / 2;
					}
					break;
				case ALIGN_BELOW_HOME_MENU:
					if (son.isLeftOfHomeMenu()) {
						params.leftMargin = pathHomeMenu.getLeft() - length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() + height
								+ homeMenuHeight / 2 - son.getMeasuredHeight() / 2;
					} else {
						params.leftMargin = pathHomeMenu.getLeft() + length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() + height
								+ homeMenuHeight / 2 - son.getMeasuredHeight() / 2;
					}
					break;
				// Only above and below are handled; any other value leaves the margins as they
				// were apart from the heightOffset shift.
				default:
					break;
				}
				// Every son is lifted by heightOffset, which is 20 px by default when read from
				// attributes.
				params.topMargin -= heightOffset;
			}
		}
	}

	/**
	 * 子菜单点击事件监听器接口
	 */
	public static interface OnItemClickListener {
		public void onItemClick(View view, boolean isExpand);
	}

	/**
	 * 展开
	 */
	public void showSonMenus() {
		if(!CollectionUtils.isEmpty(sonMenus)){
			for (final PathSonMenu menu : sonMenus) {
				// Each son gets its own SHOW animation, and that animation's start and end
				// callbacks are passed on to the son.
				Animation animation = new ZoomAnimation(ZoomAnimation.Direction.SHOW, duration,
						menu, pathHomeMenu);
				menu.startAnimation(animation);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						menu.onAnimationStart(animation);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						menu.onAnimationEnd(animation);
					}
				});
				
			}
		}
		// The plus icon turns 45 degrees counter-clockwise around its center over 400 ms, and
		// fill-after keeps it turned while the menu is open.
		Animation rotateAntiClockwiseAnimation = new RotateAnimation(0,-45,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAntiClockwiseAnimation.setDuration(400);
        rotateAntiClockwiseAnimation.setFillAfter(true);
        menuPlus.startAnimation(rotateAntiClockwiseAnimation);
        rotateAntiClockwiseAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		// isExpand flips at once, before the animations finish.
		isExpand = true;
	}

	/**
	 * 收回
	 */
	public void hideSonMenus() {
		if(!CollectionUtils.isEmpty(sonMenus)){
			for (PathSonMenu menu : sonMenus) {
				Animation animation = new ZoomAnimation(ZoomAnimation.Direction.HIDE,
						duration, menu, pathHomeMenu);
				menu.startAnimation(animation);
			}
		}
		// A duration of 0 snaps the plus icon back upright at once instead of animating it.
		Animation rotateClockwiseAnimation = new RotateAnimation(-45,0,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateClockwiseAnimation.setDuration(0);
        rotateClockwiseAnimation.setFillAfter(true);
        menuPlus.startAnimation(rotateClockwiseAnimation);
		isExpand = false;
	}

	/**
	 * toggle menu展开收回
	 */
	public void toggle() {
		if (isExpand) {
			hideSonMenus();
		} else {
			showSonMenus();
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public boolean isExpand() {
		return isExpand;
	}
}
