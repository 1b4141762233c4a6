/*
 * Pages through the notices held in AppContext, one NoticeDetailFragment per notice. The adapter
 * reads items directly, and getItemPosition returns POSITION_NONE so that every page is rebuilt
 * whenever the list changes. Each fragment gets this activity as its deletion callback. onDeleted
 * removes the notice, rebuilds the pages and updates the title count. refresh writes the title
 * from the pager's current index and runs on every page change.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.fragment.NoticeDetailFragment;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.List;

/**
 * The loaded notices of the notice page (the list NoticeFragment shares through AppContext), one
 * NoticeDetailFragment per page, opened at the tapped row (extra "position", a list row that
 * counts the list's header rows). A notice found deleted leaves the pages.
 */
public class NoticeDetailView extends FoxIocActivity implements NoticeDetailFragment.NoticeDeletedCallBack {

	/** Rows that RefreshListView puts above the notices (its pull-to-refresh header). */
	private static final int LIST_HEADER_ROWS = 1;

	@ViewInject(id = R.id.notice_pager)
	private ViewPager pager;
	private HeaderView header;
	/**
	 * The list returned by AppContext. onDeleted removes notices from it.
	 */
	private List<TweetItem> items;
	private PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		items = AppContext.getInstance().getNoticeItems();
		// With nothing to show, the screen closes before any layout is set.
		if (items == null || items.isEmpty()) {
			finish();
			return;
		}
		setContentView(R.layout.notice_detail_view);
		header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The fragment reports a deletion back through this activity's onDeleted.
				return NoticeDetailFragment.newInstance(items.get(position), NoticeDetailView.this);
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public int getItemPosition(Object object) {
				// Pages are made again after a deletion, so none keeps a removed notice.
				return POSITION_NONE;
			}
		};
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refresh();
			}
		});
		// Converts a list row to a notice index. For example, row 3 becomes index 2, and a missing
		// extra defaults to the header count and so becomes 0.
		int index = getIntent().getIntExtra("position", LIST_HEADER_ROWS) - LIST_HEADER_ROWS;
		// Clamped to the notices. For example, row 0 gives -1 and clamps to 0, and row 20 with 15
		// notices clamps to 14. false jumps there without animating.
		pager.setCurrentItem(Math.max(0, Math.min(index, items.size() - 1)), false);
		// Sets the title for the opening page, which onPageSelected may not report.
		refresh();
	}

	/** Shows which of the notices is on screen, e.g. "Notice 2/15". */
	public void refresh() {
		// The header is still null if the screen closed early in onCreate.
		if (header != null && !items.isEmpty()) {
			header.setTitle(getString(R.string.notice_detail_title, pager.getCurrentItem() + 1, items.size()));
		}
	}

	@Override
	public void onDeleted(TweetItem item) {
		// The notice is removed by equality. When the last one goes, the screen closes.
		items.remove(item);
		if (items.isEmpty()) {
			finish();
			return;
		}
		// With POSITION_NONE every page is rebuilt. The title's total then drops, for example from
		// 2/15 to 2/14.
		adapter.notifyDataSetChanged();
		refresh();
	}
}
