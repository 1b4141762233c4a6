/*
 * Opens the card of the user named in the extras, closing at once when there is none. onCreate
 * first fills the name, role and avatar from the extras, then load() fetches the profile and
 * overwrites the name, role and signature. The signature box is editable and a save button shown
 * only on the signed-in host's own card, and save() sends the trimmed text. Both tasks are kept in
 * fields so onDestroy can cancel them.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * A user's card: avatar, name, role and signature (GET u/{uid}/profile). On the signed-in user's
 * own card the signature can be edited and saved (updateSign). Extras: "key_user_center_id" (the
 * user), NAME (shown until the profile arrives), ROLE, CONTACT (opened from the contact list).
 */
public class SignatureActivity extends FoxIocActivity {
	public static final String NAME = "key_name";
	public static final String ROLE = "key_role";
	public static final String CONTACT = "key_contact";

	@ViewInject(id = R.id.signature_avatar)
	private ImageView avatar;
	@ViewInject(id = R.id.signature_name)
	private TextView nameText;
	@ViewInject(id = R.id.signature_role)
	private TextView roleText;
	@ViewInject(id = R.id.signature_text)
	private EditText signText;
	private String uid;
	private BaseTask<String, Profile> loadTask;
	private BaseTask<String, MsgResult> saveTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uid = getIntent().getStringExtra("key_user_center_id");
		if (TextUtils.isEmpty(uid)) {
			finish();
			return;
		}
		setContentView(R.layout.screen_signature);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.signature_title);
		// Ownership is decided once, by comparing the uid with the host's id; it governs editing,
		// the hint and the save button.
		boolean mine = uid.equals(AppContext.getInstance().getHost().getId());
		signText.setEnabled(mine);
		signText.setHint(mine ? R.string.signature_hint : R.string.signature_none);
		if (mine) {
			TextView operate = header.getOperateTextView();
			operate.setVisibility(View.VISIBLE);
			operate.setText(R.string.signature_save);
			operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					save(v);
				}
			});
		}
		String role = getIntent().getStringExtra(ROLE);
		// Because the card is filled from the extras before loading, a failed load still leaves
		// these values on screen.
		show(getIntent().getStringExtra(NAME), role);
		AppContext app = AppContext.getInstance();
		app.getBitmapManager().loadAvatarBitmap(this,
				Constants.buildLoadAvatarUrl(app.getHttpUtils().getHost(), uid), uid, role, avatar);
		load();
	}

	private void show(String name, String role) {
		nameText.setText(name == null ? "" : name);
		// Known roles map to localized labels, and 0 marks any other role. That role's raw text is
		// shown instead, e.g. "guest" as "guest", or nothing when role is null.
		int words = "admin".equals(role) ? R.string.profile_role_admin : "teacher".equals(role) ? R.string.profile_role_teacher
				: "parent".equals(role) ? R.string.profile_role_parent : "student".equals(role) ? R.string.profile_role_student : 0;
		roleText.setText(words != 0 ? getString(words) : role == null ? "" : role);
	}

	private void load() {
		loadTask = new MsgResultTask<Profile>(this, Profile.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return service.findProfile(mContext, params[0]);
			}
		};
		loadTask.setTaskListener(new BaseTask.TaskListener<Profile>() {
			@Override
			public void onSucess(Profile result) {
				show(result.name, result.role);
				// A null signature becomes an empty box, which leaves the hint showing.
				signText.setText(result.sign == null ? "" : result.sign);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(SignatureActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		loadTask.execute(uid);
	}

	private void save(View anchor) {
		saveTask = new MsgResultTask<MsgResult>(this, MsgResult.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				// Only the signature text is passed to updateSign; the uid is not sent.
				return service.updateSign(mContext, params[0]);
			}
		};
		saveTask.setFeedListener(new DefaultFeedListener(anchor));
		saveTask.setTaskListener(new BaseTask.TaskListener<MsgResult>() {
			@Override
			public void onSucess(MsgResult result) {
				FoxToast.showToast(SignatureActivity.this, R.string.signature_saved, Toast.LENGTH_SHORT);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(SignatureActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		// The trimmed text is sent even when it is empty.
		saveTask.execute(signText.getText().toString().trim());
	}

	@Override
	protected void onDestroy() {
		// loadTask is null when onCreate closed early for lack of a uid, and saveTask stays null
		// until the first save.
		if (loadTask != null) {
			loadTask.cancelTask();
		}
		if (saveTask != null) {
			saveTask.cancelTask();
		}
		super.onDestroy();
	}

	/** Answer of GET u/{uid}/profile. */
	static class Profile extends MsgResult {
		/**
		 * Fields of the answer; any may be null, which show and the signature box turn into empty
		 * text.
		 */
		String name;
		String role;
		String sign;
	}
}
