/*
 * Checks two fields, runs one MsgResultTask that binds the account, and reports the result to the
 * target fragment. newInstance stores the bind type in the arguments, and setTargetFragment fixes
 * the request code. onClick either goes back or calls bind, and onDestroy cancels a task still
 * running. The view is inflated once and reused, and is detached from its old parent whenever the
 * fragment's view is made again.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.common.AutoHideSoft;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.MsgResultTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

/**
 * A parent links a child's account: the child's name and student number identify it, and the
 * server binds the signed-in user to it (AlbumApi.userBindRole with the type given to
 * newInstance; 1 = parent of the child). A link tells the target RESULT_OK and closes the page.
 */
public class AssociaParentFragment extends FoxIocFragment implements View.OnClickListener {

	@ViewInject(id = R.id.header_back)
	private View back;
	@ViewInject(id = R.id.header_title)
	private TextView title;
	@ViewInject(id = R.id.associa_child_name)
	private EditText nameInput;
	@ViewInject(id = R.id.associa_child_code)
	private EditText codeInput;
	@ViewInject(id = R.id.associa_submit)
	private View submitBtn;
	private View view;
	/**
	 * Holds the last bind task so onDestroy can cancel it; a second submit replaces it.
	 */
	private BaseTask<String, MsgResult> task;

	public static AssociaParentFragment newInstance(int type) {
		AssociaParentFragment fragment = new AssociaParentFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/** The fragment told of the link, with PerfectInfoFragment's request code. */
	public void setTargetFragment(Fragment target) {
		// Callers give only the target; the request code is always
		// PerfectInfoFragment.REQUEST_ASSOCIA_PARENT.
		setTargetFragment(target, PerfectInfoFragment.REQUEST_ASSOCIA_PARENT);
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and wires the view; later calls reuse it after removing it
		// from its previous parent, since a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.profile_associa_parent, null);
			title.setText(R.string.profile_associa_title);
			back.setOnClickListener(this);
			submitBtn.setOnClickListener(this);
		} else if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden on every click, before either going back or binding.
		new AutoHideSoft(getActivity()).hideSoftInput();
		if (v.getId() == R.id.header_back) {
			getActivity().getSupportFragmentManager().popBackStack();
		} else {
			bind();
		}
	}

	private void bind() {
		String name = nameInput.getText().toString().trim();
		String code = codeInput.getText().toString().trim();
		// The name is checked before the code, so with both empty only the name warning shows.
		if (name.length() == 0) {
			FoxToast.showWarning(getActivity(), R.string.profile_associa_name_empty, Toast.LENGTH_SHORT);
			return;
		}
		if (code.length() == 0) {
			FoxToast.showWarning(getActivity(), R.string.profile_associa_code_empty, Toast.LENGTH_SHORT);
			return;
		}
		// Type 1 is used when no arguments were set or they hold no "type".
		final int type = getArguments() == null ? 1 : getArguments().getInt("type", 1);
		task = new MsgResultTask<MsgResult>(getActivity(), MsgResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				// The mobile is read from the "key_mobile" setting when the task runs, not when
				// the form opened.
				String mobile = AppContext.getInstance().getSettingManager().getString("key_mobile");
				// params come from execute(name, code). The code is parsed with Long.parseLong,
				// and only emptiness was checked above, so non-digit text throws
				// NumberFormatException from call.
				return service.userBindRole(mContext, mobile, Long.parseLong(params[1]), params[0], type);
			}
		};
		task.setFeedListener(new DefaultFeedListener(submitBtn));
		task.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				// Toasts use the application context, so they do not depend on the fragment still
				// being attached.
				FoxToast.showToast(AppContext.getInstance(), R.string.profile_associa_done, Toast.LENGTH_SHORT);
				Fragment target = getTargetFragment();
				if (target != null) {
					// The target is told before the pop, with no data.
					target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				}
				// isAdded guards getActivity, which returns null once the fragment is detached.
				if (isAdded()) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(AppContext.getInstance(), exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute(name, code);
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancelTask();
		}
		super.onDestroy();
	}
}
