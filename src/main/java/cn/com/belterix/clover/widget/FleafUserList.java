/*
 * Wraps a refreshing list with a profile head row (background, avatar, name) and gives its
 * listener and completion calls shorter forms for the space screen. The head is inflated once in
 * the constructor and kept in three final fields that the setters and loaders write to. Pictures
 * come from a BitmapManager, with addresses built from the HttpUtils host and the user's uid.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.entity.SpaceInfoDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

/**
 * The list of a user's space (UserCenterRoom): a head with the space's background, the owner's
 * avatar and name over the posts; pulled down it refreshes, scrolled to its end it loads the next
 * page until its footer is removed.
 */
public class FleafUserList extends RefreshListView {

	public interface OnTaskDoingListener {
		void refreshingData();

		void loadMoreData();
	}

	private final ImageView background;
	private final ImageView avatar;
	private final TextView name;

	public FleafUserList(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The head has no parent when inflated; addHeaderView makes it the list's header row.
		View head = View.inflate(context, R.layout.widget_user_list_head, null);
		background = (ImageView) head.findViewById(R.id.user_list_background);
		avatar = (ImageView) head.findViewById(R.id.user_list_avatar);
		name = (TextView) head.findViewById(R.id.user_list_name);
		addHeaderView(head);
	}

	/**
	 * The wrapper drops the list argument and calls the given listener without checking it, so the
	 * listener must not be null once a callback can fire.
	 */
	public void setOnTaskListener(final OnTaskDoingListener listener) {
		setOnTaskDoingListener(new RefreshListView.OnTaskDoingListener() {
			@Override
			public void refreshingData(RefreshListView view) {
				listener.refreshingData();
			}

			@Override
			public void loadMoreData(RefreshListView view) {
				listener.loadMoreData();
			}
		});
	}

	public void refreshComplete() {
		refreshingDataComplete();
	}

	public void loadMoreComplete() {
		loadMoreDataComplete();
	}

	/** The last page has come: the footer goes and no more pages are asked for. */
	@Override
	public void removeFooterView() {
		super.removeFooterView();
		// The footer is removed first, and only then is the list told that no more pages exist.
		noMoreDataToBeLoaded();
	}

	/** The background picture, which the space's owner taps to change it. */
	public ImageView getVgView() {
		return background;
	}

	public ImageView getAvatarImage() {
		return avatar;
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public String getName() {
		return name.getText().toString();
	}

	/** The owner's name as the server gives it. */
	public void initHeaderContent(SpaceInfoDTO spaceInfo) {
		// A null spaceInfo leaves the name as it was.
		if (spaceInfo != null) {
			setName(spaceInfo.getName());
		}
	}

	public void loadUserFace(BitmapManager bitmapManager, HttpUtils httpUtils, String uid, String role) {
		// The avatar address comes from the host and uid; uid and role are passed on to the bitmap
		// manager together with the target view.
		bitmapManager.loadAvatarBitmap(getContext(), Constants.buildLoadAvatarUrl(httpUtils.getHost(), uid), uid, role,
				avatar);
	}

	/** The space's background picture; refresh: it has changed, so the kept copy is dropped first. */
	public void loadBgView(BitmapManager bitmapManager, HttpUtils httpUtils, String uid, boolean refresh) {
		String url = backgroundUrl(httpUtils, uid);
		if (refresh) {
			// The cached copy for this same address is cleared before the load, so the load cannot
			// reuse the old picture.
			bitmapManager.clearAvatarCache(url);
		}
		bitmapManager.loadBitmap(url, null, null, background);
	}

	public static String backgroundUrl(HttpUtils httpUtils, String uid) {
		// No slash is added after the host, so the host must end with one: host "h/" and uid "7"
		// give "h/services/lexin/u/7/space/background". The method is static so other code can
		// build the same address.
		return httpUtils.getHost() + "services/lexin/u/" + uid + "/space/background";
	}
}
