/*
 * Activeness screen that loads the host's classes and the school ranking side by side, each
 * through a Call subclass. A Call's done() runs on the UI thread only for a successful answer.
 * Cheering for a class sends one more Call, updates that class's row with the returned item and
 * reloads the ranking. Every Call started through run is remembered, so onDestroy can cancel them
 * all.
 */
package cn.com.belterix.clover.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.com.belterix.clover.adapter.ActivenessClassListAdapter;
import cn.com.belterix.clover.adapter.ActivenessRankItemAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.entity.ActivenessMyClassesResult;
import cn.com.belterix.clover.entity.ActivenessRankResult;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.net.impl.ActivenessNetCommUtil;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Class activeness: the host's classes with this week's activeness, rank and a cheer button (a row
 * opens who cheered day by day), and the school's ranking of the last week.
 */
public class ActivenessMainView extends FoxIocActivity implements ActivenessClassListAdapter.ButtonItemClickListener {

	/**
	 * Size passed to getActvnsRank together with 1 on every ranking load, including the reload
	 * after a cheer.
	 */
	private static final int RANK_LIMIT = 50;

	@ViewInject(id = R.id.activeness_mine)
	private View mine;
	@ViewInject(id = R.id.activeness_classes)
	private ListView classesView;
	@ViewInject(id = R.id.activeness_rank)
	private ListView rankView;
	@ViewInject(id = R.id.activeness_empty)
	private View emptyView;
	private ActivenessClassListAdapter classesAdapter;
	private ActivenessRankItemAdapter rankAdapter;
	/**
	 * Every task started by run, finished ones included. The list only grows, and it is only
	 * walked in onDestroy.
	 */
	private final List<BaseTask<?, ?>> tasks = new ArrayList<BaseTask<?, ?>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_activeness);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.activeness_main_title);
		// Created without a list; setList in the classes call's done() supplies it.
		classesAdapter = new ActivenessClassListAdapter(this, null);
		classesAdapter.setButtonItemClickListener(this);
		classesView.setAdapter(classesAdapter);
		rankAdapter = new ActivenessRankItemAdapter(this, ActivenessRankItemAdapter.VIEW_ACTIVITY);
		rankView.setAdapter(rankAdapter);
		run(new Call<ActivenessMyClassesResult>(this) {
			@Override
			ActivenessMyClassesResult call() throws AlbumConnectException {
				return ActivenessNetCommUtil.getMyClassActvnsInfo(mContext);
			}

			@Override
			void done(ActivenessMyClassesResult result) {
				classesAdapter.setList(result.getList());
				// The section for the host's own classes is hidden when the host has no classes,
				// so no empty block is shown.
				mine.setVisibility(result.getList().isEmpty() ? View.GONE : View.VISIBLE);
			}
		});
		loadRank();
	}

	private void loadRank() {
		run(new Call<ActivenessRankResult>(this) {
			@Override
			ActivenessRankResult call() throws AlbumConnectException {
				return ActivenessNetCommUtil.getActvnsRank(mContext, 1, RANK_LIMIT);
			}

			@Override
			void done(ActivenessRankResult result) {
				rankAdapter.setList(result.getList());
				// The empty view is attached only after an answer, so it does not show up while
				// the ranking is still loading.
				rankView.setEmptyView(emptyView);
			}
		});
	}

	@Override
	public void onSupportButtonClick(final Long classId) {
		run(new Call<ActivenessClassItem>(this) {
			@Override
			ActivenessClassItem call() throws AlbumConnectException {
				return ActivenessNetCommUtil.powerClassActvns(mContext, String.valueOf(classId));
			}

			@Override
			void done(ActivenessClassItem result) {
				// freshItem updates the cheered class's row with the item the server returned. The
				// ranking is then reloaded so it reflects the new cheer.
				classesAdapter.freshItem(result);
				loadRank();
			}
		});
	}

	private void run(Call<?> call) {
		// Recorded before execute, so onDestroy can cancel it even while it is still running.
		tasks.add(call);
		call.execute();
	}

	@Override
	protected void onDestroy() {
		for (BaseTask<?, ?> task : tasks) {
			task.cancelTask();
		}
		super.onDestroy();
	}

	/** One call: a successful answer goes to done(); BaseTask toasts a failure or the answer's msg. */
	abstract static class Call<T extends MsgResult> extends BaseTask<Void, T> {
		Call(Context context) {
			super(context);
		}

		/**
		 * Runs on the background thread. It may return null, which ends the call without done().
		 */
		abstract T call() throws AlbumConnectException;

		/**
		 * Runs on the UI thread, and only with a non-null result whose isSuccess() is true.
		 */
		abstract void done(T result);

		@Override
		protected T doInBackground(Void... params) {
			try {
				T result = call();
				// A reply that arrived but reports failure is turned into an AlbumConnectException
				// carrying its msg, so it takes the same progress path as a network failure. For
				// example, {success:false, msg:"x"} publishes "x" and returns null.
				if (result != null && !result.isSuccess()) {
					publishProgress(new AlbumConnectException(result.getMsg()));
					return null;
				}
				return result;
			} catch (AlbumConnectException e) {
				// Failures travel through publishProgress because doInBackground must not touch
				// the UI.
				publishProgress(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(T result) {
			super.onPostExecute(result);
			// A null result means either a failure that was already published or a null answer
			// from call(); done() is skipped in both cases.
			if (result != null) {
				done(result);
			}
		}
	}
}
