/*
 * Drives the chat input bar inside the activity's layout: a text box or hold-to-talk button, a
 * send button, and a toggled attachment panel. onCreate must run after the layout is set, because
 * it looks up every view and uses each one without a null check. Clicks on all the buttons come to
 * onClick, which passes them to the OnActionListener; document uploads and "@" mentions go to the
 * separate InputAcitonListener. messageClassify is shared between the text watcher,
 * setMessageClassify and send: a caller marks a non-text message, typing resets it to text, and
 * send reports it.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.com.belterix.clover.common.InputAcitonListener;
import cn.com.belterix.clover.common.InputAction;
import cn.com.belterix.clover_mmjy.R;

/**
 * The chat's input bar (widget_chat_layout of the screen): the text and its send button, or the
 * voice button (held while speaking: lifting the finger on it sends, off it cancels); "+" opens
 * the attachments: picture, camera, file and saved phrases. In a group chat an "@" typed asks to
 * pick a member.
 */
public class MsgEditView implements View.OnClickListener {

	public interface OnActionListener {
		void onMessageChanged(CharSequence s, int start, int before, int count);

		void onMessageInputBoxSelected();

		void onVoiceRecordingStart();

		void onVoiceRecordingCancle();

		void onVoiceRecordingComplete();

		void onPictureAttachmentClick();

		void onCameraAttachmentClick();

		void onVideoAttachmentClick();

		void onCameraShootingAttachmentClick();

		void onLocationAttachmentClick();

		void onBusinessCardAttachmentClick();

		void onFacetimeAttachmentClick();

		void onCommentsClick();

		/** messageClassify: the kind of message being composed (0 text). */
		void onSendMessageClick(String words, int messageClassify);
	}

	private final Activity activity;
	private View layout;
	private EditText etContent;
	private View record;
	private View panel;
	/**
	 * True for a group chat; only then does a typed "@" ask for a member.
	 */
	private boolean group;
	private int messageClassify;
	private OnActionListener actionListener;
	private InputAcitonListener inputListener;

	public MsgEditView(Activity activity) {
		this.activity = activity;
	}

	/** state: "groupId", the group of the chat (none for a one-to-one chat). */
	public void onCreate(Bundle state) {
		// A null bundle, or one without "groupId", means a one-to-one chat.
		group = state != null && state.getString("groupId") != null;
		layout = activity.findViewById(R.id.widget_chat_layout);
		layout.setVisibility(View.VISIBLE);
		etContent = (EditText) activity.findViewById(R.id.msg_edit_text);
		record = activity.findViewById(R.id.msg_edit_record);
		panel = activity.findViewById(R.id.msg_edit_panel);
		// Every id listed here must exist in the layout, because the lookup result is used
		// directly; msg_edit_phrases has no case of its own in onClick.
		for (int id : new int[] { R.id.msg_edit_voice, R.id.msg_edit_more, R.id.msg_edit_send, R.id.msg_edit_picture,
				R.id.msg_edit_camera, R.id.msg_edit_file, R.id.msg_edit_phrases, R.id.msg_edit_text }) {
			activity.findViewById(id).setOnClickListener(this);
		}
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit, even one made by code, turns the message back into text.
				messageClassify = 0;
				if (actionListener != null) {
					actionListener.onMessageChanged(s, start, before, count);
				}
				// Only a single "@" typed or inserted on its own asks; pasting "@ab" (count 3)
				// does not.
				if (group && count == 1 && s.charAt(start) == '@' && inputListener != null) {
					inputListener.onInputListener(InputAction.ACTION_AT);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Returning true on the down event is what makes the up and cancel events reach this
		// listener.
		record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (actionListener == null) {
					return false;
				}
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					actionListener.onVoiceRecordingStart();
					break;
				case MotionEvent.ACTION_UP:
					// Coordinates are relative to the button: with a width of 200, lifting at x
					// 150 completes the recording and lifting at x -10 cancels it.
					boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth()
							&& event.getY() <= v.getHeight();
					if (inside) {
						actionListener.onVoiceRecordingComplete();
					} else {
						actionListener.onVoiceRecordingCancle();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// A gesture the system takes away, for example to a parent that scrolls,
					// cancels the recording.
					actionListener.onVoiceRecordingCancle();
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	public void setOnActionListener(OnActionListener listener) {
		actionListener = listener;
	}

	public void setOnInputListener(InputAcitonListener listener) {
		inputListener = listener;
	}

	public EditText getEtContent() {
		return etContent;
	}

	public View getWidgetChatLayout() {
		return layout;
	}

	/** The kind of the message just composed (1 picture, 2 voice, 3 file); typing makes it text again. */
	public void setMessageClassify(int messageClassify) {
		this.messageClassify = messageClassify;
	}

	/** Back to typing: the text shows instead of the voice button. */
	public void hideVoiceShowInput() {
		// Focus returns to the text box so typing can continue right away.
		record.setVisibility(View.GONE);
		etContent.setVisibility(View.VISIBLE);
		etContent.requestFocus();
	}

	/** The attachments and the keyboard go. */
	public void fold() {
		// Hiding the keyboard needs the text box's window token, so the box must already be
		// attached.
		panel.setVisibility(View.GONE);
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		// Without an action listener every button is ignored, including the voice and panel
		// toggles.
		if (actionListener == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.msg_edit_voice:
			// The voice button switches between the record button and the text box.
			if (record.getVisibility() == View.VISIBLE) {
				hideVoiceShowInput();
			} else {
				record.setVisibility(View.VISIBLE);
				etContent.setVisibility(View.GONE);
			}
			break;
		case R.id.msg_edit_more:
			panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.msg_edit_text:
			// Tapping the text box closes the attachment panel so the keyboard can take its place.
			panel.setVisibility(View.GONE);
			actionListener.onMessageInputBoxSelected();
			break;
		case R.id.msg_edit_send:
			String words = etContent.getText().toString();
			// The words are sent even when blank; the box is cleared only when it holds
			// non-whitespace text, so whitespace alone stays in it.
			actionListener.onSendMessageClick(words, messageClassify);
			if (words.trim().length() > 0) {
				etContent.setText("");
			}
			break;
		case R.id.msg_edit_picture:
			actionListener.onPictureAttachmentClick();
			break;
		case R.id.msg_edit_camera:
			actionListener.onCameraAttachmentClick();
			break;
		case R.id.msg_edit_file:
			// File uploads go to the input listener, not the action listener.
			if (inputListener != null) {
				inputListener.onInputListener(InputAction.ACTION_UPLOAD_DOC);
			}
			break;
		default:
			// Reached by msg_edit_phrases, the only registered id without a case of its own.
			actionListener.onCommentsClick();
			break;
		}
	}
}
