/*
 * Lets the user collect local files one pick at a time and then upload them all to one class
 * activity. Each tap on add opens the system content picker. The returned Uri is turned into a
 * File and appended to the adapter, which is the only store of picked files. The header's upload
 * action walks that adapter, starts one upload per file through ActivityNetImpl, opens the class
 * files screen and closes this one. Subclasses change only the title and the MIME type.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks up to "maxSize" (default 9) files and uploads them as opus of the activity "id" (as a
 * result when "isOpusResult"), then shows the uploads like ChooseVideoActivity. A tap on a picked
 * file drops it.
 */
public class ChooseFileActivity extends FoxIocActivity {
	private static final int REQUEST_PICK = 1;

	@ViewInject(id = R.id.choose_list)
	private ListView listView;
	@ViewInject(id = R.id.choose_add)
	private TextView addView;
	@Inject
	private HttpUtils httpUtils;
	private ActivityNetImpl mNetImpl;
	private long activityId;
	private boolean isOpusResult;
	/**
	 * Default cap, replaced in onCreate by the "maxSize" extra.
	 */
	private int maxSize = 9;
	private QuickAdapter<File> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_choose);
		activityId = getIntent().getLongExtra("id", 0);
		isOpusResult = getIntent().getBooleanExtra("isOpusResult", false);
		// Clamped to at least 1, so a zero extra still allows one pick. For example, maxSize 0
		// becomes 1, and a missing extra keeps 9.
		maxSize = Math.max(1, getIntent().getIntExtra("maxSize", maxSize));
		mNetImpl = new ActivityNetImpl((AppContext) getApplication(), httpUtils);
		HeaderView header = new HeaderView(this, ViewType.CHOOSE_UPLOAD_FILE);
		header.onCreate(savedInstanceState);
		header.setTitle(getTitleRes());
		TextView operate = header.getOperateTextView();
		operate.setVisibility(View.VISIBLE);
		operate.setText(R.string.headerview_upload_text);
		operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		adapter = new QuickAdapter<File>(this, R.layout.profile_list_item, new ArrayList<File>()) {
			@Override
			protected void convert(BaseAdapterHelper helper, File item) {
				helper.setText(R.id.profile_item_title, item.getName());
				// The file size is read from disk each time the row is drawn.
				helper.setText(R.id.profile_item_sub, FileUtils.formatFileSize(item.length()));
				// Rows show a remove label because tapping a row removes that file.
				helper.setText(R.id.profile_item_extra, getString(R.string.choose_remove));
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes by position, so the file in the tapped row leaves the upload set at
				// once.
				adapter.remove(position);
			}
		});
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked before the picker opens, so the cap holds. With maxSize 9, the tenth
				// pick is refused with a toast.
				if (adapter.getCount() >= maxSize) {
					FoxToast.showWarning(ChooseFileActivity.this, getString(R.string.choose_max, maxSize), Toast.LENGTH_SHORT);
					return;
				}
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(getMimeType());
				// CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_PICK);
			}
		});
	}

	/**
	 * Overridden by subclasses to change the header title.
	 */
	protected int getTitleRes() {
		return R.string.choose_file_title;
	}

	/**
	 * Overridden to narrow the picker; the base accepts any type.
	 */
	protected String getMimeType() {
		return "*/*";
	}

	/** Starts the upload of one picked file (uploadOpus*Picture takes any local file by its path). */
	private void uploadFile(Map<String, Object> params, File file) {
		// isOpusResult chooses which upload call is used, the same one for every file in the
		// batch.
		if (isOpusResult) {
			mNetImpl.uploadOpusResultPicture(params, file.getPath());
		} else {
			mNetImpl.uploadOpusPicture(params, file.getPath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, a cancelled pick and a result without a Uri.
		if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		File file = UIhelper.toFile(this, data.getData());
		// A Uri that cannot be mapped to a readable regular file is refused with a toast instead
		// of being listed.
		if (file == null || !file.isFile()) {
			FoxToast.showWarning(this, R.string.choose_unreadable, Toast.LENGTH_SHORT);
			return;
		}
		adapter.add(file);
	}

	private void upload() {
		// An empty upload is refused with a toast, and the screen stays open.
		if (adapter.getCount() == 0) {
			FoxToast.showWarning(this, R.string.classfile_select_no, Toast.LENGTH_SHORT);
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new map for each file, so each upload call gets its own parameters, with the
			// activity id under "id".
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", activityId);
			uploadFile(params, adapter.getItem(i));
		}
		// Passes 5 after result uploads and 3 otherwise, then finishes. The uploads are only
		// started here, not waited for.
		UIhelper.gotoClassFilesDown(this, isOpusResult ? 5 : 3);
		finish();
	}
}
