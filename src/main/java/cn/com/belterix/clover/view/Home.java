/*
 * Hosts the home screen's pager of child fragments, driven by radio buttons owned by the Main
 * activity. When the app list lacks "classSquare", a TweetView is page 0 and a NoticeFragment page
 * 1, and radios and pager follow each other. Otherwise the first radio is removed and the notice
 * page is the only one. Once the TweetView attaches, ads for the host's school are fetched and
 * broadcast through MsgObservable; Main calls showTweetPage, pauseMusic and refreshTweetItems to
 * act on the page in view.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.MsgObservable;
import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.fragment.NoticeFragment;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class Home extends FoxIocFragment {

	@Inject
	private HttpUtils httpUtils;

	private View view;
	private RadioGroup homeRadios;
	private ViewPager mViewPager;
	private boolean showTweet;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private NoticeFragment notice;
	private TweetView tweet;
	private List<Fragment> listfrag;
	private Main mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here because onCreateView reads the radio group from it; the cast requires the
		// host activity to be Main.
		mainActivity = (Main) getActivity();

	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.view_home, null);
		homeRadios = mainActivity.getHomeRadios();
		listfrag = new ArrayList<Fragment>();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The tweet page exists only when the apps list does not contain classSquare; this choice
		// fixes the page indexes used below.
		if (!AppContext.getInstance().getApps().contains("classSquare")) {
			showTweet = true;
			tweet = new TweetView();
			listfrag.add(tweet);
			homeRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Radio ids map to fixed pages: tweet to 0 and notice to 1.
					switch (checkedId) {
					case R.id.view_tweet:
						mViewPager.setCurrentItem(0);
						break;
					case R.id.view_notice:
						mViewPager.setCurrentItem(1);
						break;
					default:
						break;
					}
				}
			});
		} else {
			// Without the tweet page the first radio is removed, and the remaining one is disabled
			// and loses its background so it serves as a plain label.
			homeRadios.removeViewAt(0);
			RadioButton radio = (RadioButton) homeRadios.getChildAt(0);
			radio.setEnabled(false);
			radio.setBackground(null);

		}
		notice = new NoticeFragment();
		listfrag.add(notice);
		// Uses the child fragment manager, since the pages belong to this fragment.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return view;
	}

	/** The school's ads, handed to the tweet page (TweetView.update, what 1) once it is there. */
	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
		// Only the tweet page triggers the ad fetch, so nothing is fetched when that page is not
		// shown.
		if (childFragment instanceof TweetView) {
			loadAds();
		}
	}

	private void loadAds() {
		MsgResultTask<Ads> task = new MsgResultTask<Ads>(getActivity(), Ads.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				// The task's params are forwarded to loadAdInfo; here they are just the school id
				// given to execute.
				return service.loadAdInfo(mContext, params);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Ads>() {
			@Override
			public void onSucess(Ads result) {
				MsgObservable.getInstance().notifyMsgObservers(Message.obtain(null, 1, result.list));
			}
		});
		task.execute(AppContext.getInstance().getHost().getSchoolId());
	}

	static class Ads extends MsgResult {
		List<Advertisement> list;
	}

	public void showTweetPage() {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(0);
		}
	}

	public void pauseMusic() {
		if (showTweet) {
			// tweet is null when showTweet is false, hence the check.
			tweet.pause();
		}
	}

	public void refreshTweetItems() {
		// Page 0 is the tweet page only when showTweet is true; otherwise it is the notice page.
		if (mViewPager.getCurrentItem() == 0) {
			if (showTweet) {
				tweet.refreshTweetItems();
			} else {
				notice.refresh();
			}
		} else if (mViewPager.getCurrentItem() == 1) {
			notice.refresh();
		}
	}

	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Pages come from listfrag in order, so its order defines the page indexes.
			return listfrag.get(position);
		}

		@Override
		public int getCount() {
			return listfrag.size();
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Checks the radio at the same index as the page, so swiping updates the buttons; with
			// a single page only index 0 occurs.
			switch (position) {
			case 0:
				RadioButton radio = (RadioButton) homeRadios.getChildAt(0);
				radio.setChecked(true);
				break;
			case 1:
				radio = (RadioButton) homeRadios.getChildAt(1);
				radio.setChecked(true);
				break;
			default:
				break;
			}

		}
	}

}
