/*
 * Fills a read-only description screen from two serialized beans passed in the intent. The
 * activity bean is required and supplies the title, time and place. The optional description bean
 * supplies the counts and the text. A placeholder text is shown when no text arrives.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.belterix.clover.bean.ActivityListItemBean;
import cn.com.belterix.clover.bean.CommentListBean;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * The description of a class activity: title, time, place, counts and its text. Extras:
 * "activity_bean_2" (ActivityListItemBean), "desc_bean" (CommentListBean, the comment list's
 * head, which carries the description; may be absent while it loads), "isCreator".
 */
public class BriefActivityDescribe extends FoxIocActivity {

	@ViewInject(id = R.id.brief_activity_title)
	private TextView title;
	@ViewInject(id = R.id.brief_activity_time)
	private TextView time;
	@ViewInject(id = R.id.brief_activity_place)
	private TextView place;
	@ViewInject(id = R.id.brief_activity_counts)
	private TextView counts;
	@ViewInject(id = R.id.brief_activity_text)
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityListItemBean activity = (ActivityListItemBean) getIntent().getSerializableExtra("activity_bean_2");
		// Without the activity bean there is nothing to show, so the screen closes before any
		// layout is set.
		if (activity == null) {
			finish();
			return;
		}
		CommentListBean desc = (CommentListBean) getIntent().getSerializableExtra("desc_bean");
		setContentView(R.layout.screen_brief_activity);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.brief_activity_title);
		title.setText(activity.getTitle());
		if (getIntent().getBooleanExtra("isCreator", false)) {
			// Creators see a marker appended after the title, separated by a space.
			title.append(" " + getString(R.string.brief_activity_mine));
		}
		// The time is shown as start + the "to" string + end only when both ends exist. Otherwise
		// it stays blank rather than showing "null".
		time.setText(activity.getStart() != null && activity.getEnd() != null
				? activity.getStart() + getString(R.string.to) + activity.getEnd() : "");
		place.setText(activity.getLocation());
		if (desc != null) {
			// counts stays empty while desc is absent. The three values fill the format in the
			// order attends, discussions, results.
			counts.setText(getString(R.string.brief_activity_counts, desc.getAttends(), desc.getDiscuss(),
					desc.getResults()));
			text.setText(desc.getDescription());
		}
		// Covers both a missing desc and an empty description, so the text area never stays blank.
		if (text.length() == 0) {
			text.setText(R.string.brief_activity_no_text);
		}
	}
}
