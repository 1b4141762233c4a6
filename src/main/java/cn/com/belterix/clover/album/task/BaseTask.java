/*
 * Callers set a TaskListener, and optionally a FeedListener, before execute. The feed starts in
 * onPreExecute and ends in onPostExecute, onCancelled or cancelTask. Every error, whether
 * published or created for a null result, goes out through dispatchFailure, which picks a listener
 * overload or falls back to a toast or a log.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

/**
 * An AsyncTask whose errors travel as progress: doInBackground publishes an exception, and it is
 * handed to the TaskListener's onFailed on the main thread (or shown as a toast when no listener
 * is set). A non-null result goes to onSucess. A null result with no error published counts as a
 * failure ("no data"). An optional FeedListener shows that the task is running.
 */
public abstract class BaseTask<Params, Result> extends AsyncTask<Params, Exception, Result> {
	private static final String TAG = "BaseTask";

	protected Context mContext;
	private TaskListener<Result> mTaskListener;
	private FeedListener mFeedListener;
	/**
	 * Set in onProgressUpdate and read in onPostExecute, both on the main thread. Because of it, a
	 * null result after a published error is not reported a second time as no data.
	 */
	private boolean failed;

	public BaseTask() {
		// Uses the application-wide context from AppContext, so strings and toasts work without an
		// Activity.
		this(AppContext.getInstance());
	}

	public BaseTask(Context context) {
		this.mContext = context;
	}

	public void setTaskListener(TaskListener<Result> listener) {
		this.mTaskListener = listener;
	}

	public void setFeedListener(FeedListener listener) {
		this.mFeedListener = listener;
	}

	/**
	 * Cancels the task and drops its listeners, so nothing is reported for it any more.
	 */
	public void cancelTask() {
		// The task listener is cleared first so no result or error reaches it. The feed is ended
		// here and then dropped, so a later onCancelled finds it null and does not end it twice.
		mTaskListener = null;
		cancel(true);
		if (mFeedListener != null) {
			mFeedListener.onFeedEnd();
			mFeedListener = null;
		}
	}

	@Override
	protected void onPreExecute() {
		if (mFeedListener != null) {
			mFeedListener.onFeedStart();
		}
	}

	@Override
	protected void onProgressUpdate(Exception... values) {
		// Each non-null exception passed to publishProgress is dispatched on its own; null entries
		// are skipped.
		if (values == null) {
			return;
		}
		for (Exception e : values) {
			if (e != null) {
				failed = true;
				dispatchFailure(e);
			}
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (mFeedListener != null) {
			mFeedListener.onFeedEnd();
		}
		// Ending the feed first releases the anchor before the listener runs. With no
		// TaskListener, a non-null result is simply dropped.
		if (result != null) {
			if (mTaskListener != null) {
				mTaskListener.onSucess(result);
			}
		} else if (!failed) {
			// With a null context the message stays null. With no listener as well,
			// dispatchFailure then only logs.
			String msg = mContext != null ? mContext.getString(R.string.album_no_data) : null;
			dispatchFailure(new AlbumConnectException(msg, new HttpConnectException(msg)));
		}
	}

	@Override
	protected void onCancelled() {
		if (mFeedListener != null) {
			mFeedListener.onFeedEnd();
		}
	}

	private void dispatchFailure(Exception e) {
		if (mFeedListener != null) {
			mFeedListener.onFeedError(e);
		}
		if (mTaskListener != null) {
			// HttpConnectException is tested first. Any other type is wrapped in an
			// AlbumConnectException that keeps its message and cause.
			if (e instanceof HttpConnectException) {
				mTaskListener.onFailed((HttpConnectException) e);
			} else if (e instanceof AlbumConnectException) {
				mTaskListener.onFailed((AlbumConnectException) e);
			} else {
				mTaskListener.onFailed(new AlbumConnectException(e.getMessage(), e));
			}
		} else if (mContext != null && e.getMessage() != null) {
			FoxToast.showException(mContext, e.getMessage(), Toast.LENGTH_SHORT);
		} else {
			Log.w(TAG, "task failed", e);
		}
	}

	/**
	 * Result callbacks, on the main thread. onFailed(AlbumConnectException) is what the album
	 * tasks report; by default it is passed on to onFailed(HttpConnectException), which by default
	 * only logs.
	 */
	public static abstract class TaskListener<T> {
		public abstract void onSucess(T result);

		public void onFailed(AlbumConnectException exception) {
			// Because of this forwarding, a listener that overrides only the HttpConnectException
			// overload receives both kinds of failure, with the original as cause.
			onFailed(new HttpConnectException(exception.getMessage(), exception));
		}

		public void onFailed(HttpConnectException exception) {
			Log.w(TAG, "task failed: " + exception.getMessage());
		}
	}

	/**
	 * Feedback while a task runs, e.g. a progress indicator.
	 */
	public interface FeedListener {
		void onFeedStart();

		void onFeedError(Exception e);

		void onFeedEnd();
	}
}
