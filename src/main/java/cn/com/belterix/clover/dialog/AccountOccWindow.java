/*
 * Bottom-anchored, full-width popup that inflates the account_occupancy layout and dims the host
 * activity while it is open. show sets the activity window alpha to 0.4 before displaying, and the
 * dismiss listener puts it back to 1. Clicks on its login and retrievePwd views are handled by a
 * listener passed in through registListener.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.com.belterix.clover_mmjy.R;

public class AccountOccWindow extends PopupWindow{

	Activity context;
	View parent;
	
	/**
	 * Sets up only the popup: context, parent and content view stay unset, and the other methods
	 * here rely on what the two-argument constructor sets.
	 */
	public AccountOccWindow(Context context) {
		super(context);
	}

	public AccountOccWindow(Activity context, View parent) {
		this.context = context;
		this.parent = parent;
		this.setContentView(getView());
		this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable());
		this.setAnimationStyle(R.style.PpopupGroupSettingStyle);
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(1f);
			}
		});
	}
	
	private void setWindowAlpha(float alpha){
		WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
		attrs.alpha = alpha;
		context.getWindow().setAttributes(attrs);
	}
	
	private View getView(){
		return LayoutInflater.from(context).inflate(R.layout.account_occupancy, null);
	}
	
	public void registListener(View.OnClickListener listener){
		// A null listener is ignored; one listener serves both views, so it has to tell them apart
		// by view id.
		if(listener != null){
			View view = getContentView();
			view.findViewById(R.id.login).setOnClickListener(listener);
			view.findViewById(R.id.retrievePwd).setOnClickListener(listener);
		}
	}
	
	public void show(){
		setWindowAlpha(0.4f);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Anchors to the given view instead of the parent stored at construction.
	 */
	public void show(View parent){
		setWindowAlpha(0.4f);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
