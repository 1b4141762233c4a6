/*
 * Dialog that lets the user choose father (relation 1) or mother (relation 2) and sends the choice
 * to the server in a background task. On success it renames the current host to the child's name
 * plus the relation word. The two text views work as a single-choice pair through checkListener.
 * The positive button closes the dialog and starts boundRelation(), whose result handler calls
 * boundRelation(String) to store the name.
 */
package cn.com.belterix.clover.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.google.gson.Gson;

public class BoundRelationDialog extends Dialog {

	TextView fatherCheck, motherCheck;
	/**
	 * 1 for father, 2 for mother; the value is sent to the server unchanged.
	 */
	int relation = 1;
	String childName;
	private Button btnNegative, btnPositive;

	private View.OnClickListener checkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicking the view that is already selected changes nothing, and any view other than
			// the mother view counts as the father view.
			if(v.getId() == R.id.check_mother){
				if(!motherCheck.isSelected()){
					relation = 2;
					fatherCheck.setSelected(false);
					motherCheck.setSelected(true);
				}
			}else{
				if(!fatherCheck.isSelected()){
					relation = 1;
					fatherCheck.setSelected(true);
					motherCheck.setSelected(false);
				}
			}
		}
	};

	public BoundRelationDialog(Context context, String relations) {
		super(context, R.style.FoxDialog);

		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_bound_relative);
		
		fatherCheck = (TextView) findViewById(R.id.check_father);
		motherCheck = (TextView) findViewById(R.id.check_mother);
		
		// Any value other than "爸爸", null included, preselects mother.
		if("爸爸".equals(relations)){
			relation = 1;
			fatherCheck.setSelected(true);
		}else{
			relation = 2;
			motherCheck.setSelected(true);
		}
		
		fatherCheck.setOnClickListener(checkListener);
		motherCheck.setOnClickListener(checkListener);

		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request runs after the dialog is dismissed, and its outcome is shown only as
				// toasts.
				dismiss();
				boundRelation();
			}
		});

	}
	
	public BoundRelationDialog(Context context) {
		this(context, "爸爸");
	}
	
	private void boundRelation(){
		BaseTask<Void, RelationBean> mTask = new BaseTask<Void, RelationBean>(getContext()) {

			@Override
			protected RelationBean doInBackground(Void... params) {
				AlbumApiImpl service = new AlbumApiImpl();
				try {
					String json = service.boundRelation(mContext, relation);
					// A null reply or any exception gives a null result.
					if (json != null) {
						return new Gson().fromJson(json, RelationBean.class);
					}
				} catch (Exception e) {

				}
				return null;
			}

		};
		mTask.setTaskListener(new BaseTask.TaskListener<RelationBean>() {

			@Override
			public void onSucess(RelationBean result) {
				if(result.isSuccess()){
					 String s;
					if(relation == 1){
						s = "爸爸";
					}else{
						s = "妈妈";
					}
					// childName comes from the server reply and is stored before
					// boundRelation(String) joins it to the relation word.
					childName = result.childName;
					boundRelation(s);
					FoxToast.showToast(getContext(), R.string.bound_relation, Toast.LENGTH_SHORT);
				}else{
					FoxToast.showWarning(getContext(), result.getMsg(), Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
			}
		});
		mTask.execute();
	}

	protected void boundRelation(String relation) {
		AppContext appContext = AppContext.getInstance();
		// For example, childName "A" with relation "妈妈" gives "A妈妈", written both to the host and
		// to the key_name setting.
		String name = childName + relation;
		appContext.getHost().setName(name);
		appContext.getSettingManager().putConfig("key_name", name);
	}
	
	
	class RelationBean extends MsgResult{
		/**
		 * Gson fills this from a childName key in the reply JSON.
		 */
		String childName;
	}
}
