/*
 * Builds a translate-plus-scale set for a PathMenu item, with both animations sharing one
 * interpolator and duration. The offset to the home button comes from the item's side flags and
 * lengths. On SHOW, translation runs from that offset to the item's own place and scale runs from
 * 0 to 1 about the item's centre. On HIDE, both run in reverse. SHOW makes the item visible when
 * the animation is built, and HIDE makes it GONE when the animation ends.
 */
package cn.dorrolor.foxui.menu.path.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import cn.dorrolor.foxui.menu.path.PathHomeMenu;
import cn.dorrolor.foxui.menu.path.PathSonMenu;

/**
 * Moves an item of a PathMenu out of its home button while it grows (SHOW), or back into it while
 * it shrinks (HIDE; the item is gone at the end).
 */
public class ZoomAnimation extends AnimationSet {

	public enum Direction {
		SHOW, HIDE
	}

	public ZoomAnimation(Direction direction, int duration, final PathSonMenu sonMenu, PathHomeMenu homeMenu) {
		// true, so the children use this set's interpolator.
		super(true);
		// the item stands at the home button's place shifted by its lengths; this is the way back
		float homeX = sonMenu.isLeftOfHomeMenu() ? sonMenu.getxLengthToHomeMenu() : -sonMenu.getxLengthToHomeMenu();
		// An item left of and below the button, with lengths 100 and 80, gives homeX 100 and homeY
		// -80.
		float homeY = sonMenu.isAboveOfHomeMenu() ? sonMenu.getyLengthToHomeMenu() : -sonMenu.getyLengthToHomeMenu();
		boolean show = direction == Direction.SHOW;
		// On SHOW the item moves from the button's offset to 0, its own place; on HIDE it moves
		// from 0 to the offset.
		addAnimation(new TranslateAnimation(show ? homeX : 0, show ? 0 : homeX, show ? homeY : 0, show ? 0 : homeY));
		addAnimation(new ScaleAnimation(show ? 0 : 1, show ? 1 : 0, show ? 0 : 1, show ? 1 : 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		setDuration(duration);
		if (show) {
			// Made visible at construction, so the item is drawn from the first frame of its
			// growth.
			sonMenu.setVisibility(View.VISIBLE);
		} else {
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only made GONE at the end, so the shrink stays visible while it runs.
					sonMenu.setVisibility(View.GONE);
				}
			});
		}
	}
}
