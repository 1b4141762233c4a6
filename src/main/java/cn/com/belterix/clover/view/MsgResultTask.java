package cn.com.belterix.clover.view;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover_mmjy.R;

/**
 * One server call whose answer is read into T. Only a successful answer reaches onSucess; an
 * unsuccessful one is reported to onFailed with the server's "msg".
 */
public abstract class MsgResultTask<T extends MsgResult> extends BaseTask<String, T> {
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
            T result = new JsonBuilder<T>() {
                @Override
                public T build(String json) throws AlbumConnectException {
                    return buildObject(json, type);
                }
            }.build(call(new AlbumApiImpl(), params));
            if (result != null && !result.isSuccess()) {
                String msg = result.getMsg();
                publishProgress(new AlbumConnectException(msg != null && msg.length() > 0
                        ? msg : mContext.getString(R.string.accounts_failed)));
                return null;
            }
            return result;
        } catch (AlbumConnectException e) {
            publishProgress(e);
        } catch (Exception e) {
            publishProgress(new AlbumConnectException(e.getMessage(), e));
        }
        return null;
    }
}
