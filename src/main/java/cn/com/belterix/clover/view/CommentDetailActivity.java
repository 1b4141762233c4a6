/*
 * Shows one comment of a class activity with its replies and handles replying and deleting. Every
 * network call goes through ActivityNetImpl, which answers on handler with a message code.
 * onCreate shows the replies carried in the passed CommentBean at once, then asks for the full
 * list, which replaces them when MSG_REPLIES arrives. A new or deleted reply edits the replies
 * list, and changed() then pushes it to the adapter, copies it into ActivityConstant.tempList and
 * sets result 1. Deleting the comment sets result 2 and finishes. replyTo and deleting carry the
 * user's choice until the matching answer comes back.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.bean.BriefReplyBean;
import cn.com.belterix.clover.bean.CheckSucceedBean;
import cn.com.belterix.clover.bean.CommentBean;
import cn.com.belterix.clover.bean.ReplyBackBean;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.net.impl.ActivityNetImpl;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A comment of a class activity with all its replies. With "canReply" the user replies to it, or
 * to a reply by tapping that one; a long press deletes one's own reply, and the author deletes the
 * comment from the header. Extras: "activity_bean_comment_detail" (CommentBean), "activityId".
 * Result 1: the replies changed (ActivityConstant.tempList holds them); 2: the comment was deleted.
 */
public class CommentDetailActivity extends FoxIocActivity {

	@ViewInject(id = R.id.comment_detail_head)
	private TextView head;
	@ViewInject(id = R.id.comment_detail_replies)
	private ListView listView;
	@ViewInject(id = R.id.comment_detail_bar)
	private View replyBar;
	@ViewInject(id = R.id.comment_detail_input)
	private EditText input;
	@ViewInject(id = R.id.comment_detail_send)
	private View send;
	@Inject
	private HttpUtils httpUtils;
	/**
	 * Built in onCreate from the injected httpUtils; every answer comes back to handler.
	 */
	private ActivityNetImpl net;
	private CommentBean comment;
	/**
	 * The host's id as a string; bean uids go through String.valueOf before they are compared with
	 * it.
	 */
	private String myUid;
	/**
	 * The screen's own list of replies, kept apart from the adapter's list; changes reach the view
	 * only through replaceAll.
	 */
	private final List<BriefReplyBean> replies = new ArrayList<BriefReplyBean>();
	private QuickAdapter<BriefReplyBean> adapter;
	/**
	 * Null means the next reply answers the comment itself.
	 */
	private BriefReplyBean replyTo;
	/**
	 * Set just before a reply delete is sent, so that MSG_DELETE_REPLY knows which entry to
	 * remove.
	 */
	private BriefReplyBean deleting;

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ActivityNetImpl.MSG_REPLIES:
				// The full reply list only replaces what is shown; it does not call changed(), so
				// it sets no result.
				CommentBean full = (CommentBean) msg.obj;
				if (full != null && full.getComments() != null) {
					replies.clear();
					replies.addAll(full.getComments());
					adapter.replaceAll(replies);
				}
				break;
			case ActivityNetImpl.MSG_REPLY:
				// Sending was disabled in reply(); it is turned back on whatever the answer is.
				send.setEnabled(true);
				ReplyBackBean back = (ReplyBackBean) msg.obj;
				if (back == null || !back.isSuccess() || back.getComment() == null) {
					FoxToast.showWarning(CommentDetailActivity.this, R.string.reply_fail, Toast.LENGTH_SHORT);
					break;
				}
				// The new reply goes first, at index 0.
				replies.add(0, back.getComment());
				input.setText("");
				// Resets the target so the next reply goes to the comment again.
				setReplyTo(null);
				changed();
				break;
			case ActivityNetImpl.MSG_DELETE_REPLY:
				if (isSuccess(msg.obj)) {
					// Removes the entry held in deleting, matched with List.remove's equals test.
					replies.remove(deleting);
					changed();
				} else {
					FoxToast.showWarning(CommentDetailActivity.this, R.string.delete_comment_fail, Toast.LENGTH_SHORT);
				}
				break;
			case ActivityNetImpl.MSG_DELETE_COMMENT:
				if (isSuccess(msg.obj)) {
					FoxToast.showToast(CommentDetailActivity.this, R.string.delete_comment_success, Toast.LENGTH_SHORT);
					setResult(2);
					finish();
				} else {
					FoxToast.showWarning(CommentDetailActivity.this, R.string.delete_comment_fail, Toast.LENGTH_SHORT);
				}
				break;
			// A failure of any request lands here, so send is re-enabled even when no reply was
			// being sent.
			case ActivityNetImpl.MSG_FAILED:
				send.setEnabled(true);
				FoxToast.showWarning(CommentDetailActivity.this, R.string.check_network_status, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comment = (CommentBean) getIntent().getSerializableExtra("activity_bean_comment_detail");
		// Without a comment there is nothing to show; the return stops before the layout or any
		// request.
		if (comment == null) {
			finish();
			return;
		}
		setContentView(R.layout.screen_comment_detail);
		net = new ActivityNetImpl((AppContext) getApplication(), httpUtils);
		myUid = AppContext.getInstance().getHost().getId();
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.comment_detail_title);
		// The header offers deleting the comment only to its author.
		if (myUid.equals(String.valueOf(comment.getUid()))) {
			TextView operate = header.getOperateTextView();
			operate.setVisibility(View.VISIBLE);
			operate.setText(R.string.delete);
			operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(null);
				}
			});
		}
		head.setText(getString(R.string.comment_detail_head, comment.getName(),
				DateUtils.getDateToStr(comment.getDateline() * 1000L), comment.getContent()));
		if (comment.getComments() != null) {
			replies.addAll(comment.getComments());
		}
		// The adapter gets a fresh copy, so it never shares a list with replies.
		adapter = new QuickAdapter<BriefReplyBean>(this, R.layout.profile_list_item, new ArrayList<BriefReplyBean>(replies)) {
			@Override
			protected void convert(BaseAdapterHelper helper, BriefReplyBean item) {
				// A reply to another reply is titled with both names; a plain reply shows only its
				// author.
				helper.setText(R.id.profile_item_title, item.getReplyName() == null ? item.getName()
						: getString(R.string.comment_detail_reply_to, item.getName(), item.getReplyName()));
				helper.setText(R.id.profile_item_sub, item.getContent());
			}
		};
		listView.setAdapter(adapter);
		boolean canReply = getIntent().getBooleanExtra("canReply", false);
		replyBar.setVisibility(canReply ? View.VISIBLE : View.GONE);
		if (canReply) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a reply makes it the target of the next reply; this exists only when
					// "canReply" is set.
					setReplyTo(adapter.getItem(position));
				}
			});
		}
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				BriefReplyBean reply = adapter.getItem(position);
				// Only the user's own replies can be deleted. Returning true consumes every long
				// press, so no tap follows it.
				if (myUid.equals(String.valueOf(reply.getUid()))) {
					confirmDelete(reply);
				}
				return true;
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply();
			}
		});
		// Sets the default hint for answering the comment itself.
		setReplyTo(null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", comment.getId());
		net.requesReplyList(params, handler);
	}

	/**
	 * A null answer or one of another type counts as a failure.
	 */
	private static boolean isSuccess(Object answer) {
		return answer instanceof CheckSucceedBean && ((CheckSucceedBean) answer).isSuccess();
	}

	private void setReplyTo(BriefReplyBean reply) {
		replyTo = reply;
		input.setHint(reply == null ? getString(R.string.comment_detail_hint)
				: getString(R.string.comment_detail_hint_to, reply.getName()));
	}

	/** The replies changed here: the list screen takes them over through ActivityConstant.tempList. */
	private void changed() {
		adapter.replaceAll(replies);
		// A copy, so that later edits here do not change the list the other screen already took.
		ActivityConstant.tempList = new ArrayList<BriefReplyBean>(replies);
		setResult(1);
	}

	private void reply() {
		String words = input.getText().toString().trim();
		// A message that is blank after trimming sends nothing and leaves the button enabled.
		if (words.length() == 0) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("moduleId", comment.getId());
		params.put("module", "activity");
		params.put("msg", words);
		if (replyTo != null) {
			// replyId is sent only when answering a particular reply.
			params.put("replyId", replyTo.getId());
		}
		// Stays disabled until MSG_REPLY or MSG_FAILED, which keeps the same text from being sent
		// twice.
		send.setEnabled(false);
		net.replyComment(params, null, handler);
	}

	/** Asks first, then deletes the reply, or the comment itself when reply is null. */
	private void confirmDelete(final BriefReplyBean reply) {
		new FoxConfirmDialog(this, R.string.delete, reply == null ? R.string.comment_detail_delete_comment
				: R.string.comment_detail_delete_reply)
				.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, Object> params = new HashMap<String, Object>();
						if (reply == null) {
							// Falls back to 0 when the extra "activityId" is missing.
							params.put("activityId", getIntent().getLongExtra("activityId", 0));
							params.put("id", comment.getId());
							net.deleteComment(params, handler);
						} else {
							deleting = reply;
							params.put("id", reply.getId());
							net.deleteReply(params, handler);
						}
					}
				}).setOnNegativeButtonClickListener(null)
				.setPositiveButtonText(R.string.sys_delete_now).setNegativeButtonText(R.string.sys_delete_cancel)
				.show();
	}
}
