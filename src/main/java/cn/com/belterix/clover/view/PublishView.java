/*
 * Builds one post from the menu action it is opened with and queues it for upload. onCreate
 * decides which inputs show, restores the first failed post with the same module, or else starts
 * the camera or the gallery. onActivityResult accepts the picture or closes the screen. publish
 * checks that the post is not empty, fills a Tweet, and hands it to the upload manager together
 * with the static SENDER. SENDER does the HTTP post and then notifies the matching page.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.listener.OnPubNoticeListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.utils.upload.UploadManager;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.entity.Tweet;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxui.menu.path.PathMenuWindow.MenuAction;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The publish screen of an action of Main's plus menu ("key_menu_action": a MenuAction name;
 * "key_title": its name). WORDS, EASSY (with a title), CAMERA and ALBUM (with the picture taken or
 * picked here) and EMOTION (with a mood) post a tweet to the class feed; CLASS_NOTICE and
 * SCHOOL_NOTICE a notice, HOMEWORK a homework, WEIKE a micro lesson (each with a title). The post
 * goes out through AppContext's upload manager, which TweetView's send bar follows; a post of the
 * same kind that failed fills the screen again.
 */
public class PublishView extends FoxIocActivity {

	/**
	 * Holds MenuAction.name(). onCreate turns it back with valueOf.
	 */
	public static final String KEY_ACTION = "key_menu_action";
	public static final String KEY_TITLE = "key_title";

	/** Posts a Tweet to services/lexin/u/{uid}/{module}/publish, then tells the page that shows it. */
	private static final UploadManager.Sender<Tweet> SENDER = new UploadManager.Sender<Tweet>() {
		@Override
		public void send(Tweet tweet) throws Exception {
			// A static sender, so it holds no activity. Everything comes from the AppContext
			// singleton.
			final AppContext app = AppContext.getInstance();
			HttpUtils http = app.getHttpUtils();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("title", tweet.getTitle());
			params.put("words", tweet.getWords());
			params.put("emotionId", tweet.getEmotionId());
			// Null for every module except notices. publish sets it only for the two notice
			// actions.
			params.put("noticeType", tweet.getType());
			Map<String, File> files = new LinkedHashMap<String, File>();
			// Only the first picture is sent, as the part "file0".
			if (tweet.getPictures() != null) {
				files.put("file0", new File(tweet.getPictures().get(0).getUri()));
			}
			String body = http.httpPostForString(app, http.getHost() + "services/lexin/u/" + tweet.getUid() + "/"
					+ tweet.getModule() + "/publish", params, files);
			MsgResult result = app.expandGson().fromJson(body, MsgResult.class);
			// If the answer does not parse, the raw body becomes the error message. Otherwise the
			// server's msg does. The exception is how send reports failure to its caller.
			if (result == null || !result.isSuccess()) {
				throw new HttpException(result == null ? body : result.getMsg());
			}
			// A tweet is announced by broadcast. A notice calls the registered listener. Homework
			// and weike posts notify nothing.
			if ("tweet".equals(tweet.getModule())) {
				app.sendBroadcast(new Intent("cn.com.belterix.Message.TWEET_HAS_NEW"));
			} else if ("notice".equals(tweet.getModule())) {
				// Posted to the main looper, so the listener runs on the main thread whatever
				// thread send runs on.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						OnPubNoticeListener listener = app.getOnPubNoticeListener();
						if (listener != null) {
							listener.onPub();
						}
					}
				});
			}
		}
	};

	@ViewInject(id = R.id.publish_title)
	private EditText title;
	@ViewInject(id = R.id.publish_words)
	private EditText words;
	@ViewInject(id = R.id.publish_emotions)
	private RadioGroup emotions;
	@ViewInject(id = R.id.publish_picture)
	private ImageView picture;
	/**
	 * Set in onCreate from the extra. A missing or unknown name makes valueOf throw.
	 */
	private MenuAction action;
	/**
	 * Null means no picture. For CAMERA it holds the target path before the camera returns. For
	 * ALBUM it is set only once a picture is picked or restored.
	 */
	private File pictureFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_view);
		// This is the only place the action is parsed. module() and publish both depend on it.
		action = MenuAction.valueOf(getIntent().getStringExtra(KEY_ACTION));
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		// Falls back to the publish label when no title resource is passed.
		header.setTitle(getIntent().getIntExtra(KEY_TITLE, R.string.soft_input_publish));
		TextView publish = header.getOperateTextView();
		publish.setText(R.string.soft_input_publish);
		publish.setVisibility(View.VISIBLE);
		publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
		// The title field shows only for EASSY and the notice, homework and weike actions.
		if (action != MenuAction.WORDS && action != MenuAction.CAMERA && action != MenuAction.ALBUM
				&& action != MenuAction.EMOTION) {
			title.setVisibility(View.VISIBLE);
		}
		if (action == MenuAction.EMOTION) {
			emotions.setVisibility(View.VISIBLE);
			// One radio per mood drawable, in EMOTIONS_NORMAL order. A radio's child index plus
			// FIRST_MOOD gives the emotion id that publish stores.
			for (int emotion : EmotionUtils.EMOTIONS_NORMAL) {
				RadioButton mood = new RadioButton(this);
				mood.setButtonDrawable(emotion);
				mood.setBackgroundResource(R.drawable.publish_mood_bg);
				emotions.addView(mood);
			}
		}
		Tweet failed = null;
		// Keeps the first failed post of the same module. CLASS_NOTICE and SCHOOL_NOTICE share
		// "notice", so either action can restore a failed notice of the other kind.
		for (Tweet waiting : AppContext.getInstance().getUploadManager().getFailed()) {
			if (failed == null && module().equals(waiting.getModule())) {
				failed = waiting;
			}
		}
		if (failed != null) {
			// Taken off the failed list, so it returns only if this screen publishes it again.
			AppContext.getInstance().getUploadManager().getFailed().remove(failed);
			title.setText(failed.getTitle());
			words.setText(failed.getWords());
			// Ids below FIRST_MOOD mean no mood, since publish stores 0 then. For example, id
			// FIRST_MOOD + 2 checks the third radio.
			if (failed.getEmotionId() >= EmotionUtils.FIRST_MOOD) {
				((RadioButton) emotions.getChildAt(failed.getEmotionId() - EmotionUtils.FIRST_MOOD)).setChecked(true);
			}
			if (failed.getPictures() != null) {
				// A restored picture skips the camera and the gallery, because those branches are
				// else-ifs.
				showPicture(new File(failed.getPictures().get(0).getUri()));
			}
		} else if (action == MenuAction.CAMERA) {
			// The camera writes to the returned path. pictureFile is set first so that
			// onActivityResult can check it.
			pictureFile = new File(UIhelper.startActionCamera(this, "publish"));
		} else if (action == MenuAction.ALBUM) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// Request code 0. The code is not checked in onActivityResult.
			startActivityForResult(intent, 0);
		}
	}

	/** The picture taken (written to pictureFile) or picked. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera's file is the default. A picked gallery item replaces it with the file that
		// UIhelper makes from its Uri.
		File taken = pictureFile;
		if (resultCode == RESULT_OK && action == MenuAction.ALBUM && data != null && data.getData() != null) {
			taken = UIhelper.toFile(this, data.getData());
		}
		// Closes the screen when nothing usable came back, for example a cancelled camera that
		// left no file.
		if (taken != null && taken.isFile()) {
			showPicture(taken);
		} else {
			finish();
		}
	}

	private void showPicture(File file) {
		pictureFile = file;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, for example 4000×3000 becomes 1000×750.
		// Only the preview is scaled, and the upload sends the file itself.
		options.inSampleSize = 4;
		picture.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
		picture.setVisibility(View.VISIBLE);
	}

	/** Where the post goes: tweet, notice, homework or weike. */
	private String module() {
		switch (action) {
		case CLASS_NOTICE:
		case SCHOOL_NOTICE:
			return "notice";
		case HOMEWORK:
			return "homework";
		case WEIKE:
			return "weike";
		default:
			return "tweet";
		}
	}

	/**
	 * Hands the post to the upload manager and closes. Refused when empty: a mood needs a mood, a
	 * picture post its picture, the others their words.
	 */
	private void publish() {
		String text = words.getText().toString().trim();
		// -1 when no mood is checked: the id is then -1, no view is found, and indexOfChild
		// returns -1.
		int mood = emotions.indexOfChild(emotions.findViewById(emotions.getCheckedRadioButtonId()));
		// EMOTION needs a mood, CAMERA and ALBUM need a picture, and every other action needs
		// non-blank words. The title is never checked.
		boolean empty = action == MenuAction.EMOTION ? mood < 0
				: action == MenuAction.CAMERA || action == MenuAction.ALBUM ? pictureFile == null : text.length() == 0;
		if (empty) {
			FoxToast.showWarning(this, R.string.soft_input_empty, Toast.LENGTH_SHORT);
			return;
		}
		AppContext app = AppContext.getInstance();
		Tweet tweet = new Tweet();
		// A new UUID for each post.
		tweet.setId(StringUtils.getUUID());
		tweet.setUid(app.getHost().getId());
		tweet.setOwenerName(app.getHost().getName());
		tweet.setCreateDate(new Date());
		// Every post is typed ESSAY. The module set below tells the server what kind of post it
		// is.
		tweet.setTweetType(Tweet.TweetType.ESSAY);
		tweet.setModule(module());
		tweet.setTitle(title.getText().toString().trim());
		tweet.setWords(text);
		// 0 when no mood is chosen, otherwise FIRST_MOOD plus the radio's index.
		tweet.setEmotionId(mood < 0 ? 0 : EmotionUtils.FIRST_MOOD + mood);
		if (action == MenuAction.CLASS_NOTICE || action == MenuAction.SCHOOL_NOTICE) {
			// Only notices get "school" or "class". Other posts leave the type null.
			tweet.setType(action == MenuAction.SCHOOL_NOTICE ? "school" : "class");
		}
		if (pictureFile != null) {
			FoxBitmap taken = new FoxBitmap();
			taken.setUri(pictureFile.getPath());
			tweet.setPictures(Collections.singletonList(taken));
		}
		// The screen closes at once, without waiting for the result. A failure shows up later
		// through the upload manager's failed list.
		app.getUploadManager().upload(tweet, SENDER);
		finish();
	}
}
