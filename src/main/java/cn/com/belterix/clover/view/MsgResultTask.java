/*
 * Runs one server request on the background thread and builds the answer into the result class
 * given to the constructor. A subclass supplies the request in call. doInBackground builds the
 * JSON into T, and reports an unsuccessful answer or any exception by publishing an
 * AlbumConnectException and returning null. ask and then wrap the same flow for callers that only
 * want a Consumer run on a successful answer.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import java.util.function.Consumer;

/**
 * One server call whose answer is read into T. Only a successful answer reaches onSucess; an
 * unsuccessful one is reported to onFailed with the server's "msg".
 */
public abstract class MsgResultTask<T extends MsgResult> extends BaseTask<String, T> {
    /** A call of the server: its answer. */
    public interface Call {
        /**
         * Returns the raw answer text. It runs on the background thread, with the api made for
         * that task.
         */
        String answer(AlbumApiImpl api) throws Exception;
    }

    /**
     * The class the JSON answer is built into, for example NoticeClasses.
     */
    private final Class<T> type;

    public MsgResultTask(Context context, Class<T> type) {
        super(context);
        this.type = type;
    }

    /** Makes the call in the background and returns the server's answer. */
    protected abstract String call(AlbumApiImpl service, String... params) throws Exception;

    @Override
    protected T doInBackground(String... params) {
        try {
            // The request runs here, on the background thread, with a fresh AlbumApiImpl. The
            // builder's only job is to pass its JSON to buildObject with the stored type.
            T result = new JsonBuilder<T>() {
                @Override
                public T build(String json) throws AlbumConnectException {
                    return buildObject(json, type);
                }
            }.build(call(new AlbumApiImpl(), params));
            // A null result is passed on as it is. Only a result that exists and reports failure
            // is turned into an error.
            if (result != null && !result.isSuccess()) {
                String msg = result.getMsg();
                // An empty or missing msg falls back to accounts_failed. For example, an answer
                // with msg "" shows the generic failure text.
                publishProgress(new AlbumConnectException(msg != null && msg.length() > 0
                        ? msg : mContext.getString(R.string.accounts_failed)));
                return null;
            }
            return result;
        } catch (AlbumConnectException e) {
            // Errors from the request or the build are published unchanged.
            publishProgress(e);
        } catch (Exception e) {
            // Any other exception is wrapped with its message and kept as the cause.
            publishProgress(new AlbumConnectException(e.getMessage(), e));
        }
        return null;
    }

    /** Asks the server in the background; a successful answer goes to done, a refusal or failure shows. */
    public static <R extends MsgResult> void ask(Activity activity, Class<R> type, final Call call, Consumer<R> done) {
        // The task runs with no params. The anonymous call ignores them and uses only the captured
        // Call. No handle is returned, so the caller cannot cancel it.
        MsgResultTask<R> task = new MsgResultTask<R>(activity, type) {
            @Override
            protected String call(AlbumApiImpl service, String... params) throws Exception {
                return call.answer(service);
            }
        };
        // There is no feed listener, so ask shows no progress on any view.
        task.setTaskListener(then(activity, done));
        task.execute();
    }

    /** Hands a successful answer to done; a refusal or failure shows its words. */
    public static <R extends MsgResult> BaseTask.TaskListener<R> then(final Context context, final Consumer<R> done) {
        return new BaseTask.TaskListener<R>() {
            @Override
            public void onSucess(R result) {
                // The check also covers tasks other than MsgResultTask that hand this listener an
                // unsuccessful answer.
                if (result.isSuccess()) {
                    done.accept(result);
                } else {
                    FoxToast.showWarning(context, result.getMsg(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                FoxToast.showWarning(context, exception.getMessage(), Toast.LENGTH_SHORT);
            }
        };
    }
}
