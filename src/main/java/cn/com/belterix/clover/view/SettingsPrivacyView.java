/*
 * Loads the space's privacy flag when the screen opens and writes it back whenever the user
 * toggles the checkbox, which is checked when the space is not open. Each toggle disables the box
 * until the server answers. show() then sets the box without triggering the listener again.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/** The privacy settings of the user's space: whether only classmates may see it (services/lexin/u/{uid}/privacy). */
public class SettingsPrivacyView extends FoxIocActivity {

	@ViewInject(id = R.id.settings_privacy_closed)
	private CheckBox closed;

	private final CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			closed.setEnabled(false);
			// A checked box means closed, so the requested open value is the opposite of
			// isChecked.
			call(!isChecked);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_privacy);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.settings_privacy_title);
		call(null);
	}

	/** open null: asks for the setting; else changes it. The box shows what the server keeps. */
	private void call(final Boolean open) {
		MsgResultTask<Privacy> task = new MsgResultTask<Privacy>(this, Privacy.class) {
			@Override
			protected String call(AlbumApiImpl service, String... params) throws Exception {
				return open == null ? service.getPrivacy(mContext) : service.setPrivacy(mContext, open);
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Privacy>() {
			@Override
			public void onSucess(Privacy result) {
				// After a change the box keeps the value that was requested; after a fetch it
				// takes the server's open.
				show(open != null ? open : result.open);
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(SettingsPrivacyView.this, exception.getMessage(), Toast.LENGTH_SHORT);
				if (open != null) {
					// A failed change flips the box back to its state before the tap. A failed
					// fetch leaves the box as it is, and because the listener is attached only in
					// show, toggles then send nothing.
					show(!open);
				}
			}
		});
		task.execute();
	}

	static class Privacy extends MsgResult {
		/**
		 * Starts as true and stays so unless the parsed answer sets it.
		 */
		boolean open = true;
	}

	private void show(boolean open) {
		// Detached so setChecked does not fire onChange and send another change request.
		closed.setOnCheckedChangeListener(null);
		closed.setChecked(!open);
		closed.setEnabled(true);
		closed.setOnCheckedChangeListener(onChange);
	}
}
