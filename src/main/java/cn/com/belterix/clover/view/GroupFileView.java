/*
 * Lists a group's shared files and opens a tapped one with the device's apps, downloading it first
 * when no local copy exists. GroupScreen draws each row from a GroupFile's toString. open() runs
 * the download in a BaseTask and opens the result on the UI thread when the task finishes.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.manager.MediaDownloadManager;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.IOException;

/** A chat group's files, newest first; a tap opens one, downloaded first. */
public class GroupFileView extends GroupScreen<GroupFileView.GroupFile> {

	static class GroupFile {
		long id;
		String name;
		long size;
		String userName;
		String path;

		@Override
		public String toString() {
			// A row shows the name on the first line, then the formatted size and the uploader's
			// name on the second.
			return name + "\n" + FileUtils.formatFileSize(size) + " · " + userName;
		}
	}

	static class Files extends Answer<GroupFile> {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
	}

	@Override
	protected int titleRes() {
		return R.string.group_file_title;
	}

	@Override
	protected void reload() {
		MsgResultTask.ask(this, Files.class, api -> api.getGroupFile(this, forumId(), Long.parseLong(uid()), 1, null, null),
				answer -> show(answer.list));
	}

	private void open(final GroupFile file) {
		// The local name joins id and name. For example, id 12 and "a.pdf" give "12-a.pdf", so two
		// uploads with the same name stay apart.
		final File local = new File(Constants.buildFilePath(), file.id + "-" + file.name);
		final String url = Constants.buildFileUrl(AppContext.getInstance().getHttpUtils().getHost(), file.path);
		new BaseTask<Void, File>(this) {
			@Override
			protected File doInBackground(Void... params) {
				try {
					// An existing local file is reused without downloading. A false from fetch
					// yields null, so nothing opens.
					return local.isFile() || MediaDownloadManager.fetch(url, local, null, null) ? local : null;
				} catch (IOException e) {
					// On an I/O error the failure goes out through publishProgress, and returning
					// null keeps anything from opening.
					publishProgress(new AlbumConnectException(getString(R.string.ex_file_download_fail), e));
					return null;
				}
			}

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result != null) {
					FileUtils.openLocalFile(result.getPath(), GroupFileView.this);
				}
			}
		}.execute();
	}
}
