/*
 * Dialog for choosing notification receivers, built from three role check boxes, an adapter-backed
 * list of tag items and two group boxes that fan out to them. The check box listeners keep
 * hasTeacher, hasParent and hasStudent in step, and they gate the first list item on the teacher
 * role. The positive button passes those flags and the first item's selection to
 * OnDialogDisplayListener.onDialogHide. When data has loaded, the caller calls flush, which posts
 * through MyHandler to stop the spinner, refresh the list and restore the title.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.PhoneUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 
 * @desc 后台列表对话框
 */
@Deprecated
public class AdminFoxListViewDialog extends Dialog {

	/**
	 * Message code that MyHandler maps to loadDataSuccess.
	 */
	public static final int VIEW_STATE_DATA_FLUSHED = 0;

	private OnDialogDisplayListener onDialogDisplayListener;
	private LinearLayout llDialog;
	private ListView lvContent;
	private TextView tvTitle;
	private Button btnPositive;
	private Button btnNegative;
	private Context context;
	private CheckBox allBox;
	private CheckBox teacherBox, studentBox, parentBox;
	private CheckBox roleBox,receiverBox;
	/** 是否选择了老师 */
	private boolean hasTeacher = false;
	/** 是否选择了家长 */
	private boolean hasParent = false;
	/** 是否选择了学生 */
	private boolean hasStudent = false;
	

	private ListDialogAdapter adapter;
	
	/**
	 * A default Handler binds to the looper of the thread that builds the dialog, so
	 * loadDataSuccess runs on that thread whichever thread calls flush.
	 */
	private MyHandler dialogHandler = new MyHandler(this);
	private ImageView ivLoading;
	private Animation animLoading;
	private String title;

	/**
	 * Only this constructor inflates the layout and looks up the views; the next two leave every
	 * view field null, so both public constructors route through here.
	 */
	private AdminFoxListViewDialog(Context context) {
		super(context, R.style.FoxDialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.admin_dialog_listview);
		this.context = context;

		llDialog = (LinearLayout) findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);

		lvContent = (ListView) findViewById(R.id.dialog_listview);
		teacherBox = (CheckBox) findViewById(R.id.notifacation_receiver_checkbox_teacher);
		studentBox = (CheckBox) findViewById(R.id.notifacation_receiver_checkbox_student);
		parentBox = (CheckBox) findViewById(R.id.notifacation_receiver_checkbox_parent);
		allBox = (CheckBox) findViewById(R.id.all_receiver_checkbox);
		roleBox = (CheckBox) findViewById(R.id.all_receiver_role_checkbox);
		receiverBox = (CheckBox) findViewById(R.id.all_receiver_grade_checkbox);
		int margin = context.getResources().getDimensionPixelSize(
				R.dimen.dialog_margin);
		// The dialog width is the screen width minus the margin on each side, for example 1080 - 2
		// * 24 = 1032 px; the cast requires the context to be an Activity.
		int width = PhoneUtils.getWindowWidth((Activity) context) - margin
				* 2;
		llDialog.setLayoutParams(new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		ivLoading = (ImageView) findViewById(R.id.dialog_loading);
		animLoading = AnimationUtils.loadAnimation(context, R.anim.circle);

		btnPositive.setVisibility(View.GONE);// 默认无该按钮
		btnNegative.setVisibility(View.GONE);
		lvContent.setVisibility(View.VISIBLE);

		teacherBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				hasTeacher = isChecked;
				// The teacher choice also decides whether the first tag item can be picked.
				setItemEnabled(hasTeacher);
			}
		});
		studentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				hasStudent = isChecked;
			}
		});
		parentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				hasParent = isChecked;
			}
		});
		
		// One listener class serves all three group boxes and switches on view id, so each
		// setChecked it makes fires the listener of the box below.
		allBox.setOnCheckedChangeListener(new CheckListenner());
		roleBox.setOnCheckedChangeListener(new CheckListenner());
		receiverBox.setOnCheckedChangeListener(new CheckListenner());
	}

	private AdminFoxListViewDialog(Context context, int theme) {
		super(context, theme);
	}

	private AdminFoxListViewDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * @param context
	 * @param resourceId
	 *            标题资源ID
	 * @param adapter
	 *            列表适配器
	 */
	public AdminFoxListViewDialog(Context context, int resourceId,
			ListDialogAdapter adapter) {
		this(context, context.getString(resourceId), adapter);
		// The title shows the loading text until loadDataSuccess or show(false) sets the stored
		// title.
		tvTitle.setText(R.string.loading);
	}

	public AdminFoxListViewDialog(Context context, String title,
			ListDialogAdapter adapter) {
		
		this(context);
		this.title = title;

		// With a null adapter, every adapter step in this class is skipped and getAdapter returns
		// null.
		if (adapter != null) {
			this.adapter = adapter;
			lvContent.setAdapter(adapter);
		}
	}

	/**
	 * 确定按钮事件
	 * 
	 * @param onPositiveButtonClickListener
	 */
	public AdminFoxListViewDialog setOnPositiveButtonClickListener(
			final DialogInterface.OnClickListener onPositiveButtonClickListener) {
		btnPositive.setVisibility(View.VISIBLE);
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller's listener runs before the role check, so it fires even when the
				// warning toast follows; this code closes the dialog in neither case.
				onPositiveButtonClickListener
						.onClick(AdminFoxListViewDialog.this, 0);
				if (!(hasParent || hasStudent || hasTeacher)) {
					FoxToast.showWarning(context, R.string.view_publish_no_roles, Toast.LENGTH_LONG);
				} else {
					if (onDialogDisplayListener != null) {
						boolean cerfTeacherBox = false;
						if(adapter !=null){
							// Item 0 is the teacher-gated entry, and its selection is reported as
							// the cerfTeacher argument.
							TagItem tagItem = (TagItem) adapter.getItem(0);
							cerfTeacherBox = tagItem.isSelected();
						}
						onDialogDisplayListener.onDialogHide(hasTeacher,hasParent,hasStudent,cerfTeacherBox);
					}
				}
			}
		});
		return this;
	}

	/**
	 * 取消按钮事件
	 * 
	 * @param onNegativeButtonClickListener
	 */
	public AdminFoxListViewDialog setOnNegativeButtonClickListener(
			final DialogInterface.OnClickListener onNegativeButtonClickListener) {
		btnNegative.setVisibility(View.VISIBLE);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide, unlike dismiss, keeps the dialog and its check states for a later show.
				hide();
				onNegativeButtonClickListener
						.onClick(AdminFoxListViewDialog.this, 0);
			}
		});
		return this;
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Runs from MyHandler after flush: stops the spinner, refreshes the list and swaps the loading
	 * text for the stored title.
	 */
	private void loadDataSuccess() {
		ivLoading.clearAnimation();
		ivLoading.setVisibility(View.GONE);
		notifyDataSetChanged();
		tvTitle.setText(title);
	}
	
	public void showLoadingView() {
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animLoading);
	}
	
	/**
	 * 更新数据
	 */
	public void flush() {
		// Posting instead of updating directly moves the view work onto the handler's thread.
		dialogHandler.sendEmptyMessage(VIEW_STATE_DATA_FLUSHED);
	}
	
	@Override
	public void show() {
		// Starts the spinner on each show; it keeps turning until flush is called.
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animLoading);
		if (onDialogDisplayListener != null)
			onDialogDisplayListener.onDialogShow();
		super.show();
	}

	/**
	 * 是否显示加载动画
	 * 
	 * @param anim
	 */
	public void show(boolean anim) {
		if (anim) {
			show();
		} else {
			// The non-animated path sets the stored title at once and leaves the spinner as it
			// was.
			tvTitle.setText(title);
			if (onDialogDisplayListener != null)
				onDialogDisplayListener.onDialogShow();
			super.show();
		}
	}

	public AdminFoxListViewDialog setOnDialogDisplayListener(
			OnDialogDisplayListener onDialogDisplayListener) {
		this.onDialogDisplayListener = onDialogDisplayListener;
		return this;
	}

	public void notifyDataSetChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		lvContent.setOnItemClickListener(onItemClickListener);
	}

	public static interface OnDialogDisplayListener {
		public void onDialogHide(boolean hasTeacher, boolean hasParent, boolean hasStudent,boolean cerfTeacher);

		public void onDialogShow();
	}

	static class MyHandler extends Handler {
		WeakReference<AdminFoxListViewDialog> reference;
		public MyHandler(AdminFoxListViewDialog dialog) {
			reference = new WeakReference<AdminFoxListViewDialog>(dialog);
		}
		@Override
		public void handleMessage(Message msg) {
			AdminFoxListViewDialog dialog = reference.get();
			// The weak reference lets the dialog be collected while a message is still queued;
			// such a message is then dropped.
			if (dialog == null) {
				return;
			}
			switch (msg.what) {
				case VIEW_STATE_DATA_FLUSHED:
					dialog.loadDataSuccess();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	
	}
	
	
	
	/**
	 * Enable or disable the first item in the list depending on whether teachers are selected.
	 * 
	 * @param hasTeacher - boolean
	 */
	private void setItemEnabled(boolean  hasTeacher) {
		if(adapter !=null){
			TagItem tagItem = (TagItem) adapter.getItem(0);
			if(tagItem !=null){
				tagItem.setEnabled(hasTeacher);
				if(!hasTeacher){
					// A disabled item cannot stay selected.
					tagItem.setSelected(false);
				} else if(hasTeacher &&(receiverBox.isChecked()|| allBox.isChecked())){
					tagItem.setSelected(true);
				}
				adapter.notifyDataSetChanged();
			}
		}		
	}
	

	private class CheckListenner implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.all_receiver_role_checkbox:
				// The role group ticks or clears all three role boxes, and each box's own listener
				// then updates its flag.
				teacherBox.setChecked(isChecked);
				parentBox.setChecked(isChecked);
				studentBox.setChecked(isChecked);
				break;
			case R.id.all_receiver_checkbox:
				// The master box drives the role group and the item group, which cascade further
				// in turn.
				roleBox.setChecked(isChecked);
				receiverBox.setChecked(isChecked);
				break;
			case R.id.notifacation_receiver_checkbox_teacher:
				hasTeacher = isChecked;
				setItemEnabled(hasTeacher);
				break;
			case R.id.notifacation_receiver_checkbox_parent:
				hasParent = isChecked;
				break;
			case R.id.notifacation_receiver_checkbox_student:
				hasStudent = isChecked;
				break;
			case R.id.all_receiver_grade_checkbox:
				if (adapter != null) {
					List<TagItem> list = adapter.getTagItems();
					if (!CollectionUtils.isEmpty(list)) {
						for (TagItem item : list) {
							// Disabled items keep their current state.
							if (item.isEnabled()) {
								item.setSelected(isChecked);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}

	}
}
