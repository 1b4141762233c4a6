/*
 * An ImageView that stores its offset from the home button as a side flag and a length for each
 * axis; ZoomAnimation turns these into a signed offset. The setters return this so calls can be
 * chained. onAnimationStart and onAnimationEnd turn taps off and on. The class does not implement
 * AnimationListener, so some caller has to invoke them around an animation.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * An item of a PathMenu: where it stands from the home button (its side and its distances), which
 * ZoomAnimation moves it along. It takes no tap while it moves out.
 */
public class PathSonMenu extends ImageView {

	/**
	 * When true, ZoomAnimation moves the item by +xLength to reach the button; when false, by
	 * -xLength.
	 */
	private boolean leftOfHomeMenu;
	private boolean aboveOfHomeMenu;
	/**
	 * Used as unsigned lengths; the two side flags decide the sign.
	 */
	private int xLengthToHomeMenu;
	private int yLengthToHomeMenu;

	public PathSonMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PathSonMenu setLeftOfHomeMenu(boolean leftOfHomeMenu) {
		this.leftOfHomeMenu = leftOfHomeMenu;
		return this;
	}

	public PathSonMenu setAboveOfHomeMenu(boolean aboveOfHomeMenu) {
		this.aboveOfHomeMenu = aboveOfHomeMenu;
		return this;
	}

	public boolean isLeftOfHomeMenu() {
		return leftOfHomeMenu;
	}

	public boolean isAboveOfHomeMenu() {
		return aboveOfHomeMenu;
	}

	public PathSonMenu setxLengthToHomeMenu(int xLengthToHomeMenu) {
		this.xLengthToHomeMenu = xLengthToHomeMenu;
		return this;
	}

	public PathSonMenu setyLengthToHomeMenu(int yLengthToHomeMenu) {
		this.yLengthToHomeMenu = yLengthToHomeMenu;
		return this;
	}

	public int getxLengthToHomeMenu() {
		return xLengthToHomeMenu;
	}

	public int getyLengthToHomeMenu() {
		return yLengthToHomeMenu;
	}

	public void onAnimationStart(Animation animation) {
		// Taps are off while the item moves, so a half-shown item cannot be tapped.
		setClickable(false);
	}

	public void onAnimationEnd(Animation animation) {
		// Taps are allowed again once the movement is over.
		setClickable(true);
	}
}
