/*
 * Builds a bottom list of the JPEG and PNG files found directly in the public Pictures and
 * DCIM/Camera folders. The scan runs once, in the constructor, so pictures added later are missing
 * until a new instance is made. A chosen file is uploaded as the space background. On success the
 * cached background of the signed-in user is dropped and the local file is shown on the anchor
 * view. With no pictures, show only warns.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.view.MsgResultTask;
import cn.com.belterix.clover_mmjy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Changes the background of the user's own space: lists the device's pictures (Pictures and
 * DCIM/Camera) by name; the one chosen is uploaded and shown on the background view (the anchor).
 */
public class ChangeBackPopuWindow extends BottomPopuWindow {

	private final Activity activity;
	private final ImageView background;
	/**
	 * Kept in the same order as the names given to the adapter, so a row position indexes its file
	 * here.
	 */
	private final List<File> pictures = new ArrayList<File>();

	public ChangeBackPopuWindow(Activity activity, View anchor) {
		super(activity, anchor);
		this.activity = activity;
		// The anchor must be an ImageView; the new background is drawn on it after upload.
		this.background = (ImageView) anchor;
		List<String> names = new ArrayList<String>();
		for (String dir : new String[] { Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM + "/Camera" }) {
			File[] files = Environment.getExternalStoragePublicDirectory(dir).listFiles();
			// listFiles returns null when a folder is missing or cannot be read; that folder is
			// then skipped.
			for (File file : files == null ? new File[0] : files) {
				// The name is lowercased first, so "IMG_1.JPG" and "a.jpeg" match while "b.gif"
				// and a bare "png" do not; subfolders are not searched.
				if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) {
					pictures.add(file);
					names.add(file.getName());
				}
			}
		}
		setInitAdapter(names);
		setListViewItemListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes before the upload starts.
				dismiss();
				upload(pictures.get(position));
			}
		});
	}

	@Override
	public void show() {
		if (pictures.isEmpty()) {
			FoxToast.showWarning(activity, R.string.change_back_none, Toast.LENGTH_SHORT);
		} else {
			super.show();
		}
	}

	private void upload(final File picture) {
		MsgResultTask.ask(activity, MsgResult.class, api -> api.UpdateBackPicture(activity, picture), result -> {
			AppContext app = AppContext.getInstance();
			// The cached background for the host's id is removed, so other screens load the new
			// one instead of the old cached copy.
			app.getBitmapManager().clearAvatarCache(FleafUserList.backgroundUrl(app.getHttpUtils(),
					app.getHost().getId()));
			background.setImageBitmap(BitmapFactory.decodeFile(picture.getPath()));
			FoxToast.showToast(activity, R.string.change_back_done, Toast.LENGTH_SHORT);
		});
	}
}
