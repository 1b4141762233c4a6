package cn.com.belterix.lechat.core.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.service.xmpp.XmppDbTool;
import cn.com.belterix.clover_mmjy.R;

import java.lang.ref.WeakReference;

public class ThirdTabMsgModel implements XmppMsgController {
	
	//第三个Tab中的weik消息气泡控件
	private WeakReference<TextView> weikView;
	//新消息红点控件
	private WeakReference<View> tabView;
	private Drawable newMsgTip,weikMsgIcon;
	
	private ThirdTabMsgModel(){}
	private static ThirdTabMsgModel model = new ThirdTabMsgModel();
	public static ThirdTabMsgModel getInstance(){
		return model;
	}
	
	@Override
	public boolean refresh() {
		
		if(weikView!=null&&weikView.get()!=null){
			Context context = weikView.get().getContext();
			if(weikCounter.get()>0){
				weikView.get()
				.setCompoundDrawablesWithIntrinsicBounds(getWeikMsgIcon(context),null,getNewMsgTip(context),null);
			}else{
				weikView.get().setCompoundDrawablesWithIntrinsicBounds(getWeikMsgIcon(context),null,null,null);
			}
		}
		if(tabView!=null&&(tabView.get()!=null)){
			if(weikCounter.get()>0){
				tabView.get().setVisibility(View.VISIBLE);
			}else{
				tabView.get().setVisibility(View.GONE);
			}
			
		}
		return false;
	}

	private Drawable getNewMsgTip(Context context) {
		if(newMsgTip == null){
			newMsgTip = context.getResources().getDrawable(R.drawable.ic_new_msg_tip);
		}
		return newMsgTip;
	}
	private Drawable getWeikMsgIcon(Context context) {
		if(weikMsgIcon == null){
			weikMsgIcon = context.getResources().getDrawable(R.drawable.ic_weik_small);

		}
		return weikMsgIcon;
	}
	
	@Override
	public void attachView(View view) {
		if("tag1".equals(view.getTag())){
			tabView = new WeakReference<View>(view.findViewById(R.id.app_new_msg_count));
		}else{
			weikView = new WeakReference<TextView>((TextView)view.findViewById(R.id.view_weike_ll));
		}
	}

	@Override
	public void attachData(Object data) {}
	@Override
	public void resertAll() {}

	@Override
	public void resert(SysType sysType) {
		switch (sysType) {
		case NEW_MICRO:
			if(weikCounter.get()>0){
				weikCounter.set(0);
				refresh();
				resertDb(sysType.getSysTypeValue());
			}
			break;
		default:
			break;
		}
	}
	private void resertDb(String sysType) {
		XmppDbTool.getInstance(null)
		.updateAllHistoryReadState(null, null, sysType, 1);
	}
}
