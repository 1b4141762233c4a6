package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * The plain form of a chat group's screens (opened with "key_forum_dto"): a title and the group's
 * name; the groups part ([groups] in the README) fills them in.
 */
public abstract class GroupScreen extends FoxIocActivity {

	protected abstract int titleRes();

	/** The words the screen shows: the group's name. */
	protected String text() {
		ForumDTO forum = getIntent().getParcelableExtra("key_forum_dto");
		return forum == null ? null : forum.getName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group_screen);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(titleRes());
		((TextView) findViewById(R.id.group_screen_text)).setText(text());
	}
}
