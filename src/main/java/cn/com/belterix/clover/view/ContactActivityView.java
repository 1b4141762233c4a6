/*
 * Holds the ContactsView fragment below a header titled R.string.call. hidenTitleBar and
 * showTitleBar let the fragment hide and restore the header view R.id.simple_header.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;

import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/** The contacts page of the other version (ContactsView) as a screen of its own; its search hides the title bar. */
public class ContactActivityView extends FoxIocActivity {

	/**
	 * The header found by R.id.simple_header, which the two public methods toggle.
	 */
	private View titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contact_activity);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.call);
		titleBar = findViewById(R.id.simple_header);
		// After recreation the fragment manager restores the fragment by itself; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new ContactsView()).commit();
		}
	}

	public void hidenTitleBar() {
		titleBar.setVisibility(View.GONE);
	}

	public void showTitleBar() {
		titleBar.setVisibility(View.VISIBLE);
	}
}
