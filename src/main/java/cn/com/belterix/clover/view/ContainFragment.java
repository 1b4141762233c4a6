/*
 * Plays the micro lesson video passed in "WeiKeDTO" in a VideoView with media controls, taking a
 * relative file path against the server host. With no path it warns and finishes before any layout
 * is set. onPause pauses playback.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.WeiKeDTO;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * Plays a micro lesson (the Parcelable "WeiKeDTO"): its file path, a local path or a URL (one
 * without a scheme is taken relative to the server host). Callers start it as an activity.
 */
public class ContainFragment extends FoxIocActivity {

	@ViewInject(id = R.id.contain_video)
	private VideoView video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiKeDTO dto = getIntent().getParcelableExtra("WeiKeDTO");
		String path = dto == null ? null : dto.getFilepath();
		if (TextUtils.isEmpty(path)) {
			FoxToast.showWarning(this, R.string.access_weike_failed, Toast.LENGTH_SHORT);
			finish();
			return;
		}
		// Paths starting with "/" and URLs with a scheme are used as they are; any other path is
		// joined to the host. For example, "media/a.mp4" becomes the host string followed by
		// "media/a.mp4".
		if (!path.startsWith("/") && !path.contains("://")) {
			path = AppContext.getInstance().getHttpUtils().getHost() + path;
		}
		setContentView(R.layout.screen_contain);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.contain_title);
		video.setMediaController(new MediaController(this));
		video.setVideoPath(path);
		video.start();
	}

	@Override
	protected void onPause() {
		// The null test covers the early finish, where no layout was ever set.
		if (video != null) {
			video.pause();
		}
		super.onPause();
	}
}
