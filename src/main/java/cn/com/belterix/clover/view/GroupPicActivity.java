/*
 * Shows one group album's pictures as full-width thumbnails. The user can view, delete or upload
 * pictures and delete the whole album. Every server call runs in a task whose listener comes from
 * MsgResultTask.then; after a change the list is refreshed with reload(), or the screen closes
 * once the album is gone. Uploading takes two steps: the header button starts the picture picker,
 * and the picked paths come back in onNewIntent through the shared Bimp.drr list.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.task.GetGroupPicTask;
import cn.com.belterix.clover.album.task.GroupAlbumTask;
import cn.com.belterix.clover.album.task.GroupDelAlbumTask;
import cn.com.belterix.clover.album.task.GroupDelPicTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.sslcs.multiselectalbum.Bimp;
import com.sslcs.multiselectalbum.ImageGridActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat group's album ("album", a GroupAlbumListModel): its pictures (a tap shows one, a long press deletes it
 * where the account may), pictures uploaded to it, and the album deleted.
 */
public class GroupPicActivity extends GroupScreen<GroupAlbumListModel> {

	/**
	 * The album whose pictures are shown; its id, name, description and owner uid go into every
	 * request.
	 */
	private GroupAlbumListModel album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, because GroupScreen.onCreate calls text() and
		// reload(), which both read album. In the other order they would find album still null.
		album = (GroupAlbumListModel) getIntent().getSerializableExtra("album");
		super.onCreate(savedInstanceState);
		header.getOperateTextView().setText(R.string.headerview_upload_text);
		header.getOperateTextView().setVisibility(View.VISIBLE);
		header.getOperateTextView().setOnClickListener(v -> UIhelper.startTakePicture(this, "group_pic"));
		Button delete = (Button) findViewById(R.id.group_screen_button);
		delete.setText(R.string.group_album_delete);
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(v -> {
			GroupDelAlbumTask task = new GroupDelAlbumTask(this);
			// Once the album is deleted there is nothing left to show, so the screen closes.
			task.setTaskListener(MsgResultTask.then(this, answer -> finish()));
			task.execute(forumId(), album.getId(), Long.parseLong(uid()));
		});
		// The full picture's address is built from the item's rId and opened in GalleryView as a
		// web picture.
		listView.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, GalleryView.class)
				.putExtra("key_picture_download_type", GalleryView.GalleryType.WEB_PIC.toString())
				.putExtra("key_url", Constants.buildFileUrl(host(), String.valueOf(items.get(position).getrId())))));
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			final GroupAlbumListModel picture = items.get(position);
			new FoxConfirmDialog(this, getString(R.string.group_pic_delete), null).setOnPositiveButtonClickListener((d, w) -> {
				GroupDelPicTask task = new GroupDelPicTask(this);
				// The list is fetched again so the deleted picture drops out of it.
				task.setTaskListener(MsgResultTask.then(this, answer -> reload()));
				task.execute(String.valueOf(forumId()), uid(), String.valueOf(picture.getId()), album.getUid());
			}).setPositiveButtonText(android.R.string.ok).show();
			// Returning true consumes the long press, so the tap listener does not also open the
			// picture.
			return true;
		});
	}

	@Override
	protected int titleRes() {
		return R.string.group_pic_title;
	}

	@Override
	protected String text() {
		return album.getName();
	}

	@Override
	protected void reload() {
		GetGroupPicTask task = new GetGroupPicTask(this);
		task.setTaskListener(MsgResultTask.then(this, answer -> show(answer.getList())));
		task.execute(forumId(), 50L, 1L, album.getId(), Long.parseLong(uid()));
	}

	@Override
	protected View row(GroupAlbumListModel item, View convertView, ViewGroup parent) {
		// Every row is an ImageView, so a recycled view can be cast directly.
		ImageView picture = convertView != null ? (ImageView) convertView : new ImageView(this);
		// Each row has a fixed height from chat_view_image_height, and its width fills the list.
		picture.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.chat_view_image_height)));
		AppContext.getInstance().getBitmapManager().loadBitmap(
				Constants.buildThumbPictureUrl(host(), String.valueOf(item.getrId())), null, null, picture);
		return picture;
	}

	/** The picker's pictures (Bimp.drr) go up to the album. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the picker's own action with at least one picked path starts an upload.
		if (ImageGridActivity.ACTION_PICTURES.equals(intent.getAction()) && !Bimp.drr.isEmpty()) {
			final List<File> files = new ArrayList<File>();
			for (String path : Bimp.drr) {
				files.add(new File(path));
			}
			// Bimp.drr is a static list shared with the picker, so it is emptied once copied.
			// Otherwise the next pick would send these files again.
			Bimp.drr.clear();
			GroupAlbumTask task = new GroupAlbumTask(this);
			task.setTaskListener(MsgResultTask.then(this, answer -> {
				// files.size() is the number of pictures in this batch; it is shown alongside the
				// album's name.
				FoxToast.showToast(this, getString(R.string.album_syn_success, album.getName(), files.size()),
						Toast.LENGTH_SHORT);
				reload();
			}));
			task.execute(album.getName(), album.getDescription(), String.valueOf(album.getId()), uid(),
					String.valueOf(forumId()), files);
		}
	}

	/**
	 * The server host, used to build both thumbnail and full-picture addresses.
	 */
	private static String host() {
		return AppContext.getInstance().getHttpUtils().getHost();
	}
}
