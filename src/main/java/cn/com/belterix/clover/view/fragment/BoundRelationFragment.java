/*
 * Shows a child and the parent's relation from two package fields that the opener sets directly,
 * since no arguments are read. onCreateView refreshes both texts on every call, so changes made
 * while the view was kept show when it returns. A choice in the dialog passes through
 * boundRelation into onBound. onBound updates the field and the text, notifies the target and pops
 * the back stack.
 */
package cn.com.belterix.clover.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.clover.dialog.BoundRelationDialog;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

/**
 * The child and the parent's relation to it ("爸爸" or "妈妈"). The relation row opens
 * BoundRelationDialog; a new relation goes back to the target as RESULT_OK with the extra
 * "relation", and the page closes.
 */
public class BoundRelationFragment extends FoxIocFragment implements View.OnClickListener {
	/** The current relation, set by the opener. */
	String relations;
	/** The child's name, set by the opener. */
	String childName;

	@ViewInject(id = R.id.header_back)
	private View back;
	@ViewInject(id = R.id.header_title)
	private TextView title;
	@ViewInject(id = R.id.bound_child_name)
	private TextView childText;
	@ViewInject(id = R.id.bound_relation_row)
	private View relationRow;
	@ViewInject(id = R.id.bound_relation_tv)
	private TextView relationText;
	private View view;

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated and wired once; a reused view is first removed from its old parent.
		if (view == null) {
			view = inflater.inflate(R.layout.profile_bound_relation, null);
			title.setText(R.string.profile_relation);
			back.setOnClickListener(this);
			relationRow.setOnClickListener(this);
		} else if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		childText.setText(childName);
		// A null or empty relation shows the not-set label.
		if (TextUtils.isEmpty(relations)) {
			relationText.setText(R.string.passcode_no_setting);
		} else {
			relationText.setText(relations);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_back) {
			getActivity().getSupportFragmentManager().popBackStack();
		} else {
			// The dialog starts from the current relation, and the override runs the dialog's own
			// boundRelation before onBound.
			new BoundRelationDialog(getActivity(), relations) {
				@Override
				protected void boundRelation(String relation) {
					super.boundRelation(relation);
					onBound(relation);
				}
			}.show();
		}
	}

	private void onBound(String relation) {
		relations = relation;
		relationText.setText(relation);
		// With no target only this page updates; otherwise the target gets the new relation under
		// its own request code.
		Fragment target = getTargetFragment();
		if (target != null) {
			Intent data = new Intent();
			data.putExtra("relation", relation);
			target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}
		// isAdded keeps getActivity from returning null if the fragment left before the choice
		// arrived.
		if (isAdded()) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
